package com.lanlaria.solution.common.ip;

/**
 * An address with its subnet bit count. address keeps the host bits as given; network has them
 * cleared.
 */
public class Subnet {

/** IP Address bytes */
private byte[] address;

private int subnetBitCount;

/** Network IP Address bytes */
private byte[] network;

/**
 * Create a subnet from a subnet mask such as 203.0.113.0/24
 *
 * @param subnetAndMask Subnet and mask format addr/bitcount or addr/mask
 * @throws SolutionsIpException with error code
 */
public Subnet(String subnetAndMask) throws SolutionsIpException {

    // fill in subnetBitCount and address, then use these to calculate network.
    int slashIndex = subnetAndMask.indexOf('/');
    // The '/' is required; a plain address is rejected as BAD_SUBNET.
    if (slashIndex < 0) {
        throw new SolutionsIpException(
            SolutionsIpException.BAD_SUBNET,
            new String[] { subnetAndMask });
    }

    address = IpUtils.ipToBytes(subnetAndMask.substring(0, slashIndex));

    String subnetMaskOrBitCount = subnetAndMask.substring(slashIndex + 1);

    // The part after '/' is read as a bit count first, and as a mask only if it is not an integer.
    // Mask errors are wrapped as BAD_SUBNET; an out-of-range integer count fails later in
    // calculateNetwork.
    try {
        subnetBitCount = Integer.parseInt(subnetMaskOrBitCount);
    } catch (NumberFormatException nfe) {
        try {
            subnetBitCount =
                IpUtils.maskToSubnetBitCount(subnetMaskOrBitCount);
        } catch (SolutionsIpException ex) {
            throw new SolutionsIpException(
                SolutionsIpException.BAD_SUBNET,
                new String[] { subnetAndMask },
                ex);
        }
    }

    calculateNetwork();
}

/**
 * Create a subnet from an address with a bit count
 *
 * @param ipAddress IP network address
 * @param subnetBitCount Number of bits used to identify a network
 * @throws SolutionsIpException with error code
 */
public Subnet(String ipAddress, int subnetBitCount)
    throws SolutionsIpException {

    address = IpUtils.ipToBytes(ipAddress);
    this.subnetBitCount = subnetBitCount;
    calculateNetwork();
}

/**
 * Create a subnet from an address with a mask
 *
 * @param ipAddress IP network address
 * @param subnetMask Subnet mask address
 * @throws SolutionsIpException with error code
 */
public Subnet(String ipAddress, String subnetMask)
    throws SolutionsIpException {

    address = IpUtils.ipToBytes(ipAddress);
    subnetBitCount = IpUtils.maskToSubnetBitCount(subnetMask);
    calculateNetwork();
}

/**
 * Rejects counts outside 1 to the address bit length, so no Subnet is built with such a count.
 */
private void calculateNetwork() throws SolutionsIpException {
    network = IpUtils.findSubnetIp(address, subnetBitCount);
}

public String getNetwork() throws SolutionsIpException {
    return IpUtils.bytesToIp(network);
}

public int getSubnetBitCount() { return subnetBitCount; }

/**
 * The mask type follows the stored address length.
 */
public String getSubnetMask() throws SolutionsIpException {
    return IpUtils.subnetBitCountToMask(
        subnetBitCount,
        IpAddressType.forBytes(address));
}

public boolean contains(String ipAddress)
    throws SolutionsIpException {

    boolean subnetContainsAddress;
    /*
     * If the address is actually a subnet (addr/bitcount) or
     * (addr/mask) then create and test that subnet.
     */
    if (ipAddress.indexOf('/') >= 0) {
        Subnet testSubnet = new Subnet(ipAddress);
        subnetContainsAddress = contains(testSubnet);
    } else {
        byte[] testAddress = IpUtils.ipToBytes(ipAddress);

        // Mixing IPv4 and IPv6 throws instead of returning false.
        if (testAddress.length != network.length) {
            throw new SolutionsIpException(
                SolutionsIpException.MISMATCHED_ADDRESS_LENGTHS,
                new String[] { ipAddress, IpUtils.bytesToIp(address) });
        }

        subnetContainsAddress = true;

        // Example /19: bytes 0 and 1 must match, then the top 3 bits of byte 2. On an octet
        // boundary remainingBits is 0, the shift by 8 gives 0 on both sides, and that byte always
        // matches.
        int matchingBytes = subnetBitCount / 8;

        for (int i = 0 ; i < matchingBytes ; i++) {
            if (testAddress[i] != network[i]) {
                subnetContainsAddress = false;
                break;
            }
        }

        if (subnetContainsAddress && matchingBytes < network.length) {
            int remainingBits = subnetBitCount % 8;
            int bitsToLose = 8 - remainingBits;
            if ((IpUtils.byteToInt(testAddress[matchingBytes])
                    >>> bitsToLose) !=
                (IpUtils.byteToInt(network[matchingBytes]))
                    >>> bitsToLose)
            {
                subnetContainsAddress = false;
            }
        }

    }

    return subnetContainsAddress;
}

public boolean contains(Subnet testSubnet)
    throws SolutionsIpException {

    boolean subnetContainsAddress;

    // A test subnet with fewer bits is wider, so it cannot lie inside; otherwise its network
    // address decides.
    if (testSubnet.getSubnetBitCount() < getSubnetBitCount()) {
        subnetContainsAddress = false;
    } else {
        subnetContainsAddress = contains(testSubnet.getNetwork());
    }

    return subnetContainsAddress;
}

}
