/*
 * A script step that sends text over the telnet session and then chooses the next action from the
 * reply. At load time, validate checks each valid/invalid target name. Unless no-wait is set, it
 * also requires at least one target and one source of response identifiers. At run time,
 * performStep expands the request and appends the action's terminator. It sends the text and waits
 * for the identifiers built from the valid/invalid lists, then passes the reply to nextAction.
 * With no-wait it waits for nothing and ends by throwing NoWaitException.
 */
package com.lanlaria.solution.common.telnet.scripts;

import axiom.safe.utils.Logger;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.telnet.ConfigParser;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

public class Send extends ActionStep {
    /**
     * Text with substitutions, expanded again on every run.
     */
    private TextSubstitutionValue request;

    /**
     * When true, the telnet's debug output of sends is turned off for the duration of this send
     * only.
     */
    private boolean hideRequest = false;
    /**
     * Passed unchanged to sendCommand; an absent attribute gives an empty string.
     */
    private String task;
    // valid/invalid override the action's valid/invalid responses
    private String[] validActions;
    private String[] invalidActions;
    private boolean noWait = false;

    public Send(ScriptElement parent, Action action, Element sendElement)
            throws XmlParseException {
        super(parent, action, sendElement);

        hideRequest = XmlUtils.getBooleanAttribute(sendElement, "hide-request", hideRequest);
        task = sendElement.getAttribute("task");
        // Space-separated action names; when a list is null or empty, the getters fall back to the
        // action's own lists.
        validActions = StringUtils.split(sendElement.getAttribute("valid"), " ");
        invalidActions = StringUtils.split(sendElement.getAttribute("invalid"), " ");
        noWait  = XmlUtils.getBooleanAttribute(sendElement, "no-wait", noWait);

        request = new TextSubstitutionNode( parent, sendElement );
    }
    
    @Override
    protected void validate(Script script) throws XmlParseException {
        // One-element arrays act as out flags shared by both validateActions calls, so either list
        // can meet each requirement.
        boolean haveNextAction[] = {false};
        boolean haveNextIdentifier[] = {false};

        // Invalid targets are checked first and with validateAsFailure true, so each one must also
        // pass validateAsFailureFrom.
        validateActions( script, getInvalidActions(), haveNextAction, haveNextIdentifier, true );
        validateActions( script, getValidActions(), haveNextAction, haveNextIdentifier, false );

        // A no-wait send expects no reply, so it needs no targets or identifiers.
        if ( ! noWait ) {
            if ( ! haveNextAction[0] ) {
                throw new XmlParseException(
                    "No valid/invalid actions defined for <action name=\""+ getActionName() +"\"> "+
                    "in script "+ script.getDescription() +"\n" +
                    "- use <send valid=\"action-name\" invalid=\"action-name\"> or <expect valid=\"action-name\" invalid=\"action-name\">"
                    );
            }
            if ( ! haveNextIdentifier[0] ) {
                throw new XmlParseException(
                    "No <identifiers> defined for valid/invalid actions in <action name=\""+ getActionName() +"\"> "+
                    "in script "+ script.getDescription() +"\n" +
                    "- e.g. use <identifiers><string>#</string></identifiers>"
                    );
            }
        }
    }
    
    /**
     * A plain name must be an action in the same script, and counts for identifiers only if that
     * action has any. A dotted name must begin with current-resource or next-resource, ignoring
     * case, and counts for identifiers without checking its target. Example: "next-resource.login"
     * is accepted here and resolved only at run time.
     */
    private void validateActions(Script script, String[] actionNames, boolean haveNextAction[], boolean haveNextIdentifier[], boolean validateAsFailure )
            throws XmlParseException {
        if ( actionNames != null ) {
            for ( int i=0; i<actionNames.length; i++ ) {
                // Any listed name counts as a next action, set before that name is checked.
                haveNextAction[0] = true;
                // check action exists in script.
                String actionName = actionNames[i];
                int dotIndex = actionName.indexOf('.');
                if ( dotIndex < 0 ) {
                    Action nextAction = script.getAction(actionName);
                    if ( nextAction == null ) {
                        throw new XmlParseException(
                            "Unable to find action \""+ actionNames[i]+"\" - in "+
                            getActionLocation(script));
                    } else {
                        if ( nextAction.getIdentifierCount() > 0 ) {
                             haveNextIdentifier[0] = true;
                        }
                        if ( validateAsFailure ) {
                            nextAction.validateAsFailureFrom(script, getActionName());
                        }
                    }
                } else {
                    String resourceName = actionName.substring(0, dotIndex);
                    if ( "current-resource".equalsIgnoreCase(resourceName)
                            || "next-resource".equalsIgnoreCase(resourceName)) {
                        haveNextIdentifier[0] = true;
                    } else {
                        throw new XmlParseException(
                            "valid/invalid action \""+ actionName +"\" not recognised: action name " +
                            "should be \"action-name\" or " +
                            "\"(next-resource/current-resource).script-name[.action-name]\"\n" +
                            " - error in "+getActionLocation(script));
                    }
                    
                }
                
            }
        }
    }

    @Override
    protected String[] getValidActions() {
        // The send's own list replaces the action's list only when it has at least one entry.
        if ( (validActions == null) || (validActions.length == 0) ) {
            return super.getValidActions();
        }
        return validActions;
    }

    @Override
    protected String[] getInvalidActions() {
        if ( (invalidActions == null) || (invalidActions.length == 0) ) {
            return super.getInvalidActions();
        }
        return invalidActions;
    }

    public boolean isNoWait() {
        return noWait;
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
    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse)
            throws SolutionsTelnetException, NoWaitException {
        // The terminator comes from the action's default for the telnet's current script and is
        // expanded with the same properties.
        String requestString = request.getText(telnet, additionalProperties);
        // Append the action's default terminator to the request.
        requestString += getAction().getDefaultTerminator(telnet.getScript()).getText(telnet, additionalProperties);
    
        String[] responses = getResponseIdentifiers(telnet, additionalProperties);
        // With no-wait the identifiers are dropped, so sendCommand gets an empty array to wait
        // for.
        if ( noWait ) {
            responses = new String[0];
        } else if ( responses.length == 0 ) {
            // a <send> always must test for request dependent response - else we cannot check return value!
            throw new IllegalStateException(
                "No response identifiers found when expanding valid/invalid actions in " +
                "action \"" + getActionName() + "\" in script " +
                telnet.getScript().getDescription() + '\n' +
                "- valid actions = \""+ expandNames(getValidActions()) +
                "\", invalid actions = \"" + expandNames(getInvalidActions()) +"\""
                );
        }
        
        // The debug flag is saved before the send and restored in finally, so an exception from
        // sendCommand cannot leave send logging off. A failure while restoring is only logged, so
        // it does not hide the send's own exception.
        boolean oldDebugSendsEnabled = telnet.debugSendsEnabled();
        if ( hideRequest ) {
            telnet.setDebugSendsEnabled( false );
        }
        String response;
        try {
            response = telnet.sendCommand( requestString, responses, task, false);

        } finally {
            try {
                if ( hideRequest ) {
                    telnet.setDebugSendsEnabled( oldDebugSendsEnabled );
                }
            } catch ( Exception ex ) {
                Logger.log(ex);
            }
        }
        
        // A no-wait send signals its caller with an exception instead of returning a response.
        if ( isNoWait() ) {
            throw new NoWaitException();
        }
        
        // The reply is matched against the same identifiers to choose the follow-on action; the
        // result has trimWrapping applied before it is returned.
        response = nextAction(telnet, additionalProperties, responses, response);
        
        return ConfigParser.trimWrapping(response);
    }
}
