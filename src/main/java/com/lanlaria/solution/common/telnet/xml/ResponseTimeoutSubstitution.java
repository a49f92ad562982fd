/*
 * Appends the current Telnet session's getTimeout value to the text so far, the read-side
 * counterpart of the set-response-timeout step's setTimeout call. Without a session, getText
 * throws IllegalStateException.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Represents a &lt;response-timeout&gt; element in a config or personality file.
 */
public class ResponseTimeoutSubstitution extends Substitution implements TextSubstitution {

	public ResponseTimeoutSubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		super(xmlProcessor, element);
		checkTelnetSupported(element);
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (telnet == null) {
			throw new IllegalStateException("<" + getNodeName() + "> not valid outside Telnet session");
		}
		return text + telnet.getTimeout();
	}

}
