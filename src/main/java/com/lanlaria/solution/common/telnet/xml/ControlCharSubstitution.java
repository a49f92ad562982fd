/*
 * Converts a space-separated list of numbers, or ctrl-letter names, into raw character codes and
 * appends them to the text so far. The base, bytes and order attributes are checked once in the
 * constructor. Literal content is converted at load and cached in fixedControlString. Blank
 * content is kept as a nested substitution in parseValue, which is evaluated and converted on each
 * getText call, so exactly one of the two is set.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.math.BigInteger;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Represents a &lt;control-chars&gt; element in a config or personality file.
 */
public class ControlCharSubstitution extends Substitution implements TextSubstitution {
	
	private enum Order { MSB, LSB };

	private TextSubstitutionValue parseValue;

	private String fixedControlString;
	
	private int base = 10;
	
	private int bytes = 1;
	
	private Order order = Order.MSB;

	/**
	 * Reads the base, bytes and order attributes; fixed text content is parsed immediately,
	 * otherwise the content is evaluated as a substitution when the text is requested.
	 */
	public ControlCharSubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		super(xmlProcessor, element);
		base = XmlUtils.getIntAttribute(element, "base", base);
		if (base < 2 || base > 16) {
			throw new XmlParseException("<" + element.getNodeName() + " base=\"" + base + "\"> - base must be 2-16", element);
		}
		bytes = XmlUtils.getIntAttribute(element, "bytes", bytes);
		if (bytes < 1) {
			throw new XmlParseException("<" + element.getNodeName() + " bytes=\"" + bytes + "\"> - bytes must be a positive integer", element);
		}
		// DOM returns an empty string for a missing attribute, so the default MSB stays. The value
		// is upper-cased, so "lsb" and "LSB" both select LSB.
		String orderVal = element.getAttribute("order");
		if (orderVal != null && orderVal.trim().length() > 0) {
			try {
				order = Order.valueOf(orderVal.toUpperCase());
			}
			catch (IllegalArgumentException ex) {
				throw new XmlParseException("<" + element.getNodeName() + " order=\"" + orderVal + "\"> - order must be msb or lsb", element);
			}
		}
		
		String body = null;
		Node child = element.getFirstChild();
		// Only the first child is examined. If it is not a text node, or its text is blank, the
		// whole element is treated as a nested substitution instead of literal codes.
		if (child != null && child.getNodeType() == Node.TEXT_NODE) {
			body = ((Text) child).getData();
		}
		if (body == null || body.trim().length() == 0) {
			parseValue = new TextSubstitutionNode(xmlProcessor, element);
			return;
		}
		
		// Parsing now makes malformed literal content fail at load, though as an
		// IllegalArgumentException from parseContent rather than an XmlParseException.
		fixedControlString = parseContent(body);
	}

	private String parseContent(String content) throws IllegalArgumentException {
		getXmlProcessor().debug("Parsing control chars: \"" + content + "\"", 5);
		StringTokenizer tokenizer = new StringTokenizer(content, " ");
		StringBuffer chars = new StringBuffer();
		while (tokenizer.hasMoreTokens()) {
			String tok = tokenizer.nextToken();
			BigInteger value = null;
			try {
				// Each token is read in the configured base. In base 16 "C" is the number 0x0C,
				// while in base 10 it fails and falls to the letter rule, giving ctrl-C, 0x03.
				// Letter names are accepted only when bytes is 1.
				value = new BigInteger(tok, base);
			}
			catch (NumberFormatException ex) {
				if (bytes != 1) {
					throw badNumber(content, tok, ex);
				}
				/*
				 * Not a number in this base: interpret each letter as a ctrl-char (A = 0x01, B = 0x02, ...).
				 */
				for (int i=0; i<tok.length(); i++) {
					char ch = tok.charAt(i);
					if (!Character.isLetter(ch)) {
						throw badNumber(content, tok, ex);
					}
					chars.append((char) (Character.toUpperCase(ch) - '@'));
				}
			}
			if (value != null) {
				byte[] byteValue = value.toByteArray();
				int start = chars.length();
				for (int i=0; i<bytes; i++) {
					int ch;
					// Output positions are filled from the low end of the two's-complement array.
					// For base 16, bytes 2 and token 1A, the array is [1A], so position 0 is
					// padding 0x00 and position 1 is 0x1A. Surplus leading array bytes are
					// dropped: FF (array [00,FF]) with bytes 1 gives 0xFF, and decimal 300 gives
					// 0x2C.
					if (bytes - i <= byteValue.length) {
						ch = byteValue[i - bytes + byteValue.length];
						if (ch < 0) {
							/*
							 * Convert the signed byte to its unsigned value.
							 */
							ch += 256;
						}
					}
					else {
						// Negative numbers pad with 0xFF to keep the sign, so decimal -1 with
						// bytes 2 gives 0xFF,0xFF.
						if (value.signum() == -1) {
							ch = 0xff;
						}
						else {
							ch = 0;
						}
					}
					if (order == Order.MSB) {
						chars.append((char) ch);
					}
					else {
						// Inserting at the start of this number reverses only this number's bytes,
						// leaving characters from earlier tokens in place.
						chars.insert(start, (char) ch);
					}
				}
			}
		}
		StringBuffer hexDebug = new StringBuffer();
		for (int i=0; i<chars.length(); i++) {
			if (i > 0) {
				hexDebug.append(',');
			}
			hexDebug.append(Integer.toHexString(chars.charAt(i)));
		}
		getXmlProcessor().debug("Resulting hex control chars: \"" + hexDebug + "\"", 5);
		return chars.toString();
	}

	private IllegalArgumentException badNumber(String body, String tok, NumberFormatException ex) {
		return new IllegalArgumentException("Unable to parse control chars: <" + getNodeName() + ">" + body + "</" + getNodeName() + "> - \"" + tok + "\" is not a valid number base " + base + ": " + ex.toString(), ex);
	}
	
	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (parseValue != null) {
			String content = parseValue.getText(telnet, additionalProperties);
			return text + parseContent(content);
		}
		return text + fixedControlString;
	}

}
