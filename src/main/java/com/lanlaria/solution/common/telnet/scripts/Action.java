package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An action to perform in a telnet script.
 * 
 * An action has a name, a test which selects whether this action
 * should be performed, a list of sends and expects.
 * 
 * An action should return all of the output from the device before
 * it performed one of:
 * <UL><LI>A "next action" from an &lt;expect&gt; element
 * <LI>An exception in the script (script error or unexpected response)
 * <LI>Return to "use" of the script.</UL>
 * 
 * @see Action#run
 */
public class Action {
	/** The name of the action. */
	private String actionName;

	/** The name of the test to be performed on the response. */
	private String actionTestNames;

	/** Substitutions used to select perform this action. */
	private TextSubstitutionValue[] identifierSubstitutions;

	/** The steps performed by this action. */
	private List<ActionStep> steps = new ArrayList<ActionStep>();

	/** A list of warnings to expect during this action. */
	private List<Warning> warnings = new ArrayList<Warning>();

	/** The names of actions which are valid responses to this action. */
	private String[] validActions;

	/** The names of actions which are invalid responses to this action. */
	private String[] invalidActions;
	
	// true if this action has a <fail> step that runs on an invalid response
	private boolean haveFail = false;
	
	/**
	 * Set by a <return> element; when present, run() returns its substituted text instead of the
	 * device output. A later <return> replaces an earlier one.
	 */
	private TextSubstitutionValue returnVal;

	/**
	 * Create a new action from the XML definition.
	 * @param element	the structure of this element, from the XML script.
	 */
	public Action(ScriptElement parent, Element element) throws XmlParseException {
		actionName = element.getAttribute("name");
		if (actionName == null || actionName.trim().length() == 0)
			throw new XmlParseException("Missing \"name\" attribute on <" + element.getNodeName() + ">", element);

		/*test*/
		actionTestNames = element.getAttribute("test");

		NodeList nl = element.getChildNodes();
		Node child = null;
		for (int i = 0; i < nl.getLength(); i++) {
			child = nl.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue; // carriage returns etc.
			if ("identifiers".equals(child.getNodeName())) {
				NodeList stringNodes = child.getChildNodes();
				Node stringNode = null;
				List<TextSubstitutionNode> strings = new ArrayList<TextSubstitutionNode>(stringNodes.getLength());
				for (int s = 0; s < stringNodes.getLength(); s++) {
					stringNode = stringNodes.item(s);
					if (stringNode.getNodeType() != Node.ELEMENT_NODE)
						continue; // carriage returns etc.
					if (!"string".equals(stringNode.getNodeName()))
						throw new XmlParseException("Expecting <string> under <" + child.getNodeName() + ">, found <" + stringNode.getNodeName() + ">", (Element)stringNode);
					strings.add(new TextSubstitutionNode(parent, (Element)stringNode));
				}
				// A later <identifiers> element replaces the identifiers from an earlier one.
				identifierSubstitutions = new TextSubstitutionNode[strings.size()];
				strings.toArray(identifierSubstitutions);
			}
			else if ("warning".equals(child.getNodeName())) {
				warnings.add(new Warning(parent, this, (Element)child));
			}
			else if ("send".equals(child.getNodeName())) {
				steps.add(new Send(parent, this, (Element)child));
			}
			else if ("pause".equals(child.getNodeName())) {
				steps.add(new Pause(parent, this, (Element)child));
			}
			else if ("set-property".equals(child.getNodeName())) {
				steps.add(new SetProperty(parent, this, (Element)child));
			}
			else if ("set-parameter".equals(child.getNodeName())) {
				steps.add(new SetParameter(parent, this, (Element)child));
			}
			else if ("log".equals(child.getNodeName())) {
				steps.add(new Log(parent, this, (Element)child));
			}
			else if ("set-response-timeout".equals(child.getNodeName())) {
				steps.add(new SetResponseTimeout(parent, this, (Element)child));
			}
			else if ("script".equals(child.getNodeName())) {
				steps.add(new ActionScriptStep(parent, this, (Element)child));
			}
			else if ("fail".equals(child.getNodeName())) {
				Fail fail = new Fail(parent, this, (Element)child);
				steps.add(fail);
				// Only a <fail> that runs for invalid responses lets this action serve as an
				// invalid action; see validateAsFailureFrom.
				if (fail.onInvalid())
					haveFail = true;
			}
			else if ("expect".equals(child.getNodeName())) {
				// Only one <expect> is allowed, so the valid and invalid lists come from a single
				// element.
				if (validActions != null || invalidActions != null)
					throw new XmlParseException("Multiple <expect> elements not valid under <" + element.getNodeName() + " name=\"" + getName() + "\">", (Element)child);
				validActions = StringUtils.split(((Element)child).getAttribute("valid"), " ");
				invalidActions = StringUtils.split(((Element)child).getAttribute("invalid"), " ");
			}
			else if ("return".equals(child.getNodeName())) {
				// A second <return> silently replaces the first.
				returnVal = new TextSubstitutionNode(parent, (Element)child);
			}
			else
				throw new XmlParseException("Expecting <identifiers>, <send> or <expect> under <" + element.getNodeName() + " name=\"" + getName() + "\">, found <" + child.getNodeName() + ">", (Element)child);
		}
	}

