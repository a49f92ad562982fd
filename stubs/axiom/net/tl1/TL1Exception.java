/*
 * Small replacement of the outside TL1 library: a failure to reach the element or to get a
 * response from it. Code 1: no connection; 2: connection lost; 3: no response in time (worth a
 * retry). Called members only.
 */
package axiom.net.tl1;

import axiom.safe.exceptions.SafeException;

public class TL1Exception extends SafeException {

    public TL1Exception(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }
}
