/*
 * Computes an S/Key one-time password and appends it to the text so far. The constructor keeps the
 * challenge and password child elements as substitutions. At run time both are evaluated, and the
 * challenge is split into a sequence number and seed. These, the password and the hashing
 * algorithm named on the session's resource are passed to OTP.calc.
 */
package com.lanlaria.solution.common.telnet.xml;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.skey.OTP;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a &lt;skey&gt; element in a config or personality file.
 */
public class SKeySubstitution extends Substitution implements TextSubstitution {

	private TextSubstitutionValue challenge;

	private TextSubstitutionValue password;

	public SKeySubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		super(xmlProcessor, element);
		checkTelnetSupported(element);
		NodeList nl = element.getChildNodes();
		Node child = null;
		for (int i=0; i<nl.getLength(); i++) {
			child = nl.item(i);
			// Only element children count. A repeated challenge or password replaces the earlier
			// one, and other elements are logged and ignored.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childName = XmlUtils.getLocalName((Element) child);
				if ("challenge".equals(childName)) {
					challenge = new TextSubstitutionNode(xmlProcessor, (Element) child);
				}
				else if ("password".equals(childName)) {
					password = new TextSubstitutionNode(xmlProcessor, (Element) child);
				}
				else {
					xmlProcessor.debug("<" + element.getNodeName() + "> - ignoring child element <" + child.getNodeName() + ">", 3);
				}
			}
		}
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (telnet == null) {
			throw new IllegalStateException("<" + getNodeName() + "> not valid outside Telnet session");
		}
		// HASHING_ALGORITHM is read from the current resource with MD4 passed as the fallback
		// argument. MD4 or MD5 in any case maps to 4 or 5 for OTP.calc, and anything else throws.
		String hashAlgName = (String) CallUtils.getResourceParameter(telnet.getResource(), "HASHING_ALGORITHM", "MD4");
		int hashalg;
		if ("MD4".equalsIgnoreCase(hashAlgName)) {
			hashalg = 4;
		}
		else if ("MD5".equalsIgnoreCase(hashAlgName)) {
			hashalg = 5;
		}
		else {
			throw new IllegalArgumentException("<skey> does not recognise hashing algorithm \"" + hashAlgName + "\".  Value values are \"MD4\" and \"MD5\".");
		}
		String challengeValue = challenge.getText(telnet, additionalProperties);
		String passwordValue = password.getText(telnet, additionalProperties);
		// Logs the password length, not its value.
		getXmlProcessor().debug("SKey: challenge=\"" + challengeValue + "\", password=" + passwordValue.length() + " chars, hashing algorithm=\"" + hashAlgName + "\"", 5);
		challengeValue = challengeValue.trim();
		// Splits at the first space: challenge "  99 ab12 " trims to "99 ab12", giving sequence 99
		// and seed "ab12". A missing space or a non-numeric first part is an
		// IllegalArgumentException.
		int space = challengeValue.indexOf(' ');
		if (space < 0) {
			throw new IllegalArgumentException("SKey challenge not valid (no space in value): " + challengeValue);
		}
		int sequence;
		try {
			sequence = Integer.parseInt(challengeValue.substring(0,space).trim());
		}
		catch (NumberFormatException ex) {
			throw new IllegalArgumentException("SKey challenge not valid (first value should be sequence number): " + challengeValue);
		}
		String seed = challengeValue.substring(space+1).trim();
		try {
			return text + OTP.calc(sequence, seed, passwordValue, hashalg);
		}
		catch (Exception ex) {
			// Any failure in OTP.calc is logged, then rethrown as a RuntimeException whose message
			// holds the challenge and the cause's text.
			Logger.log(ex);
			throw new RuntimeException("SKey: Failed to generate One Time Password from challenge \"" + challengeValue + "\" - " + ex.toString());
		}
	}

}
