package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Substitutes the portion of the text up to the last occurrence of
 * a given substring, or "" if that substring doesn't appear.
 * 
 * Expects the substring to be in the contents of the substitution node; can be a parameter or
 * other substitution reference.
 * 
 * <pre><code><substring-before-last case-sensitive="true|(false)"></code></pre>
 * 
 * 
 */
public class SubstringBeforeLastSubstitution extends SubstringSubstitution {

	/**
	 * The count attribute is parsed by the superclass but has no effect here.
	 */
	public SubstringBeforeLastSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
		super(xmlProcessor,node);
	}

	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		
		String substring = getSubstring(telnet, additionalProperties);
		
		int end;
		if (isCaseSensitive()) {
			// With no match the result is "" rather than the whole text.
			end = text.lastIndexOf(substring);
		}
		else {
			end = text.toUpperCase().lastIndexOf(substring.toUpperCase());
		}
		
		if (end >= 0) {
			// Excludes the match itself, e.g. "a/b/c" with "/" gives "a/b".
			return text.substring(0,end);
		}
		else {
			return "";
		}
	}

}
