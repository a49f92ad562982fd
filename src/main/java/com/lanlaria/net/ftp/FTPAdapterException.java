package com.lanlaria.net.ftp;

import axiom.safe.exceptions.SafeException;

/**
 * A failed FTP connection, login or transfer.
 */
public class FTPAdapterException extends SafeException {

    /**
     * Passes the code, message and cause unchanged to SafeException; the cause may be null.
     */
    public FTPAdapterException(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }
}
