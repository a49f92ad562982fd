package com.lanlaria.solution.common.ip;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Address family, told apart by byte length: 4 for IPv4, 16 for IPv6.
 */
public enum IpAddressType {

/**
 * IPv4 address that is represented by 4 bytes
 */
IP_V4 {

    /**
     * @inheritDoc
     */
    @Override
    public int getByteCount() {
        return 4;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getBitCount() {
        return 32;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String toString() {
        return "IPv4";
    }

}, // IpAddressType.IP_V4

/**
 * IPv6 address that is represented by 16 bytes
 */
IP_V6 {

    /**
     * @inheritDoc
     */
    @Override
    public int getByteCount() {
        return 16;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getBitCount() {
        return 128;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String toString() {
        return "IPv6";
    }

} // IpAddressType.IP_V6
;

public abstract int getBitCount();

public abstract int getByteCount();

/**
 * Abstract so each constant supplies its display name ("IPv4", "IPv6"), which error messages show.
 */
public abstract String toString();

private static final Map<String, IpAddressType> BY_NAME;

static {
    // Insertion order keeps the list of valid names in error messages stable.
    Map<String, IpAddressType> byName = new LinkedHashMap<String, IpAddressType>();
    byName.put("v4", IP_V4);
    byName.put("ipv4", IP_V4);
    byName.put("ip_v4", IP_V4);
    byName.put("v6", IP_V6);
    byName.put("ipv6", IP_V6);
    byName.put("ip_v6", IP_V6);

    BY_NAME = Collections.unmodifiableMap(byName);
}

/**
 * Look up the type from a non-case-sensitive name.  Valid names
 * are simplified forms for IPv4 and IPv6, such as v4, ipv4 etc.
 *
 * @param name The name to find the type
 * @return The type, or null if name is null or empty
 * @throws IllegalArgumentException if the name is not recognized
 */
public static IpAddressType forName(String name) {

    IpAddressType ipAddressType = null;

    // Null, empty or blank names give null rather than an error.
    if (name != null && name.trim().length() > 0) {
        // Only case is ignored. Surrounding spaces are kept, so " v4" is rejected.
        ipAddressType = BY_NAME.get(name.toLowerCase());
        if (ipAddressType == null) {
            throw new IllegalArgumentException(
                "Invalid IpAddressType \"" + name + "\" - valid values " +
                    BY_NAME.keySet().toString());
        }
    }

    return ipAddressType;
}

/**
 * Get the {@link IpAddressType} for an IP address represented as an
 * array of bytes.
 *
 * @param address Array of 4 bytes (for IPv4) or 16 bytes (for IPv6)
 * @return The type
 */
public static IpAddressType forBytes(byte[] address) {
    IpAddressType ipAddressType = null;

    // A null array is an IllegalArgumentException here, not a SolutionsIpException.
    if (address == null) {
        throw new IllegalArgumentException("No address bytes");
    }

    for (IpAddressType checkAddressType : values()) {
        if (address.length == checkAddressType.getByteCount()) {
            ipAddressType = checkAddressType;
            break;
        }
    }

    if (ipAddressType == null) {
        throw new IllegalArgumentException(
            "Bytes not recognized as IP Address - should be 4 or 16 bytes: " +
                IpUtils.rawBytesToString(address));
    }

    return ipAddressType;
}

}
