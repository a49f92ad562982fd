/*
 * Shared base for the substring-before/after substitutions. The constructor reads the optional
 * case-sensitive (default false) and count (default 1) attributes and compiles the element's body
 * into a TextSubstitutionNode. Subclasses evaluate that node through getSubstring each time
 * getText runs, so the search string can depend on parameters or properties.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

abstract class SubstringSubstitution implements TextSubstitution {
	
	private XmlProcessorInterface xmlProcessor;
	private TextSubstitutionValue substring;
	private boolean caseSensitive = false;
	private int count = 1;
	
	public SubstringSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
	
		this.xmlProcessor = xmlProcessor;
		caseSensitive = XmlUtils.getBooleanAttribute(node,"case-sensitive", caseSensitive);
		count = XmlUtils.getIntAttribute(node,"count", count);
		// Any child node counts, even a whitespace-only text node; only an element with no
		// children at all throws here.
		if (node.getChildNodes().getLength() > 0 ) {
			this.substring = new TextSubstitutionNode(xmlProcessor,node);
		}
		else {
			throw new XmlParseException( "Missing body text in <" + node.getNodeName() + "> element" );
		}	
	}
	
	protected boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	protected int getCount() {
		return count;
	}
	
	protected String getSubstring(SolutionsTelnet telnet, Properties additionalProperties) {
		return substring.getText(telnet,additionalProperties);
	}

}
