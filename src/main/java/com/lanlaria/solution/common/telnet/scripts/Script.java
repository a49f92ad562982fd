package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A script, comprising test definitions, action definitions and
 * filter definitions for a particular connection-type/chassis-type
 * combination. Definitions not found here are looked up in the
 * device scripts this script belongs to. */
public class Script extends ScriptElement {

    /** Constant array value returned (rather than <tt>null</tt>) when no actions exist */
    static final Action[] NO_ACTIONS = new Action[0];

    private ScriptSet scriptSet;
    private DeviceScripts deviceScripts;
    private String name;
    private String defaultTestName;
    private TextSubstitutionValue defaultTerminator;

    public Script(ScriptSet scriptSet, DeviceScripts deviceScripts, Element element) throws XmlParseException {
        // The device scripts are both the lookup parent for tests, actions and filters and the
        // source of connection-level defaults.
        super(deviceScripts);
        this.scriptSet = scriptSet;
        this.deviceScripts = deviceScripts;
        this.name = extractName(element);
        // Parsing runs after the name is set so parse errors can quote the script's name.
        parse(element);
    }

    /**
     * Only element children are examined; text and comments between elements are ignored. A later
     * <default-test> or <default-terminator> replaces an earlier one, and a repeated action or
     * filter name replaces the earlier definition in place.
     */
    void parse(Element element) throws XmlParseException {
        NodeList nl = element.getChildNodes();
        Node child = null;

        for (int i = 0; i < nl.getLength(); i++) {
            child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("default-test".equals(child.getNodeName())) {
                    defaultTestName = ((Element)child).getAttribute("name");
                }
                else if ("default-terminator".equals(child.getNodeName())) {
                    defaultTerminator = new TextSubstitutionNode(this, (Element)child);
                }
                else if (!parseNode(child)) {
                    throw new XmlParseException(
                            "Expecting <action>, <default-test> or <default-terminator>"
                            + " under <" + element.getNodeName() + " name=\"" + name + "\">"
                            + ", found <" + child.getNodeName() + ">",
                            (Element)child);
                }
            }
        }
    }

    /**
     * Validates the script when loading is complete
     */
    public void validate() throws XmlParseException {
        // Validation is meant for after loading, once every script in the set exists, so
        // cross-script references can resolve.
        Action[] actions = getActions();
        for (int a=0; a<actions.length; a++) {
            actions[a].validate(this);
        }
        // This call fixes the filter list; any later <filter> parsed into this script throws
        // IllegalStateException.
        Filter[] filters = getFilters();
        for (int f=0; f<filters.length; f++) {
            filters[f].validate(this);
        }
    }

    public String getName() {
        return this.name;
    }

    @Override
    public ScriptSet getScriptSet() {
        return this.scriptSet;
    }

    /**
     * Returns the script from this script set for the given chassis-type/connection-type combination,
     * @param scriptName the script's name
     */
    public Script getScript(String scriptName) throws SolutionsTelnetException {
        return deviceScripts.getScript(scriptName);
    }

    /**
     * Script's location
     * @return (chassis-type "This Chassis", connection-type "This Connection-Type")
     */
    public String getLocation() {
        return "(chassis-type \"" + deviceScripts.getChassisType()
                + "\", connection-type \"" + deviceScripts.getConnectionType()
                + "\")";
    }

    /**
     * Script's location and name
     * @return "This Script" (chassis-type "This Chassis", connection-type "This Connection-Type")
     */
    public String getDescription() {
        return "\"" + getName() + "\" " + getLocation();
    }

    /**
     * Returns the default test to use
     */
    public String getDefaultTestName() {
        // A blank or whitespace-only name counts as unset and falls back to the device scripts'
        // default.
        if (defaultTestName != null && defaultTestName.trim().length() > 0) {
            // the default is overridden in this script
            return defaultTestName;
        }
        // returning connection-type specific default
        return deviceScripts.getDefaultTestName();
    }

    /**
     * Returns the default terminator to use
     */
    public TextSubstitutionValue getDefaultTerminator() {
        if (defaultTerminator != null) {
            return defaultTerminator;
        }
        // returning connection-type level default
        return deviceScripts.getDefaultTerminator();
    }

    /** Filters may appear in a script */
    @Override
    protected boolean supportsFilters() {
        return true;
    }

    static class IncompleteResponseException extends Exception {
        IncompleteResponseException(String message) {
            super(message);
        }
    }

    /**
     * Returns the first local action, in declaration order, whose test passes. Actions whose
     * identifiers matched but whose test failed are collected in halfMatchingActions for
     * diagnostics. Throws when none passes so the caller can read more input and retry.
     */
    Action findInitialAction(String response,
                             SolutionsTelnet telnet,
                             Properties additionalProperties,
                             List<Action> halfMatchingActions)
            throws IncompleteResponseException
    {
        // Set before testing so tests and substitutions resolve against this script.
        telnet.setScript(this);
        Action[] actions = getActions();
        for (int i=0; i<actions.length; i++) {
            Action action = actions[i];
            if (action.passesTest(response, this, telnet, additionalProperties,
                                  halfMatchingActions))
            {
                telnet.setNextAction(action);
                return action;
            }
        }
        throw new IncompleteResponseException("Response not recognised/complete: " + response);
    }

    /**
     * Goes through actionNames in order, identifying the first action which passes its test
     * @param actionNames is a collection of action names in the notation
     *            <tt>next-resource.script-name.action-name</tt>
     * @return the action to perform, otherwise returning null
     */
    Action matchNextAction(String[] actionNames,
                           String response,
                           SolutionsTelnet telnet,
                           Properties additionalProperties,
                           List<Action> halfMatchingActions)
            throws SolutionsTelnetException
    {
        // Cleared first so a null return leaves no stale next action or script from an earlier
        // match.
        telnet.setNextAction(null);
        telnet.setNextScript(null);

        // Names are tried in the given order and the first passing action wins, so list order sets
        // priority.
        for (int n=0; actionNames != null && n<actionNames.length; n++) {
            Action[] actions = getActions(actionNames[n], telnet, additionalProperties);
            for (int a=0; a<actions.length; a++) {
                Action action = actions[a];
                Script script;
                // A dotted name refers to another script; the test is run in that script's scope
                // rather than this one.
                if (actionNames[n].indexOf('.') >= 0) {
                    try {
                        script = getScriptSet().scriptForAction(actionNames[n], telnet, additionalProperties);
                    }
                    catch (ScriptSet.IllegalScriptNameException ex) {
                        // The name already resolved through getActions, so failure here is treated
                        // as an internal inconsistency.
                        ex.printStackTrace();
                        throw new IllegalStateException(""+ex);
                    }
                }
                else {
                    script = this;
                }
                if (action.passesTest(response, script, telnet, additionalProperties, halfMatchingActions)) {
                    if (actionNames[n].indexOf('.') >= 0) {
                        // An action in another script; set the next script
                        telnet.setNextScript(script);
                        // if the action name starts with next-resource, switch to the pending next resource
                        if (actionNames[n].toLowerCase().startsWith("next-resource")) {
                            telnet.setResource(telnet.getNextResource());
                            telnet.setNextResource(null);
                        }
                    }
                    telnet.setNextAction(action);
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Run all applicable actions starting with the response provided.
     *
     * @param response the response the triggered this script
     * @param telnet representation of telnet connection to device
     */
    public String runScript(String response, SolutionsTelnet telnet,
                            Properties additionalProperties)
            throws SolutionsTelnetException
    {
        telnet.setNextScript(null);
        telnet.setScript(this);
        // A script with no actions returns the response untouched, so callers can chain through
        // it.
        if (getActions().length == 0) {
            debug("<script name=\"" + getName() + "\"> " + getLocation()
                        + " has no actions - script will be omitted", 5);
            return response;
        }
        // A next action set by the caller skips initial recognition; otherwise the response must
        // be matched first.
        if (telnet.getNextAction() == null) {
            List<String> responseIdentifiers = null;
            List<Action> halfMatchingActions = new ArrayList<Action>();

            // Loops until some action recognises the filtered response, reading more from the
            // device after each miss. The only ways out are a match or a failed read.
            while (true) {
                // Try to recognise/parse the response
                halfMatchingActions.clear();
                try {
                    // Uses the connection's current response, not the response parameter, because
                    // continueRead appends to it.
                    String filteredResponse = telnet.getScript().filterResponse(telnet.getResponse(), telnet, additionalProperties);
                    findInitialAction(filteredResponse, telnet, additionalProperties, halfMatchingActions);
                    break;
                }
                catch (IncompleteResponseException ire) {
                    // Built once, lazily, as it is needed only when the first match fails.
                    if (responseIdentifiers == null) {
                        responseIdentifiers = new ArrayList<String>();
                        addResponseIdentifiers(getActionNames(), telnet, additionalProperties, responseIdentifiers);
                    }

                    if (telnet.getResponse() != null) {
                        debug("Unable to match initial response in script " + telnet.getScript().getDescription(), 2);
                        debug("Continuing read from device...", 2);
                    }

                    try {
                        response = telnet.getScript().continueRead(telnet, additionalProperties, responseIdentifiers);
                    }
                    catch (Exception ex) {
                        // Unable to recognise incoming response/error received
                        debugHalfMatchedActions(halfMatchingActions);
                        throw new SolutionsTelnetException("Incomplete/unrecognised response at start of script "
                                                            + getDescription() + "\": " + response, ex);
                    }
                }
            }
        }

        /* A response has now arrived and there's an action associated with it;
         * keep running the next action until none is left or another script is called
         */
        String lastResponse = response;
        // Actions chain through telnet's next action; each run receives the previous action's
        // output.
        do {
            lastResponse = telnet.getNextAction().run(lastResponse,
                                                      telnet,
                                                      additionalProperties,
                                                      Boolean.FALSE);

            // Control passes to another script by recursion, and its result becomes this script's
            // result.
            if (telnet.getNextScript() != null) {
                // Another script called
                telnet.setScript(telnet.getNextScript());
                telnet.setNextScript(null);
                return telnet.getScript().runScript(lastResponse, telnet, additionalProperties);
            }

        } while (telnet.getNextAction() != null);

        // Return the last action's response, e.g. as input to the calling script
        return lastResponse;
    }

    /**
     * Applies all filters in order to the response and stores the result
     * as the "filtered-response" script property
     */
    String filterResponse(String response, SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        telnet.setScript(this);
        Filter[] filters = getFilters();
        for (int i=0; i<filters.length; i++) {
            Filter filter = filters[i];
            // Filters apply in the order of getFilters, each on the previous filter's output. With
            // no filters the response passes through unchanged.
            response = filter.filterResponse(response, telnet, additionalProperties);
        }
        telnet.setScriptProperty("filtered-response", response);
        return response;
    }

    /**
     * Returns actions for the given action notation name. The action name may be an action in the
     * current script, or an action in another script e.g. <tt>action-name</tt>
     *                        or <tt>next-resource.script-name.action-name</tt>
     * @param actionName name of the action
     * @return the specified actions, or an empty array if the named local action doesn't exist
     */
    Action[] getActions(String actionName, SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        int dotIndex = actionName.indexOf('.');

        // Use dot index to work out whether to go local or external
        if (dotIndex < 0) {
            // Local action
            Action action = getAction(actionName);
            if (action != null) {
                return new Action[] { action };
            }
            return NO_ACTIONS;
        }
        else {
            // external action - find it via the script set
            try {
                // Dotted names resolve through the script set, which may return several actions
                // when no action name is given.
                return getScriptSet().getActions(actionName, telnet, additionalProperties);
            }
            catch (ScriptSet.IllegalScriptNameException ex) {
                throw new SolutionsTelnetException(
                        "Action name \"" + actionName + "\" not valid in <script name=\""
                         + getName() + "\"/> " + getLocation()
                         + " - action name should be \"action-name\""
                         + " or \"(next-resource/current-resource)"
                         + ".script-name[.action-name]\"");
            }
        }
    }

    void addResponseIdentifiers(String[] actionNames,
                                   SolutionsTelnet telnet,
                                   Properties additionalProperties,
                                   List<String> responseIdentifiers)
            throws SolutionsTelnetException
    {
        // Collect filter recognised messages - as all will be relevant, these are optimal identifiers
        Filter[] filters = getFilters();
        for (int f=0; f<filters.length; f++) {
            addActionIdentifiers(telnet, additionalProperties, responseIdentifiers, filters[f]);
        }
        if (actionNames != null) {
            for (int n=0; n<actionNames.length; n++) {
                // Resolved through the connection's current script, which may differ from this
                // one.
                Action[] nextActions = telnet.getScript().getActions(actionNames[n], telnet, additionalProperties);
                for (int a=0; a<nextActions.length; a++) {
                    addActionIdentifiers(telnet, additionalProperties, responseIdentifiers, nextActions[a]);
                }
            }
        }
    }

    private void addActionIdentifiers(SolutionsTelnet telnet,
                                      Properties additionalProperties,
                                      List<String> responseIdentifiers,
                                      Action action)
    {
        String[] identifiers = action.getIdentifiers(telnet, additionalProperties);
        for (int i=0; i<identifiers.length; i++) {
            // Null and empty identifiers are dropped; duplicates are kept.
            if (identifiers[i] != null && identifiers[i].length() > 0) {
                responseIdentifiers.add(identifiers[i]);
            }
        }
    }

    String continueRead(SolutionsTelnet telnet,
                        Properties additionalProperties,
                        List<String> responseIdentifiers)
            throws SolutionsTelnetException
    {
        // An empty list yields an empty array of awaited responses.
        String[] responses = new String[responseIdentifiers.size()];
        responseIdentifiers.toArray(responses);

        debug("Waiting for responses: " + responseIdentifiers, 5);
        return telnet.continueResponse(responses);
    }

    void debugHalfMatchedActions(List<Action> halfMatchingActions) {
        // Logs nothing when no action half-matched.
        if (!halfMatchingActions.isEmpty()) {
            // Script/response not recognised
            StringBuffer buf = new StringBuffer("To help debugging the response timeout, note the following"
                + " actions recognized the response identifier (<identifiers>), but the test failed:\n");
            Iterator<Action> iter = halfMatchingActions.iterator();
            while (iter.hasNext()) {
                Action action = iter.next();
                buf.append("<action name=\"");
                buf.append(action.getName());
                buf.append("\" test=\"");
                buf.append(action.getTestNames(this));
                buf.append("\">");
                if (iter.hasNext()) {
                    buf.append(", ");
                }
            }
            debug(buf.toString(), 2);
        }
    }
}
