/*
 * Stand-in for the service-activation host's exception for a missing resource (the host, "SAFE",
 * can't be had here). Called members only.
 */
package axiom.safe.exceptions;

public class ResourceException extends SafeException {

    public ResourceException(long errorCode, String message, Throwable exception, Object unused) {
        super(errorCode, message, exception);
    }
}
