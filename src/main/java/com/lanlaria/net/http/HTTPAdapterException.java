package com.lanlaria.net.http;

import axiom.safe.exceptions.SafeException;

/**
 * A failed HTTP request: the connection or transfer failed, or the server answered with an error
 * status.
 */
public class HTTPAdapterException extends SafeException {

    public HTTPAdapterException(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }

    /**
     * @param replaceValues the values put into the message (e.g. status code and reason)
     * @param exception the underlying exception, or <code>null</code>
     * @param callId the call the request was made for (only the host uses it)
     * @param detail further detail for the message, or <code>null</code>
     */
    public HTTPAdapterException(long errorCode, String message, String[] replaceValues,
            Throwable exception, int callId, String detail) {
        // The detail follows the message after " - ": "Not found" with detail "x" gives "Not found
        // - x"; callId is not passed on.
        super(errorCode, detail != null ? message + " - " + detail : message, replaceValues, exception);
    }
}
