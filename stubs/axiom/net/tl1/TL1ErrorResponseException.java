/*
 * Small replacement of the outside TL1 library: the element denied a command (DENY); the TL1 error
 * code (e.g. "IIAC", "SARB") is null when the response names none. Called members only.
 */
package axiom.net.tl1;

import axiom.safe.exceptions.SafeException;

public class TL1ErrorResponseException extends SafeException {

    private String tl1ErrorCode;

    public TL1ErrorResponseException(String message, String tl1ErrorCode) {
        super(2L, message, null);
        this.tl1ErrorCode = tl1ErrorCode;
    }

    public String getTL1ErrorCode() {
        return tl1ErrorCode;
    }
}
