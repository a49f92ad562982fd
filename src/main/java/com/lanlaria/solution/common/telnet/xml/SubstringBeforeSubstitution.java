package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Substitutes the portion of the text up to a given substring,
 * or "" if that substring doesn't appear.
 * 
 * Expects the substring in the contents of the substitution node
 * (can be a parameter or other substitution reference).
 * 
 * <pre><code><substring-before case-sensitive="true|(false)" count="(1)"></code></pre>
 * 
 * The <code>count</code> attribute has the same function as it has for
 * <code>substring-after</code>.
 * 
 */
public class SubstringBeforeSubstitution extends SubstringSubstitution {

	/**
	 * Uses the same occurrence rule as substring-after, but keeps the text in front of the match.
	 */
	public SubstringBeforeSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
		super(xmlProcessor,node);
	}

	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		
		String substring = getSubstring(telnet, additionalProperties);
		String textToSearch = text;
		// end starts at 0 so the first search begins at the start of the text.
		int end = 0;
		if (!isCaseSensitive()) {
			substring = substring.toUpperCase();
			textToSearch = text.toUpperCase();
		}
		
		// Each further occurrence is searched for after the previous one
		for (int i = 0; (end >= 0 ) && (i < getCount()); i++) {
			// For "a-b-c" with "-" and count 2, the matches are 1 and then 3, and the result is
			// "a-b".
			end = textToSearch.indexOf(substring, i == 0 ? end : end + substring.length());
		}
		
		if (end >= 0) {
			// When count is 0 or less the loop never runs, so end stays 0 and the result is "".
			return text.substring(0,end);
		}
		else {
			return "";
		}
	}

}
