/*
 * Appends the current Telnet session's response to the text so far. With no session, getText
 * throws IllegalStateException, so this works only while a Telnet session is active.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Represents a &lt;response&gt; value in a Solutions configuration file.
 */
public class ResponseSubstitution  extends Substitution implements TextSubstitution {

	public ResponseSubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		super(xmlProcessor, element);
		checkTelnetSupported(element);
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (telnet == null) {
			throw new IllegalStateException("<" + getNodeName() + "> not valid outside Telnet session");
		}
		return text + telnet.getResponse();
	}
}
