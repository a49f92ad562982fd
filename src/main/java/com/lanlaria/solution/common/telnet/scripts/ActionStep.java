package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/** The base for commands in a telnet script. */
public abstract class ActionStep {
	/** The <script> element containing this step. */
	private ScriptElement scriptElement;
	/** The action containing this step. */
	private Action action;

	/** Whether to unconditionally send this message for a valid/invalid response, or <code>null</code>.*/
	private Boolean onValid, onInvalid;
	/** The names of all valid and invalid actions which may follow this step's action, built on first use. */
	private String[] allActionNames;

	/**
	 * シンプルなコンストラクタ
	 * 
	 * @param scriptElement このActionStep要素が所属するScriptElement
	 * @param action このActionStep要素が所属するAction
	 * @param element このActionStep要素に対応するdomElement
	 * @throws XmlParseException Xml解析時にエラー発生
	 */
	public ActionStep(ScriptElement scriptElement, Action action, Element element) throws XmlParseException {
		this.scriptElement = scriptElement;
		this.action = action;

		String attValue = element.getAttribute("on-valid");
		if (attValue != null && attValue.trim().length() > 0)
			this.onValid = new Boolean(XmlUtils.isTrue(attValue, false));
		attValue = element.getAttribute("on-invalid");
		if (attValue != null && attValue.trim().length() > 0)
			this.onInvalid = new Boolean(XmlUtils.isTrue(attValue, false));
	}

	public ScriptElement getScriptElement() {
		return scriptElement;
	}

	public Action getAction() {
		return action;
	}

	public String getActionName() {
		return action.getName();
	}

	protected String getActionLocation(Script script) {
		return "<action name=\"" + getActionName() + "\"> (in script " + script.getDescription() + ")";
	}

	/**
	 * Determine whether to run this step for a valid response.
	 * @return true if this step should run for a valid response.
	 */
	public boolean onValid() {
		if (onValid != null)
			return onValid.booleanValue();
		return defaultOnValid();
	}

	/**
	 * Determine whether to run this step for an invalid response.
	 * @return true if this step should run for an invalid response.
	 */
	public boolean onInvalid() {
		if (onInvalid != null)
			return onInvalid.booleanValue();
		return defaultOnInvalid();
	}

	/**
	 * Determine whether to run this step for a valid response, if not set in the script.
	 * @return true if this step should run for a valid response.
	 */
	public abstract boolean defaultOnValid();

	/**
	 * Determine whether to run this step for an invalid response, if not set in the script.
	 * @return true if this step should run for an invalid response.
	 */
	public abstract boolean defaultOnInvalid();

	/**
	 * Validate this step, when loading the script.
	 * @param script	the script being loaded.
	 */
	protected abstract void validate(Script script) throws XmlParseException;

