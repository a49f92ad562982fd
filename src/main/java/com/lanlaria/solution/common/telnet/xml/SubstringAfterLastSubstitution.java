package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Substitutes the portion of the input text after the last occurrence
 * of a given substring, or "" if that substring doesn't appear.
 * 
 * Expects the substring to be in the contents of the substitution node;
 * can be a parameter or other substitution reference.
 * 
 * <pre><code><substring-after-last case-sensitive="true|(false)"></code></pre>
 * 
 */
public class SubstringAfterLastSubstitution extends SubstringSubstitution {

	/**
	 * Parsing, including the case-sensitive flag and body, is done by SubstringSubstitution; count
	 * is read there but ignored here.
	 */
	public SubstringAfterLastSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
		super(xmlProcessor,node);
	}

	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		
		// The substring is recomputed on every call because it may depend on parameters or
		// responses.
		String substring = getSubstring(telnet, additionalProperties);
		
		// If the substring doesn't appear, the result is "".
		int start;
		if (isCaseSensitive()) {
			start = text.lastIndexOf(substring);
		}
		else {
			// Upper-casing both sides assumes the upper-cased text keeps its length, since the
			// index is applied to the original text.
			start = text.toUpperCase().lastIndexOf(substring.toUpperCase());
		}
		
		if (start >= 0) {
			// Moves past the match, e.g. text "a/b/c" with "/" gives start 3 and result "c".
			start += substring.length();
			return text.substring(start);
		}
		else {
			return "";
		}
	}

}
