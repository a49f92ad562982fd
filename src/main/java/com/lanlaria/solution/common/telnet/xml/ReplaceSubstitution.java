/*
 * Rewrites the text built so far rather than appending to it. Each call evaluates the element's
 * content as the replacement and passes the regex, replacement, input text, limit and
 * case-sensitivity to Regex.replace.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.Regex;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * This class is for text substitutions that involve regex replacement.  Sample: <br>
 * &lt;replace regex="[year]" case-sensitive="false" limit="1"&gt;10&lt;/replace&gt;
 */
public class ReplaceSubstitution implements TextSubstitution {

	private XmlProcessorInterface xmlProcessor;

	private String regex;

	private TextSubstitutionValue replacement;
	
	private int limit = -1;
	
	private boolean caseSensitive = true;
	
	public ReplaceSubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		this.xmlProcessor = xmlProcessor;
		this.regex = element.getAttribute("regex");
		if (regex == null || regex.trim().length() == 0) {
			throw new XmlParseException("Missing \"regex\" attribute on <" + element.getNodeName() + ">", element);
		}
		// limit stays -1 when the attribute is absent or blank, and a non-integer value is
		// rejected at load.
		String attValue = element.getAttribute("limit");
		if (attValue != null && attValue.trim().length() > 0) {
			try {
				this.limit = Integer.parseInt(attValue);
			}
			catch (NumberFormatException ex) {
				throw new XmlParseException("Invalid number for limit attribute: <" + element.getNodeName() + " limit=\"" + attValue + "\">", element);
			}
		}
		this.caseSensitive = XmlUtils.getBooleanAttribute(element, "case-sensitive", caseSensitive);
		this.replacement = new TextSubstitutionNode(xmlProcessor, element);
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		// Unlike the appending substitutions, this one transforms the incoming text itself, so
		// only text already passed in can be matched.
		return Regex.replace(regex, replacement.getText(telnet, additionalProperties), text,
				limit, caseSensitive);
	}

}