	/**
	 * action定義が正しいかどうかチェックする。NG時はXmlParseExceptionをスローする
	 * 
	 * @param script チェック対象のスクリプト定義
	 * @throws XmlParseException NG時にスローされる
	 */
	void validate(Script script) throws XmlParseException {
		/* validate test for action exists */
		String testNames = getTestNames(script);
		// A blank result is an error only when needsTest() is true. Subclasses that return false
		// may have no test at all.
		if (testNames == null || testNames.trim().length() == 0) {
			if (needsTest()) {
				throw new XmlParseException(
					"No test defined for action \"" + getName() + "\" in script " + script.getDescription() + " - either define an <action test=\"name\"> or a <default-test name=\"name\"/>");
			}
		}
		else {
			/* check each test specified exists */
			String tests[] = StringUtils.split(testNames, " ");
			// The test attribute can hold several test names separated by spaces, and each one
			// must be defined in the script.
			for (int t = 0; t < tests.length; t++)
				if (script.getTest(tests[t]) == null)
					throw new XmlParseException("Test \"" + tests[t] + "\" in action \"" + getName() + "\" not defined in script " + script.getDescription() + ".");
		}

		/* check each step in the action is valid */
		for (int i = 0; i < steps.size(); i++) {
			ActionStep step = steps.get(i);
			step.validate(script);
		}
	}

	/** 
	 * このactionが無効なアクションとして使用できるかどうかチェックする。
	 * 無効なアクションは<fail>要素を持つ必要がある。
	 * 
	 * @param script スクリプト定義
	 * @param fromAction このアクションの呼び出し元アクション名
	 * @throws XmlParseException <fail>要素がない場合にスローされる
	 */
	void validateAsFailureFrom(Script script, String fromAction) throws XmlParseException {
		if (!haveFail) {
			throw new XmlParseException("<action name=\"" + getName() + "\"> is used as invalid action from action \"" + fromAction + "\" in script " + script.getDescription() + " - an invalid action must have a <fail>Message</fail> element");
		}
	}

	/**
	 * Get the name of this action.
	 * @return the name of this action.
	 */
	public String getName() {
		return actionName;
	}

	/**
	 * Get the name of the test to be performed on the response.
	 * @param script	the script, which may declare a default test.
	 * @return the name of an defined in this script, to be run on the response
	 *	to the commands in this section.
	 */
	public String getTestNames(Script script) {
		// The action's own test attribute takes priority over the script's default test.
		if (actionTestNames != null && actionTestNames.trim().length() > 0)
			return actionTestNames;

		if (needsTest())
			return script.getDefaultTestName();

		return null;
	}

	/**
	 * Determine whether this action needs a test.
	 * @return true if this action needs a test to be actually performed.
	 */
	protected boolean needsTest() {
		return true;
	}

	/**
	 * Get the names of valid actions that follow this one.
	 * @return array of valid action names that may be found after
	 *  this action performs.
	 */
	public String[] getValidActions() {
		return validActions;
	}

	/**
	 * Get the names of invalid actions that respond to this one.
	 * @return array of invalid action names that may be found after
	 *  this action performs.
	 */
	public String[] getInvalidActions() {
		return invalidActions;
	}

