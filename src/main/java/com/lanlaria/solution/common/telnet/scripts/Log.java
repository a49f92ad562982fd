/*
 * Action step that renders its element's text through a TextSubstitutionNode at run time and
 * writes it with Logger.log. It passes the previous response through unchanged, so later steps see
 * the same output.
 */
package com.lanlaria.solution.common.telnet.scripts;

import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Log value &lt;message&gt;&lt;element&gt;&lt;/message&gt;
 * Use Logger.log to log the message.
 */
public class Log extends ActionStep {

    /** This TextSubstitutionValue object formats the message this
     * element will log */
    private TextSubstitutionValue message;

    public Log(ScriptElement scriptElement, Action action, Element element) throws XmlParseException {
	super(scriptElement, action, element);
        message = new TextSubstitutionNode(scriptElement, element);
    }

    public boolean defaultOnValid() { return true; }

    public boolean defaultOnInvalid() { return true; }

    protected void validate(Script script) throws XmlParseException { }

    /**
     * Substitution happens on every run, so the log shows the telnet session and
     * additionalProperties values as they stand at that moment.
     */
    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse) throws SolutionsTelnetException, NoWaitException {
	String messageString = message.getText(telnet, additionalProperties);
        // Log it
        Logger.log(messageString);
        // And return the last response
        return lastResponse;
    }

}
