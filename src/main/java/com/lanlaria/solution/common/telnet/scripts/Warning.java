/*
 * Holds the text of a warning element and evaluates it at run time for the given session and
 * properties. Non-blank results are upper-cased and added to the caller's list, while null or
 * whitespace-only results add nothing.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Represents a &lt;warning&gt; element.
 */
public class Warning {

	private ScriptElement scriptElement;
	
	private Action action;
	
	private TextSubstitutionValue text;
	
	public Warning(ScriptElement scriptElement, Action action, Element element) throws XmlParseException {
		this.scriptElement = scriptElement;
		this.action = action;
		this.text = new TextSubstitutionNode(scriptElement, element);
	}

	public void addWarnings(SolutionsTelnet telnet, Properties additionalProperties, List<String> warningStrings) {
		String warning = text.getText(telnet, additionalProperties);
		if (warning != null && warning.trim().length() > 0) {
			// Upper-casing happens here, so "disk low" is stored as "DISK LOW". The caller's list
			// is changed in place.
			warningStrings.add(warning.toUpperCase());
		}
	}
}
