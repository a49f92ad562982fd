/*
 * Defines a <script> step in an action that runs another script and then carries on with the
 * calling one. At load time, validate checks that the name attribute can be resolved. At run time,
 * performStep fetches the target script from the script set and runs it with the last response. It
 * then restores the caller as the telnet's script and may wait for the device output to match one
 * of the enclosing action's valid actions.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A <script> step within an <action>, which runs another script.
 */
public class ActionScriptStep extends ActionStep {
	private String scriptName;

	public ActionScriptStep(ScriptElement scriptElement, Action action, Element element)
			throws XmlParseException {
		super(scriptElement, action, element);

		scriptName = element.getAttribute("name");
		if (scriptName == null || scriptName.trim().length() == 0)
			throw new XmlParseException("Missing \"name\" attribute on <" + element.getNodeName() + ">", element);
	}

	/**
	 * By default this step runs only when the action was chosen as a valid response; an on-valid
	 * or on-invalid attribute overrides these defaults.
	 */
	@Override
	public boolean defaultOnValid() {
		return true;
	}

	@Override
	public boolean defaultOnInvalid() {
		return false;
	}

	// この<script>要素 が正しい設定の値を持っているか検証
	@Override
	protected void validate(Script script) throws XmlParseException {
		// For a dotted name only the prefix is checked: "next-resource.login" passes with prefix
		// "next-resource", but "other.login" is rejected.
		int dotIndex = scriptName.indexOf('.');
		if (dotIndex < 0) {
			// <script name="XXX"> - the script must be found from this script
			try {
				script.getScript(scriptName);
			}
			catch (SolutionsTelnetException ex) {
				throw new XmlParseException("Unable to locate script \"" + scriptName + "\" from " + getActionLocation(script));
			}
		}
		else {
			// <script name="XXX.Y"> - script in next-resource or current-resource
			String resourceName = scriptName.substring(0, dotIndex);
			if (!"current-resource".equalsIgnoreCase(resourceName)
			 && !"next-resource".equalsIgnoreCase(resourceName)) {
				throw new XmlParseException("Script name \"" + scriptName + "\" not recognised: script name should be \"script-name\" or \"(next-resource/current-resource).script-name\"" + "\n - error in " + getActionLocation(script));
			}
		}
	}

	@Override
	protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse) throws SolutionsTelnetException {
		/* save old script */
		Script currentScript = telnet.getScript();

		/* run the next script */
		getScriptElement().debug("Invoking script \"" + scriptName + "\" from " + getActionLocation(telnet.getScript()), 5);
		Script nextScript;
		try {
			nextScript = getScriptElement().getScriptSet().getScript(scriptName, telnet, additionalProperties);
		}
		catch (ScriptSet.IllegalScriptNameException ex) {
			ex.printStackTrace();
			throw new IllegalStateException(ex.toString());
		}

		// The nested script may change the telnet's current script, so the caller is put back
		// before getResponseIdentifiers and nextAction read it through telnet.getScript().
		String response = nextScript.runScript(lastResponse, telnet, additionalProperties);
		/* continue the old script */
		telnet.setScript(currentScript);

		String actionNames[] = getAction().getValidActions();
		if (actionNames != null && actionNames.length > 0) {
			// <script>呼び出し後さらに、次のアクションが必要とされる場合
			/* get list of all responses that the script could respond with */
			String responses[] = getResponseIdentifiers(telnet, additionalProperties);
			// Matching starts from telnet.getResponse(), not the nested script's return value, and
			// reads more from the device until a valid action matches.
			response = nextAction(telnet, additionalProperties, responses, telnet.getResponse());
		}
		return response;
	}
}