	/**
	 * Perform this step.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @throws SolutionsTelnetException if a problem happens loading or running the script
	 * @throws NoWaitException if the step didn't require us to wait for a response.
	 */
	protected abstract String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse)
		throws SolutionsTelnetException, NoWaitException;

	/**
	 * Get the names of the valid actions of the containing action.
	 * @return the valid action names.
	 */
	protected String[] getValidActions() {
		return getAction().getValidActions();
	}

	/**
	 * Get the names of the invalid actions of the containing action.
	 * @return the invalid action names.
	 */
	protected String[] getInvalidActions() {
		return getAction().getInvalidActions();
	}

	/**
	 * Get the names of all valid and invalid actions which may follow this action.
	 * @return the names of the actions which respond to this action.
	 */
	protected String[] getAllActions() {
		// Built once and cached. The valid and invalid lists never change after the action is
		// parsed.
		if (allActionNames == null) {
			String[] validNames = getValidActions();
			String[] invalidNames = getInvalidActions();
			int validLen = validNames != null ? validNames.length : 0;
			int invalidLen = invalidNames != null ? invalidNames.length : 0;
			// Valid names come first, then invalid names. A missing list counts as empty.
			allActionNames = new String[validLen + invalidLen];
			if (validNames != null)
				System.arraycopy(validNames, 0, allActionNames, 0, validNames.length);
			if (invalidNames != null)
				System.arraycopy(invalidNames, 0, allActionNames, validLen, invalidNames.length);
		}
		return allActionNames;
	}

	/**
	 * Get a list of all responses that the script could respond with.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @throws SolutionsTelnetException if a problem happens loading or running the script
	 */
	protected String[] getResponseIdentifiers(SolutionsTelnet telnet, Properties additionalProperties) throws SolutionsTelnetException {
		/* get list of all responses that the script could respond with */
		List<String> responseIdentifiers = new ArrayList<String>();
		Script script = telnet.getScript();
		script.addResponseIdentifiers(getAllActions(), telnet, additionalProperties, responseIdentifiers);

		String[] responses = new String[responseIdentifiers.size()];
		responseIdentifiers.toArray(responses);
		getScriptElement().debug("Waiting for responses: " + responseIdentifiers, 5);
		return responses;
	}

	/**
	 * Wait for the next action that matches the response from the device
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @param responses	the responses to wait for to finish &lt;send&gt;,
	 * 	or an empty array if for an an unspecified response.
	 * @param response	the response already received, not yet matched to a response.
	 * @throws IllegalStateException if the response matched an invalid action
	 * @return the response actually received.
	 * @throws SolutionsTelnetException if a problem happens loading or running the script
	 */
	protected String nextAction(SolutionsTelnet telnet, Properties additionalProperties, String[] responses, String response)
		throws IllegalStateException, SolutionsTelnetException {
		List<Action> halfMatchingActions = new ArrayList<Action>();
		while (true) {
			halfMatchingActions.clear();

			// Each pass filters the newly read output again before it is matched.
			response = telnet.getScript().filterResponse(response, telnet, additionalProperties);

			/* check we're not in a FAIL state */
			Action nextAction = telnet.getScript().matchNextAction(getInvalidActions(), response, telnet, additionalProperties, halfMatchingActions);
			if (nextAction != null) {
				// run the <action> in the invalid response handler
				nextAction.run(response, telnet, additionalProperties, Boolean.TRUE);
				throw new IllegalStateException("<action name=\"" + nextAction.getName() + "\"> is used as invalid action from action \""
					+ getActionName() + "\" - an invalid action must have a <fail>Message</fail> element");
			}

			nextAction = telnet.getScript().matchNextAction(getValidActions(), response, telnet, additionalProperties, halfMatchingActions);
			// Only the matched text is returned here; running the matched action is left to the
			// caller.
			if (nextAction != null)
				return response;

			/* Continue reading the response */
			getScriptElement().debug("Unable to match response to action \"" + getActionName() + "\" in script " + telnet.getScript().getDescription(), 2);
			getScriptElement().debug(" - valid actions = \"" + expandNames(getValidActions()) + "\"", 2);
			getScriptElement().debug(" - invalid actions = \"" + expandNames(getInvalidActions()) + "\"", 2);
			getScriptElement().debug("Continuing read from device...", 2);

			try {
				// Reads more output until one of the given responses appears, then tries the match
				// again. Any read failure ends the loop.
				response = telnet.continueResponse(responses);
			}
			catch (Exception ex) {
				// Lists the actions that partly matched to help explain why the output did not
				// complete.
				telnet.getScript().debugHalfMatchedActions(halfMatchingActions);
				throw new SolutionsTelnetException("Incomplete response to command \"" + telnet.getRequest() + "\": " + response, ex);
			}
		}
	}

	/** Expand a set of names to a single string.
	 * @param names	the names to expand
	 * @return a single string with the contents of the names separated by spaces.
	 */
	public static String expandNames(String names[]) {
		StringBuffer buf = new StringBuffer();
		// A null array counts as empty, as the callers here may pass null valid or invalid lists.
		for (int i = 0; names != null && i < names.length; i++) {
			if (i > 0)
				buf.append(' ');
			buf.append(names[i]);
		}
		return buf.toString();
	}

	/** A fake exception, created when any step didn't require us to wait for a response. */
	static class NoWaitException extends Exception {
	}
}
