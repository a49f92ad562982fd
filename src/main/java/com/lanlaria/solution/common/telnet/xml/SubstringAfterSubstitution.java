package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Substitutes the portion of the input text after a given substring,
 * or "" if that substring doesn't appear.
 * 
 * Expects the substring to be in the contents of the substitution node; can be a parameter or
 * other substitution reference.
 * 
 * <pre><code><substring-after case-sensitive="true|(false)" count="(1)"></code></pre>
 * 
 * The <code>count</code> attribute specifies which occurrence of the given substring
 * we want.
 * 
 */
public class SubstringAfterSubstitution extends SubstringSubstitution {

	/**
	 * count defaults to 1; the search starts at index 0 for the first occurrence.
	 */
	public SubstringAfterSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
		super(xmlProcessor,node);
	}

	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		
		// An empty substring matches at 0, so the loop below returns the whole text for any count.
		String substring = getSubstring(telnet, additionalProperties);
		String textToSearch = text;
		int start = 0;
		if (!isCaseSensitive()) {
			substring = substring.toUpperCase();
			textToSearch = text.toUpperCase();
		}
		
		// Each further occurrence is searched for after the previous one
		for (int i = 0; (start >= 0 ) && (i < getCount()); i++) {
			// Each next search starts just past the previous match, so occurrences do not overlap.
			// For "a-b-c" with "-" and count 2, the matches are 1 and then 3, and the result is
			// "c".
			start = textToSearch.indexOf(substring, i == 0 ? start : start + substring.length());
		}
		
		if (start >= 0) {
			start += substring.length();
			// Index taken on the upper-cased text is applied to the original, keeping the original
			// case in the result.
			return text.substring(start);
		}
		else {
			return "";
		}
	}

}