	/**
	 * Get identifiers(s) for this action.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @return an array of names which identifying this action.
	 *	An array of length zero if this action have no way of being identified.
	 */
	public String[] getIdentifiers(SolutionsTelnet telnet, Properties additionalProperties) {
		/* perform any substitutions */
		if (identifierSubstitutions == null)
			return new String[0];
		// Substitutions are evaluated again on each call, so the result depends on the current
		// properties.
		String[] result = new String[identifierSubstitutions.length];
		for (int i = 0; i < identifierSubstitutions.length; i++)
			result[i] = identifierSubstitutions[i].getText(telnet, additionalProperties);
		return result;
	}

	/**
	 * Get the number of identifier(s) for this action.
	 * @return the number of identifier(s) in the action.
	 */
	public int getIdentifierCount() {
		if (identifierSubstitutions == null)
			return 0;
		return identifierSubstitutions.length;
	}

	/**
	 * Get the terminator to append to the text sent as part of this action.
	 * @param script	the script, which may override the terminator
	 * @return the terminator
	 */
	public TextSubstitutionValue getDefaultTerminator(Script script) {
		return script.getDefaultTerminator();
	}

	/**
	 * Get the debug level to use for this action.
	 * @return the debug level to use in this action.
	 *  return the globalLevel is you don't want to change it.
	 */
	public int getOverrideDebugLevel(int globalLevel) {
		return globalLevel;
	}

	/** 
	 * Determine whether the test specified succeeds.
	 * @param response	the response from the last <send>, and ready,
	 * 	to be sent to the test.
	 * @param script	the script to check for overall defaults.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @param halfMatchingActions	a List of actions which partially matched the response.  If <code>null</code>, no partial matches are reported.
	 * @return true if the test(s) defined in this action succeed.
	 * @throws IllegalStateException if this action needs a test and none is defined
	 */
	boolean passesTest(String response, Script script, SolutionsTelnet telnet, Properties additionalProperties, List<Action> halfMatchingActions) {
		/* get the test name */
		String testNames = getTestNames(script);
		String[] tests = StringUtils.split(testNames, " ");
		// A blank test attribute with needsTest() false leaves nothing to run, and the action then
		// matches any response.
		if (tests == null || tests.length == 0) {
			if (!needsTest()) {
				/* test not required, so pass this action */
				return true;
			}
			 throw new IllegalStateException("Missing test on action \"" + getName() + "\" in script " + script.getDescription() + " - should have been validated during parse");
		}

		/* exclude any warning lines from the response, to look for success */
		String responseAfterWarnings = dropWarnings(response, telnet, additionalProperties);

		/* validate data against test - create parameters for all the relevant fields as we do it */
		String[] identifiers = getIdentifiers(telnet, additionalProperties);
		// Without identifiers the loop still runs the tests once, using this placeholder as the
		// response-identifier property.
		if (identifiers.length == 0)
			 identifiers = new String[] { "<no-identifier-specified>" };
		for (int i = 0; i < identifiers.length; i++) {
			String identifier = identifiers[i];
			/* skip empty identifiers */
			if (identifier.length() > 0) {
				/* pass data to test */
				additionalProperties.put("response-identifier", identifier);
				additionalProperties.put("response-after-warnings", responseAfterWarnings);
				boolean testResult = true;
				// Every listed test must pass for the same identifier. Testing stops at the first
				// failure, and the next identifier is tried.
				for (int t = 0; testResult && t < tests.length; t++) {
					testResult = script.performTest(tests[t], responseAfterWarnings, telnet, additionalProperties);
					if (!testResult) {
						script.debug("Action \"" + getName() + "\" not selected - test \"" + tests[t] + "\" fails for identifier \"" + identifier + "\"", 7);
					}
				}
				if (testResult) {
					script.debug("Action \"" + getName() + "\" selected - test(s) \"" + testNames + "\" pass for identifier \"" + identifier + "\"", 5);
					return true;
				}
			}
		}
		// Reported only after every identifier failed, so a partial match is listed only for
		// actions that were not selected.
		if (halfMatchingActions != null && telnet.responseContains(response, identifiers))
			halfMatchingActions.add(this);
		return false;
	}

