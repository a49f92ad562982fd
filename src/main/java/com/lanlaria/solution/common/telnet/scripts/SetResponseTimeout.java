/*
 * Script step that, each time it runs, evaluates the element's text content for the session and
 * extra properties, parses it as a long and passes it to the Telnet session's setTimeout, then
 * hands the previous response on unchanged.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Represents a &lt;set-response-timeout/&gt; step.  Sample syntax:
 * <br>&lt;set-response-timeout&gt;20000&lt;/set-response-timeout&gt;
 */
public class SetResponseTimeout extends ActionStep {

	static final String ELEMENT_NAME = "set-response-timeout";
	
	private TextSubstitutionValue timeout;
	
	public SetResponseTimeout(ScriptElement parent, Action action, Element stepNode) throws XmlParseException {
		super(parent, action, stepNode);
		this.timeout = new TextSubstitutionNode(parent, stepNode);
	}
	
	@Override
	public boolean defaultOnValid() {
		return true;
	}

	@Override
	public boolean defaultOnInvalid() {
		return false;
	}

	@Override
	protected void validate(Script target) throws XmlParseException {
	}

	@Override
	protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse)
			throws SolutionsTelnetException {
		// The text is evaluated at run time, not at load, so a substituted value is read fresh on
		// every run. For example, text 20000 yields 20000.
		String timeoutVal = timeout.getText(telnet, additionalProperties);
		long timeoutMillis;
		try {
			// Long.parseLong does not trim, so surrounding spaces or an empty result fail here and
			// are reported as a SolutionsTelnetException naming the bad text.
			timeoutMillis = Long.parseLong(timeoutVal);
		}
		catch (NumberFormatException ex) {
			throw new SolutionsTelnetException("Invalid number for timeout on <" + ELEMENT_NAME + ">: " + timeoutVal, ex);
		}
		telnet.setTimeout(timeoutMillis);
		// Returning lastResponse unchanged leaves the previous response visible to the steps that
		// follow.
		return lastResponse;
	}

}
