package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.Properties;

/**
 * One of the possible pieces of a <code>text-node</code>'s or other ID's value:
 * Just a string literal.
 * 
 */
public class TextLiteral implements TextSubstitution, TextSubstitutionValue {

	private String literal;

	/**
	 * The processor is accepted for constructor uniformity but is not stored.
	 */
	public TextLiteral(XmlProcessorInterface xmlProcessor, String literal) {
		this.literal = literal;
	}

	public String getText(SolutionsTelnet telnet, Properties additionalProperties) {
		return literal;
	}

	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		// A null literal appends nothing rather than "null".
		return text + ( literal != null ? literal : "");
	}

}