	/** 
	 * Strip any warnings out of the response before performing the test.
	 * @param response	the message from the device.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @return the test with any warnings defined for this message stripped away.
	 */
	public String dropWarnings(String response, SolutionsTelnet telnet, Properties additionalProperties) {
		/* perform any substitutions on the warnings */
		String warningStrings[] = getWarnings(telnet, additionalProperties);

		if (warningStrings.length == 0)
			return response;

		int lastLineEnd = -1;
		// Walks the response one line at a time. When a line is removed, lastLineEnd stays where
		// it is, so the next pass reads the text that now follows the same line start.
		while (true) {
			// get this line of the message
			int lineEnd = response.indexOf('\n', lastLineEnd + 1);
			String line;
			if (lineEnd >= 0)
				line = response.substring(lastLineEnd + 1, lineEnd);
			else
				line = response.substring(lastLineEnd + 1);

			// strip out warning strings
			boolean warningFound = false;
			String lineUpper = line.toUpperCase();
			for (int i = 0; !warningFound && i < warningStrings.length; i++) {
				// Only the line is upper-cased, so a warning string matches only if its letters
				// are upper case too.
				if (lineUpper.indexOf(warningStrings[i]) >= 0) {
					// this line is a warning - strip it out
					telnet.getScript().debug("Ignoring warning: " + line, 3);
					// lastLineEnd is the index of the newline before this line, so that newline is
					// kept while the newline ending this line (index lineEnd) starts the following
					// text. Removing "a\nWARN x\nb" at the middle line gives "a\nb".
					String preceding = lastLineEnd < 0 ? "" : response.substring(0, lastLineEnd);
					String following = lineEnd < 0 ? "" : response.substring(lineEnd);
					response = preceding + following;

					warningFound = true;
				}
			}

			// if not warning, continue
			if (!warningFound)
				lastLineEnd = lineEnd;

			// if finished, return
			if (lineEnd < 0)
				return response;
		}
	}

	/**
	 * Get the warnings for this action.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @return an array of strings which are used to identify lines
	 * 	that you want to ignore in the next response.
	 * 	An array of length zero if there are no warnings for this action.
	 */
	public String[] getWarnings(SolutionsTelnet telnet, Properties additionalProperties) {
		/* perform any substitutions */
		List<String> warningStrings = new ArrayList<String>(warnings.size());
		for (int i = 0; i < warnings.size(); i++) {
			Warning warning = warnings.get(i);
			warning.addWarnings(telnet, additionalProperties, warningStrings);
		}

		String[] result = new String[warningStrings.size()];
		warningStrings.toArray(result);
		return result;
	}

	/**
	 * Perform the commands in this action.
	 * @param response	the output from the device *before* we sent the command.
	 * @param telnet	the telnet we're running under.
	 * @param additionalProperties	parameters set by an incoming network message or in a <set-parameter>
	 * @param inError	true if this action was selected as an invalid response,<br>
	 *	false if it was selected as a valid response.
	 *  <br>null to run every step regardless of on-valid/on-invalid.
	 * @return the new response from the telnet.<br>
	 *  This is different from <code>response</code> if we had to issue a further <send>.
	 * @throws SolutionsTelnetException if there was an error submitting the necessary changes
	 */
	public String run(String response, SolutionsTelnet telnet, Properties additionalProperties, Boolean inError) throws SolutionsTelnetException {
		String lastResponse = response;
		boolean noWait = false;
		// Cleared before the steps run so that a next action or script set by a step in an earlier
		// action is not picked up by mistake.
		telnet.setNextAction(null);
		telnet.setNextScript(null);

		/* send each command defined */
		for (int i = 0; i < steps.size(); i++) {
			ActionStep step = steps.get(i);
			/* does this step apply to a valid or invalid response? */
			if (inError == null || (inError.booleanValue() ? step.onInvalid() : step.onValid())) {
				try {
					lastResponse = step.performStep(telnet, additionalProperties, lastResponse);
				}
				catch (ActionStep.NoWaitException ex) {
					/* pretend to the user they got an empty response */
					lastResponse = "";
					noWait = true;
				}
			}
		}

		// A step sets the next action. If none did, the script ends here, and this only logs why.
		if (telnet.getNextAction() == null) {
			// no more do actions
			if (noWait) {
				telnet.getScript().debug("End of script " + telnet.getScript().getDescription() + " - action \"" + getName() + "\" has <send nowait=\"true\">", 3);
			}
			else {
				telnet.getScript().debug("End of script " + telnet.getScript().getDescription() + " - action \"" + getName() + "\" has no <send> entries", getOverrideDebugLevel(3));
			}
		}
		if (returnVal != null) {
			String returnedResponse = returnVal.getText(telnet, additionalProperties);
			telnet.getScript().debug("Overriding return value from action \"" + getName() + "\" - \"" + returnedResponse + "\"", 5);
			return returnedResponse;
		}
		return lastResponse;
	}
}
