package com.lanlaria.solution.common.xsl;

import com.lanlaria.solution.common.ip.IpAddressType;
import com.lanlaria.solution.common.ip.IpUtils;
import com.lanlaria.solution.common.ip.SolutionsIpException;
import com.lanlaria.solution.common.ip.Subnet;

import java.math.BigInteger;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * This class contains utilities for computing subnet information.  It makes use of the <code>java.math.BigInteger</code>
 *   class.  This allows it to support both IPv4 and IPv6 simultaneously.
 */
public class XalanIpExtension extends XalanBaseExtension {
	public static final String SUBNET = "subnet";
	public static final String IP_ADDRESS = "ip-address";
	public static final String IP_ADDRESS_TYPE = "ip-address-type";
	public static final String MASK = "mask";
	public static final String BIT_COUNT = "bit-count";
	public static final String DECIMAL = "decimal";
	
	/**
	 * Constructor.
	 * 
	 * @param xslUtils
	 */
	public XalanIpExtension(XslUtils xslUtils) {
		super(xslUtils);
	}
	
	/**
	 * Return the IP address for a subnet.  Syntax is:
	 * 
	 * <h:findsubnetip subnet="{$subnet}" mask="255.255.255.0" />
	 * <h:findsubnetip subnet="{$subnet}" bit-count="24" />
	 * <h:findsubnetip subnet="{$subnet}/24" />
	 * @param context
	 * @param extElem
	 * @return The IP address for the subnet
	 * @throws TransformerException
	 */
	public String findsubnetip(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		Subnet				subnet;
		
		// The mask and bit-count checks in getSubnet run before the try, so their errors reach the
		// caller as they are and are not wrapped a second time with the subnet description.
		subnet = getSubnet(context, extElem);
		try {
			return subnet.getNetwork();
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getSubnetTagDescription(context, extElem) + " - " + ex.toString(), extElem, ex);
		}
	}

	/**
	 * Given a mask, determine how many bits are used to describe the subnet.  Syntax is:
	 * 
	 * <h:masktosubnetbitcount mask="255.255.255.0" />
	 * 
	 * @param context
	 * @param extElem
	 * @return A number for the subnet bit count.
	 * @throws TransformerException
	 */
	public int masktosubnetbitcount(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		String			mask;
		
		mask = getMandatoryStringAttribute(context, extElem, MASK);
		try {
			return IpUtils.maskToSubnetBitCount(mask);
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, MASK) + " - " + ex.toString(), extElem, ex);
		}
	}

	/**
	 * Given a bit count, determine the subnet mask.  Syntax is:
	 * 
	 * <h:subnetbitcounttomask bit-count="24" />
	 * 
	 * @param context
	 * @param extElem
	 * @return The subnet mask as a string in dotted decimal format.
	 * @throws TransformerException
	 */
	public String subnetbitcounttomask(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		int				bitCount;
		IpAddressType	addressType;
		
		bitCount = getIntAttribute(context, extElem, BIT_COUNT);
		addressType = getIpAddressType(context, extElem);
		try {
			return IpUtils.subnetBitCountToMask(bitCount, addressType);
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, BIT_COUNT) + " - " + ex.toString(), extElem, ex);
		}
	}

	/**
	 * Give a string representation of an IP address, convert to the numeric format.  Syntax is:
	 * 
	 * <h:iptodecimal ip-address="x.x.x.x" />
	 * 
	 * @param context
	 * @param extElem
	 * @return The IP address in decimal format as either a long value or string for IPv6
	 * @throws TransformerException
	 */
	public Object iptodecimal(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		String				ipAddress;
		BigInteger 			bigInt;
		
		ipAddress = getMandatoryStringAttribute(context, extElem, IP_ADDRESS);
		try {
			bigInt = IpUtils.ipToDecimal(ipAddress);
			// A BigInteger under 64 bits fits in a long without loss, so IPv4 values come back as
			// a Long that XSLT can treat as a number. Larger IPv6 values come back as a decimal
			// string, since longValue() would drop the high bits.
			if (bigInt.bitLength() < 64) {
				return new Long(bigInt.longValue());
			} else {
				return bigInt.toString();
			}
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, IP_ADDRESS) + " - " + ex.toString(), extElem, ex);
		}
	}

	/**
	 * Convert an decimal IP address to standard IP representation.  Syntax is:
	 * 
	 * <h:decimaltoip decimal="13513414" />
	 * 
     * @param context
	 * @param extElem
	 * @return The corresponding IP address
	 * @throws TransformerException
	 */
	public String decimaltoip(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		String				decimalString;
		IpAddressType		ipAddressType;
		
		decimalString = getMandatoryStringAttribute(context, extElem, DECIMAL);
		ipAddressType = getIpAddressType(context, extElem);
		try {
			// The BigInteger constructor throws NumberFormatException when the value is not a
			// decimal integer. That exception is not a SolutionsIpException, so this catch does
			// not turn it into a tag-described error.
			return IpUtils.decimalToIp(new BigInteger(decimalString), ipAddressType);
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, DECIMAL) + " - " + ex.toString(), extElem, ex);
		}
	}

	/**
	 * Given a subnet mask, calculate the inverted mask.  Syntax is:
	 * 
	 * <h:invertmask mask="255.255.255.0" />
	 * 
	 * @param context
	 * @param extElem
	 * @return The subnet mask as a string in dotted decimal format.
	 * @throws TransformerException
	 */
	public String invertmask(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		String			mask;
		
		mask = getMandatoryStringAttribute(context, extElem, MASK);
		try {
			return IpUtils.invertMask(mask);
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, MASK) + " - " + ex.toString(), extElem, ex);
		}
	}
	
	/**
	 * Determine if a given IP address is contained within a subnet.  Syntax is:
	 * 
	 * <h:contains subnet="x.x.x.x" mask="255.255.255.0" ip-address="x.x.x.x" />
	 * <h:contains subnet="x.x.x.x" bit-count="24" ip-address="x.x.x.x" />
	 * 
	 * @param context
	 * @param extElem
	 * @return True if the IP address is in the subnet or false otherwise.
	 * @throws TransformerException
	 */
	public boolean contains(XSLProcessorContext context , ElemExtensionCall extElem) throws TransformerException {
		Subnet	subnet;
		String	ipAddress;
		
		// The subnet is built and checked before the ip-address attribute is read. A missing
		// mandatory ip-address is therefore only reported once the subnet attributes are valid.
		subnet = getSubnet(context, extElem);
		ipAddress = getMandatoryStringAttribute(context, extElem, IP_ADDRESS);
		try {
			return subnet.contains(ipAddress);
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, SUBNET, MASK, BIT_COUNT, IP_ADDRESS) + " - " + ex.toString(), extElem, ex);
		}
	}
	
	/**
	 * Get a subnet object based on the specified attributes.
	 * 
	 * @param context
	 * @param extElem
	 * @return A subnet object
	 * @throws TransformerException
	 */
	private Subnet getSubnet(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
		String		subnetString;
		String		maskString;
		int			bitCount;
		Subnet		subnet;
		
		subnetString = getMandatoryStringAttribute(context, extElem, SUBNET);
		maskString = getStringAttribute(context, extElem, MASK, null);
		// A bit count of -1 marks the attribute as absent, so any negative value is treated as not
		// given. An explicit bit-count of 0 counts as present.
		bitCount = getIntAttribute(context, extElem, BIT_COUNT, -1);
		// Giving both mask and bit-count is rejected, because either one alone defines the prefix.
		// When neither is given, the subnet string itself must carry a "/n" prefix length.
		if ((maskString != null) && (bitCount >= 0)) {
			throw new SolutionsTransformerException(getXslUtils(), getSubnetTagDescription(context, extElem) + " - only one of the \"" + MASK + "\" or \"" + BIT_COUNT + "\" attributes should be specified.", extElem);
		} else if ((maskString == null) && (bitCount < 0) && (subnetString.indexOf('/') < 0)) {
			throw new SolutionsTransformerException(getXslUtils(), getSubnetTagDescription(context, extElem) + " - either use a subnet notation (x.x.x.x/n) or specified one of the \"" + MASK + "\" or \"" + BIT_COUNT + "\" attributes.", extElem);
		}
		try {
			// The mask takes priority over the bit count, which takes priority over the slash
			// notation. Once the checks above have passed, exactly one of these branches applies.
			if (maskString != null) {
				subnet = new Subnet(subnetString, maskString);
			} else if (bitCount >= 0) {
				subnet = new Subnet(subnetString, bitCount);
			} else {
				subnet = new Subnet(subnetString);
			}
		} catch (SolutionsIpException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getSubnetTagDescription(context, extElem) + " - " + ex.toString(), extElem, ex);
		}
		return subnet;
	}
	
	/**
	 * Return a description of the <code>findsubnetip</code> tag.  Used for descripting the 
	 *   call in error messages.
	 *   
	 * @param context
	 * @param extElem
	 * @return A description of the <code>findsubnetip</code> tag.
	 * @throws TransformerException
	 */
	private String getSubnetTagDescription(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
		return getTagDescription(context, extElem, SUBNET, MASK, BIT_COUNT);
	}

	/**
	 * Return the IP address type specified for a given call.
	 * 
	 * @param context
	 * @param extElem
	 * @return The IP address type (IPv4 or IPv6)
	 * @throws TransformerException
	 */
	private IpAddressType getIpAddressType(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException { 
		String				ipAddressTypeString;
		IpAddressType		ipAddressType;
		
		// A missing ip-address-type is passed on as null to IpAddressType.forName. Only an
		// IllegalArgumentException from that call is turned into the "v4|v6" error.
		ipAddressTypeString = getStringAttribute(context, extElem, IP_ADDRESS_TYPE, null);
		try {
			ipAddressType = IpAddressType.forName(ipAddressTypeString); 
		} catch (IllegalArgumentException ex) {
			throw new SolutionsTransformerException(getXslUtils(), getTagDescription(context, extElem, IP_ADDRESS_TYPE) + " - invalid ip-address-type.  Valid values v4|v6" + ex.toString(), extElem, ex);
		}
		return ipAddressType; 
	}
}
