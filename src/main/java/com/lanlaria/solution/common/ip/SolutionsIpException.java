package com.lanlaria.solution.common.ip;

import com.lanlaria.solution.common.safe.SolutionsSafeException;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;

/**
 * Exceptions for IP address types, specified by int error codes
 *
 */
public class SolutionsIpException extends SolutionsSafeException {

//* Invalid (null or bad format) IP address
public static final int INVALID_IP_ADDRESS = 1;
//* IP address bytes null
public static final int NO_BYTES = 2;
//* IP address bytes must be length 4 or 16
public static final int INVALID_BYTE_COUNT = 3;
//* Invalid subnet bit count
public static final int INVALID_SUBNET_BIT_COUNT = 4;
//* Invalid subnet mask byte in middle octets (IPv4)
public static final int INVALID_MASK_MIDDLE_IPV4 = 5;
//* Invalid subnet mask byte in middle octets (IPv6)
public static final int INVALID_MASK_MIDDLE_IPV6 = 6;
//* Invalid subnet mask - bits after stop value
public static final int INVALID_MASK_TAIL = 7;
//* Cannot compare IPv4 and IPv6 addresses
public static final int MISMATCHED_ADDRESS_LENGTHS = 8;
//* Invalid bit count
public static final int INVALID_BIT_COUNT = 9;
//* Negative decimal value
public static final int NEGATIVE_DECIMAL = 10;
//* Decimal too long for required IP address type
public static final int DECIMAL_TOO_LONG = 11;
//* Invalid subnet
public static final int BAD_SUBNET = 12;

/**
 * The message is taken from ERR_MESSAGES by errorCode.
 */
public SolutionsIpException(int errorCode, String[] args, Exception ex) {
    super(errorCode, args, ex, ERR_MESSAGES);
}

/**
 * No underlying cause.
 */
public SolutionsIpException(int errorCode, String[] args) {
    this(errorCode, args, null);
}

public static SolutionsIpException recreateTestCaseFailure(
    TestCaseRequestFailureException ex) {

    return recreateTestCaseFailure(ex, SolutionsIpException.class );
}

/**
 * Indexed by error code, so each message must sit at the index of its constant, and entry 0 is
 * unused. A new code needs its message appended at the matching index. Each thrower passes args in
 * placeholder order; for example, INVALID_SUBNET_BIT_COUNT passes the count, address, bit limit
 * and type name.
 */
protected static final String[] ERR_MESSAGES = {
    /*   0 */  "",
    /*   1 */  "Invalid IPv4/IPv6 address: {0}",
    /*   2 */  "IP Address bytes null",
    /*   3 */  "IP Address bytes not length 4 (IPv4) or 16 (IPv6): {0}",
    /*   4 */  "Invalid subnet bit count {0} for IP address \"{1}\" - " +
                "valid range is 1-{2} for {3}",
    /*   5 */  "Invalid subnet mask {0} - octet {1} ({2}) should be one of " +
                "255, 254, 252, 248, 240, 224, 192 or 128",
    /*   6 */  "Invalid subnet mask {0} - octet {1} ({2}) should be one of " +
                "ff, fe, fc, f8, f0, e0, c0 or 80",
    /*   7 */  "Invalid subnet mask {0} - octet {1} ({2}) should be 0",
    /*   8 */  "Cannot compare IPv4 and IPv6 addresses: {0} and {1}",
    /*   9 */  "Invalid bit count {0} for {1} address - valid values 0-{2}",
    /*  10 */  "Negative decimal value ({0}) cannot be converted to an IP Address",
    /*  11 */  "Decimal value ({0}) too large for {1} address - limit is {2} bits",
    /*  12 */  "Invalid subnet format ({0}) - formats supported are " +
                    "x.x.x.x/n (subnet bit count) or x.x.x.x/y.y.y.y (subnet mask)"
    };

}
