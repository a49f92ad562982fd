/*
 * Stand-in for the service-activation host's exception (the host, "SAFE", can't be had here): an
 * error code, a message and the nested exception. Called members only.
 */
package axiom.safe.exceptions;

public class SafeException extends Exception {

    private long errorCode;
    private String[] replaceValues;

    public SafeException(long errorCode, String message, Throwable exception) {
        super(message != null ? message : String.valueOf(exception), exception);
        this.errorCode = errorCode;
    }

    public SafeException(long errorCode, String message, String[] replaceValues, Throwable exception) {
        this(errorCode, message, exception);
        this.replaceValues = replaceValues;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /**
     * The values put into the message, as the host reads them back when it rebuilds the exception.
     */
    public String[] getReplaceValues() {
        return replaceValues;
    }

    public Throwable getException() {
        return getCause();
    }
}
