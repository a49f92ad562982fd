/*
 * Compiles an element's children once, at construction, into an ordered array of TextSubstitution
 * steps. Each getText call then threads a running string through those steps in document order,
 * and each step receives the previous step's output. Text children become appending literals,
 * recognised element names map to their own substitution classes, and any other element name
 * becomes a PropertySubstitution. A child constructor's XmlParseException propagates out of this
 * constructor, so such errors surface when the XML is loaded.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This "substitution node" is a collection of any number of other rules,
 * including (but not limited to) ID/text/prompt response/request etc, 
 * and thus is used in things like ID or text-block values that may or may not
 * depend on other values and substitutions in the mix.
 * 
 */
public class TextSubstitutionNode implements TextSubstitution, TextSubstitutionValue {
		
	private TextSubstitution[] substitutions;
	
	public TextSubstitutionNode(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {

		// normalize() merges adjacent text nodes, so each run of text between elements becomes one
		// literal and the whitespace-only test below sees the whole run.
		node.normalize();

		NodeList nl = node.getChildNodes();
		Node child = null;
		List<TextSubstitution> ar = new ArrayList<TextSubstitution>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++) {
			child = nl.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				String data = ((Text)child).getData();
				// When the processor preserves ignorable whitespace, text is kept exactly as
				// written, including indentation between elements.
				if (!xmlProcessor.substitutionsPreserveIgnoreableWhitespace()) {
					if (data.trim().length() == 0) {
						// See if xml:space is set to disable whitespace removal
						String xmlSpace = node.getAttributeNS(XMLConstants.XML_NS_URI, "space");
						// Falls back to the prefixed attribute name when the namespace-aware
						// lookup finds nothing; only this element's own attribute is checked, not
						// one on an ancestor.
						if (xmlSpace == null || xmlSpace.trim().length() == 0) {
							xmlSpace = node.getAttribute("xml:space");
						}
						
						// Remove whitespace-only text except where xml:space="preserve"
						if (!"preserve".equalsIgnoreCase(xmlSpace))
							data = "";
					}
				}
				// Empty data is dropped so no literal that appends nothing is added.
				if (data.length() > 0) {
					ar.add(new TextLiteral(xmlProcessor, data));
				}
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childName = XmlUtils.getLocalName((Element) child);
				
				if ("parameter".equals(childName)) {
					ar.add(new ParameterSubstitution(xmlProcessor,(Element)child));

				} else if ("response".equals(childName)) {
					ar.add(new ResponseSubstitution(xmlProcessor, (Element) child));
				} else if ("response-timeout".equals(childName)) {
					ar.add(new ResponseTimeoutSubstitution(xmlProcessor, (Element) child));
				} else if ("request".equals(childName)) { 
					ar.add(new RequestSubstitution(xmlProcessor, (Element) child));

				} else if ("ctrl".equals(childName)) {
					ar.add(new ControlCharSubstitution(xmlProcessor, (Element) child));
				} else if ("skey".equals(childName)) {
					ar.add(new SKeySubstitution(xmlProcessor, (Element) child));
				} else if ("text".equals(childName) ){
					ar.add(new TextLiteral(xmlProcessor, XmlUtils.getElementText((Element) child)));		
				} else if ( "trim".equals(childName)) {
					ar.add(new TrimSubstitution(xmlProcessor)); 
				} else if ( "trim-echo-and-prompt".equals(childName)) {
					ar.add(new TrimEchoAndPromptSubstitution(xmlProcessor, (Element) child));
				} else if ( "trim-wrapping".equals(childName)) {
					ar.add(new TrimWrappingSubstitution(xmlProcessor));
				
				
				} else if ("substring-after".equals(childName)) {
					ar.add(new SubstringAfterSubstitution(xmlProcessor, (Element) child));
				} else if ("substring-after-last".equals(childName)) {
					ar.add(new SubstringAfterLastSubstitution(xmlProcessor, (Element) child));
				} else if ("substring-before".equals(childName)) {
					ar.add(new SubstringBeforeSubstitution(xmlProcessor, (Element) child));
				} else if ("substring-before-last".equals(childName)) {
					ar.add(new SubstringBeforeLastSubstitution(xmlProcessor, (Element) child));
				} else if ("replace".equals(childName)) {
					ar.add(new ReplaceSubstitution(xmlProcessor, (Element) child));
				} else {
					// Any other element is treated as a property reference
					ar.add(new PropertySubstitution(xmlProcessor, (Element)child));
				
				}
			}
		}
		
		substitutions = new TextSubstitution[ar.size()];
		ar.toArray(substitutions);
	}


	
	/**
	 * Starts from an empty string, so a node with no children yields "".
	 */
	public String getText(SolutionsTelnet telnet, Properties additionalProperties) {
		return getText("", telnet, additionalProperties);
	}
	
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		
		// Order matters: a literal appends, while trim or substring steps rewrite everything
		// accumulated so far; for children "abc " then <trim/>, the running text goes "" to "abc "
		// to "abc".
		for (int i = 0; i < substitutions.length; i++) {
			text = substitutions[i].getText(text, telnet, additionalProperties);
		}
		
		return text;
	}

	
}
