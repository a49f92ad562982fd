package com.lanlaria.net.snmpv3;

import axiom.safe.exceptions.SafeException;

/**
 * A failed SNMP request or MIB lookup. A timeout carries a nested exception whose message is
 * "Timed out", a reply too big for one message a nested one whose message holds "incorrect packet".
 */
public class SnmpSafeException extends SafeException {

    /** The request failed: transport error, error status from the agent or a refused V3 request. */
    public static final int REQUEST_FAILED = 1;
    /** No reply within the resource's response timeout and retries. */
    public static final int TIMED_OUT = 2;
    /** The agent holds no such object or instance. */
    public static final int NO_SUCH_OBJECT = 3;
    /** A value or a resource setting that can't be used. */
    public static final int BAD_VALUE = 4;
    /** The first name of an OID is not known in the loaded MIBs. */
    public static final int UNKNOWN_OID_ROOT = 17;

    /**
     * The exception may be null; errorCode is normally one of the codes above.
     */
    public SnmpSafeException(long errorCode, String message, Throwable exception) {
        super(errorCode, message, exception);
    }

    /**
     * For failures that have no underlying exception.
     */
    public SnmpSafeException(long errorCode, String message) {
        this(errorCode, message, null);
    }
}
