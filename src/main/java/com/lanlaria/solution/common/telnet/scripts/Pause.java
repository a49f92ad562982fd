/*
 * Action step that sleeps the running thread for the number of milliseconds in its millis
 * attribute, then hands the previous response on unchanged.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Perform a pause in the script execution.
 * The length of the pause is given in the "millis" attribute.
 */
public class Pause extends ActionStep {
    /**
     * The 1000 default is always replaced in the constructor, because a missing or empty millis
     * attribute makes Long.parseLong fail and raises XmlParseException.
     */
    private long millis = 1000;

    public Pause(ScriptElement scriptElement, Action action, Element element) throws XmlParseException {
	super(scriptElement, action, element);
        String attValue = element.getAttribute("millis");
        try {
            millis = Long.parseLong(attValue);
        } catch (NumberFormatException ex) {
            throw new XmlParseException("Invalid number for \"millis\" attribute on <"+element.getNodeName()+">: "+attValue, element);
        }
    }
    
    public boolean defaultOnValid() { return true; }

    public boolean defaultOnInvalid() { return false; }

    protected void validate(Script script) throws XmlParseException { }

    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse) throws SolutionsTelnetException {
        getScriptElement().debug("Pausing "+millis+"ms...", 5);
        try {
            // An interrupt ends the pause early and is only logged at debug level 1. The step
            // still returns lastResponse, so the script carries on.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            getScriptElement().debug("Pause interrupted in action \""+getActionName()+"\" in script "+telnet.getScript().getDescription()+": "+ex.toString(), 1);
        }
        return lastResponse;
    }
}
