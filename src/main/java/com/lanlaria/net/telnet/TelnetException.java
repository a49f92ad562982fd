package com.lanlaria.net.telnet;

import axiom.safe.exceptions.SafeException;

/**
 * A failure of a session with a device: connecting, reading, sending or a timeout. The cause, if
 * any, is the transport's own exception (getException()).
 */
public class TelnetException extends SafeException {

    /**
     * Passes the code, the message and the transport's exception unchanged to SafeException.
     */
    public TelnetException(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }
}
