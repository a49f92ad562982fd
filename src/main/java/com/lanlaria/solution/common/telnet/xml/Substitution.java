package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.xml.XmlParseException;

import org.w3c.dom.Element;

/**
 * Superclass for telnet XML substitution strategies.
 * Holds the XML processor and the name of the substitution's node,
 * so that substitutions can check whether Telnet is supported.
 */
public class Substitution {

	private XmlProcessorInterface xmlProcessor;
	private String nodeName;

	/**
	 * Only the node name is kept, not the element, so error messages can be built later without
	 * holding onto the DOM.
	 */
	public Substitution(XmlProcessorInterface xmlProcessor, Element node) {
		this.xmlProcessor = xmlProcessor;
		nodeName = node.getNodeName();
	}

	protected XmlProcessorInterface getXmlProcessor() {
		return xmlProcessor;
	}
	
	/**
	 * The name of the node, for use in things like error messages.
	 */
	protected String getNodeName() {
		return nodeName;
	}

	/**
	 * This runs at parse time, so a non-telnet processor rejects the element before any text is
	 * processed.
	 */
	protected void checkTelnetSupported(Element node) throws XmlParseException {
		if (!xmlProcessor.supportsTelnet()) {
			throw new XmlParseException("<" + getNodeName() + "> not valid outside Telnet session");
		}
	}

}
