package com.lanlaria.solution.common.ip;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Static helpers converting IPv4 and IPv6 addresses between text, bytes, BigInteger and subnet
 * forms. Address bytes are handled as unsigned 0-255.
 */
public class IpUtils {

private IpUtils() {
    /* prevent instantiation */
}

/**
 * Find the network IP address based on an IP address and a subnet bit
 * count. Supports IPv4 and IPv6.  This can be used, for example,
 * to find the network ID given the IP address and the subnet mask.
 * The subnet mask can be converted to the subnet bit count
 * by using the method {@link #maskToSubnetBitCount}.
 *
 * @param ipAddress String containing IP address
 * @param subnetBitCount Number of bits that are used as the subnet mask
 * for the address
 * @return Network IP address
 * @throws SolutionsIpException with error code
 */
public static String findSubnetIp(String ipAddress, int subnetBitCount)
    throws SolutionsIpException {

    // Accepts any text InetAddress.getByName takes, so a host name is resolved, not rejected.
    byte[] address = ipToBytes(ipAddress);
    byte[] network = findSubnetIp(address, subnetBitCount);
    return bytesToIp(network);
}

/**
 * Calculate the number of subnet bits present in a subnet mask
 * address. The subnet mask can be IPv4 or IPv6.
 *
 * @param subnetMask Subnet mask in format 255.255.255.224 or
 * ffff:ffff:ffe0:0:0:0:0:0
 * @return Number of bits in the subnet mask
 * @throws SolutionsIpException with error code
 */
public static int maskToSubnetBitCount(String subnetMask)
    throws SolutionsIpException {

    byte[] mask = ipToBytes(subnetMask);

    int subnetBitCount = 0;
    boolean inMask = true;
    for (int i = 0 ; i < mask.length ; i++) {
        int maskInt = byteToInt(mask[i]);
        if (inMask) {
            if (maskInt == 255) {
                subnetBitCount += OCTET_BITS;
            } else {
                switch (maskInt) {
                    case 0 :
                        // Zero adds no bits but still ends the mask, so any nonzero byte after it
                        // fails.
                        break;

                    case 128 :
                        subnetBitCount += 1;
                        break;

                    case 192 :
                        subnetBitCount += 2;
                        break;

                    case 224 :
                        subnetBitCount += 3;
                        break;

                    case 240 :
                        subnetBitCount += 4;
                        break;

                    case 248 :
                        subnetBitCount += 5;
                        break;

                    case 252 :
                        subnetBitCount += 6;
                        break;

                    case 254 :
                        subnetBitCount += 7;
                        break;

                    default :
                        // The octet position is reported 1-based; IPv6 values are shown in hex.
                        if (mask.length ==
                                IpAddressType.IP_V4.getByteCount()) {
                            throw new SolutionsIpException(
                                SolutionsIpException.INVALID_MASK_MIDDLE_IPV4,
                                new String[] {
                                    subnetMask,
                                    String.valueOf(i + 1),
                                    String.valueOf(maskInt) });
                        } else {
                            throw new SolutionsIpException(
                                SolutionsIpException.INVALID_MASK_MIDDLE_IPV6,
                                new String[] {
                                    subnetMask,
                                    String.valueOf(i + 1),
                                    Integer.toHexString(maskInt) });
                        }
                }
                inMask = false;

            }
        } else if (mask[i] != 0) {
            throw new SolutionsIpException(
                SolutionsIpException.INVALID_MASK_TAIL,
                new String[] {
                    subnetMask,
                    String.valueOf(i + 1),
                    mask.length == IpAddressType.IP_V4.getByteCount() ?
                        String.valueOf(maskInt) :
                        Integer.toHexString(maskInt) });
        }

    }
    return subnetBitCount;
}

/**
 * Get the subnet mask for a bit count. For example, a subnet mask
 * with 19 bits would be 255.255.224.0
 *
 * @param subnetBitCount Number of bits used in the subnet mask
 * @param ipAddressType Type of subnet mask to get. This defaults to
 * the address type required to hold the number of bits.
 * @return Subnet mask address
 * @throws SolutionsIpException with error code
 */
public static String subnetBitCountToMask(int subnetBitCount,
        IpAddressType ipAddressType) throws SolutionsIpException {
    // Without a type, counts up to 32 give an IPv4 mask and larger ones IPv6.
    if (ipAddressType == null) {
        if (subnetBitCount <= IpAddressType.IP_V4.getBitCount()) {
            ipAddressType = IpAddressType.IP_V4;
        } else {
            ipAddressType = IpAddressType.IP_V6;
        }
    }

    // 0 is allowed here and yields an all-zero mask.
    if (subnetBitCount < 0 || subnetBitCount > ipAddressType.getBitCount()) {
        throw new SolutionsIpException(
            SolutionsIpException.INVALID_BIT_COUNT,
            new String[] {
                String.valueOf(subnetBitCount),
                ipAddressType.toString(),
                String.valueOf(ipAddressType.getBitCount()) });
    }

    byte[] mask = new byte[ipAddressType.getByteCount()];
    // Example: 19 bits gives 2 full bytes of 255, then BIT_MASKS[3] = 224, so 255.255.224.0. At 32
    // (or 128) every byte is full and no partial byte is written.
    int fullBytes = subnetBitCount / OCTET_BITS;
    Arrays.fill(mask, 0, fullBytes, intToByte(255));

    if (fullBytes < mask.length) {
        int remainingBits = subnetBitCount % OCTET_BITS;
        // The index is the number of leading one bits in the partial byte.
        mask[fullBytes] = BIT_MASKS[remainingBits];
    }

    return bytesToIp(mask);
}

/** Number of bits in a byte */
private static final int OCTET_BITS = 8;

/**
 * Pre-calculated bytes of valid values when masking octet with
 * address, array goes from 0 to 8 bits (0, 10000000, 11000000,
 * 11100000, 11110000, 11111000, 11111100, 11111110, 11111111)
 * defined as ints, but used as if unsigned bytes
 */
private static final byte[] BIT_MASKS = {
    0,
    intToByte(128), intToByte(192), intToByte(224), intToByte(240),
    intToByte(248), intToByte(252), intToByte(254), intToByte(255)
    };

/**
 * Get the {@link BigInteger} equivalent of an IP address.
 * Can be converted back using {@link #decimalToIp}.
 * Supports IPv4 and IPv6.
 *
 * @param ipAddress String containing IP address
 * @return IP address as a decimal value
 * @throws SolutionsIpException with error code
 */
public static BigInteger ipToDecimal(String ipAddress)
    throws SolutionsIpException {

    byte[] address = ipToBytes(ipAddress);
    BigInteger value = BigInteger.valueOf(0);

    for (int i = 0; i < address.length; i++) {
        value = value.shiftLeft(OCTET_BITS).add(BigInteger.valueOf(byteToInt(address[i])));
    }

    return value;
}


private static final BigInteger OCTET_MASK = BigInteger.valueOf(255);

/**
 * Get the IP address String that represents a decimal number.
 * This method can be used to reverse ranges for IP adresses.
 * The type of IP address can be specified by the
 * <code>ipAddressType</code> argument, or left null to determine
 * this automatically.
 *
 * @param decimal IP address value
 * @param ipAddressType IP address type to get, this defaults to
 * the value that fits the decimal.
 * @return Formatted IP address
 * @throws SolutionsIpException with error code
 */
public static String decimalToIp(BigInteger decimal,
        IpAddressType ipAddressType) throws SolutionsIpException {

    if (decimal.signum() < 0) {
        throw new SolutionsIpException(
            SolutionsIpException.NEGATIVE_DECIMAL,
            new String[] { decimal.toString() });
    } else if (ipAddressType == null) {
        if (decimal.bitLength() <= IpAddressType.IP_V4.getBitCount()) {
            ipAddressType = IpAddressType.IP_V4;
        } else {
            ipAddressType = IpAddressType.IP_V6;
        }
    }

    if (decimal.bitLength() > ipAddressType.getBitCount()) {
        throw new SolutionsIpException(
            SolutionsIpException.DECIMAL_TOO_LONG,
            new String[] {
                decimal.toString(),
                ipAddressType.toString(),
                String.valueOf(ipAddressType.getBitCount()) });
    }

    byte[] address = new byte[ipAddressType.getByteCount()];

    // Fills from the last byte. Once the value is used up the loop stops and the leading bytes
    // keep their initial 0. Example: 167772161 gives 1, 0, 0, 10 back to front, so 10.0.0.1.
    for (int i = address.length - 1; i >= 0; i--) {
        address[i] = decimal.and(OCTET_MASK).byteValue();
        decimal = decimal.shiftRight(OCTET_BITS);
        if (decimal.signum() == 0) {
            break;
        }
    }

    return bytesToIp(address);
}

/**
 * Invert an IP address bit mask.
 * For example, 255.255.255.0 becomes 0.0.0.255
 * or ffff:ffff:ffff:ffff:0:0:0:0 becomes 0:0:0:0:ffff:ffff:ffff:ffff
 *
 * @param subnetMask String containing IP address of mask
 * @return Inverted IP address mask
 * @throws SolutionsIpException with error code
 */
public static String invertMask(String subnetMask)
    throws SolutionsIpException {

    byte[] mask = ipToBytes(subnetMask);

    for (int i = 0; i < mask.length; i++) {
        // Any address is inverted byte by byte; the mask is not checked for contiguous bits.
        mask[i] = (byte)(0xff ^ mask[i]);
    }
    return bytesToIp(mask);
}

/**
 * Convert a dotted-quad IPv4 or colon-separated IPv6 String to bytes
 *
 * @param ipAddress dotted-quad IPv4 or colon-separated IPv6 String
 * @return Bytes array of address
 * @throws SolutionsIpException with error code
 */
static byte[] ipToBytes(String ipAddress) throws SolutionsIpException {
    InetAddress inetAddress;
    try {
        // Host names are resolved too. An IPv4-mapped IPv6 text comes back as a 4-byte IPv4
        // address.
        inetAddress = InetAddress.getByName(ipAddress);
    } catch (UnknownHostException ex) {
        throw new SolutionsIpException(
            SolutionsIpException.INVALID_IP_ADDRESS,
            new String[] { ipAddress },
            ex);
    }
    return inetAddress.getAddress();
}

/**
 * Convert IP address bytes to a String
 *
 * @param address IP address as bytes
 * @return Address formatted as String
 * @throws SolutionsIpException with error code
 */
static String bytesToIp(byte[] address) throws SolutionsIpException {
    try {
        // getByAddress fails only on a length other than 4 or 16. A 16-byte IPv4-mapped address is
        // formatted as dotted IPv4.
        return InetAddress.getByAddress(address).getHostAddress();

    } catch (UnknownHostException ex) {
        throw new SolutionsIpException(
            SolutionsIpException.INVALID_IP_ADDRESS,
            new String[] { rawBytesToString(address) },
            ex);
    }
}

/**
 * Same as {@link #findSubnetIp}, but based on bytes
 *
 * @param address Array of bytes of IP address
 * @param subnetBitCount Number of bits in the subnet, starting
 * from left side of address
 * @return Subnet address as bytes
 * @throws SolutionsIpException with error code
 */
static byte[] findSubnetIp(byte[] address, int subnetBitCount)
    throws SolutionsIpException {

    checkBytes(address);

    // Valid counts run from 1 to 8 per byte. 0 is rejected here, unlike in subnetBitCountToMask.
    if (subnetBitCount <= 0 || subnetBitCount > (address.length * OCTET_BITS)) {
        throw new SolutionsIpException(
            SolutionsIpException.INVALID_SUBNET_BIT_COUNT,
            new String[] {
                String.valueOf(subnetBitCount),
                bytesToIp(address),
                String.valueOf(address.length * OCTET_BITS),
                IpAddressType.forBytes(address).toString() });
    }


    byte[] network = new byte[address.length];
    // Works on a copy, so the caller's array is left unchanged.
    System.arraycopy(address, 0, network, 0, address.length);

    // Subtracting 1 puts a count on an octet boundary in the last full byte rather than past it.
    // Example: 19 gives byteNo 2, keep 3, lose 5. 32 gives byteNo 3, keep 8, lose 0, leaving that
    // byte as is.
    int byteNo = (subnetBitCount - 1) / OCTET_BITS;
    int bitsToKeep = (subnetBitCount - 1) % OCTET_BITS + 1;
    int bitsToLose = OCTET_BITS - bitsToKeep;

    /*
     * Clear the host bits of the octet holding the subnet boundary.
     * The byte is promoted to an int for the shifts; casting back
     * keeps only the low 8 bits.
     */
    network[byteNo] = (byte) ((network[byteNo] >>> bitsToLose) << bitsToLose);

    // Every byte after the boundary octet is host part.
    for (int i = byteNo + 1; i < network.length; i++) {
        network[i] = 0;
    }

    return network;
}

/**
 * Convert a signed byte to an int in the range 0-255.
 *
 * @param b Byte to convert to "unsigned"
 * @return Bit-wise conversion of byte to an int, so
 * int range is 0-255
 */
static int byteToInt(byte b) {
    // Example: -1 becomes 255, and -32 becomes 224.
    return b < 0 ? b + 256 : b;
}

/**
 * Check the range of the int 0 to 255 so it
 * can be converted back to a signed byte.
 *
 * @param i Int to convert
 * @return Int as a signed byte
 */
static byte intToByte(int i) {
    // Values outside 0-255 throw. Example: 224 becomes -32.
    if (i < 0 || i > 255) {
        throw new IllegalArgumentException("Bad byte value: " + i);
    }
    return (byte) (i > 128 ? i - 256 : i);
}

/**
 * Ensure that IP address in byte format has the
 * correct length
 *
 * @param address Array of bytes that will be converted
 * to an IP address
 * @throws SolutionsIpException with error code
 */
private static void checkBytes(byte[] address) throws SolutionsIpException {
    // Only 4- or 16-byte arrays pass.
    if (address == null) {
        throw new SolutionsIpException(
            SolutionsIpException.NO_BYTES,
            new String[] { });
    } else if (address.length != IpAddressType.IP_V4.getByteCount() &&
        address.length != IpAddressType.IP_V6.getByteCount()) {

        throw new SolutionsIpException(
            SolutionsIpException.INVALID_BYTE_COUNT,
            new String[] { rawBytesToString(address) } );
    }
}

/**
 * Format an IP address byte array without converting it to a string.
 * For example, IPv4 would gives 255:255:255:0 instead of using
 * octect separator '.'. This is purely for displaying the numbers.
 *
 * @param address IP address that you want converted to readable format
 * @return String representation of address
 */
static String rawBytesToString(byte[] address) {
    // Used in messages about bytes that may not form an address: unsigned decimal values joined by
    // ':', e.g. 10:0:0:1.
    StringBuilder buf = new StringBuilder();

    for (byte b : address) {
        if (buf.length() > 0) { buf.append(':'); }
        buf.append(String.valueOf(b < 0 ? b + 256 : b));
    }

    return buf.toString();
}

}
