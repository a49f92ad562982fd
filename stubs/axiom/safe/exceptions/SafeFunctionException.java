/*
 * Stand-in for the service-activation host's exception for a failed user function (the host,
 * "SAFE", can't be had here). Called members only.
 */
package axiom.safe.exceptions;

public class SafeFunctionException extends SafeException {

    public SafeFunctionException(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }
}
