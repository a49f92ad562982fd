/*
 * A script step that expands a text value on each run and stores it as a named script property on
 * the telnet session. It passes the previous response through unchanged and has nothing to check
 * at load time.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * @see SolutionsTelnet#setScriptProperty(String, String, int) for how properties are stored.
 *
 */
public class SetProperty extends ActionStep {
    private String name;
    private TextSubstitutionValue value;
    /**
     * Level passed to setScriptProperty; 5 unless overridden by the integer debug-level attribute.
     */
    private int debugLevel = 5;
    
    public SetProperty(ScriptElement parent, Action action, Element actionElement)
            throws XmlParseException 
    {
        super(parent, action, actionElement);
        name = actionElement.getAttribute("name");
        // A blank or absent name, which DOM returns as an empty string, is rejected when the
        // script is loaded.
        if ( name == null || name.trim().length() == 0 ) {
            throw new XmlParseException(
                    "Missing \"name\" attribute on <"+ actionElement.getNodeName() +">",
                    actionElement);
        }
        value = new TextSubstitutionNode( parent, actionElement );
        debugLevel = XmlUtils.getIntAttribute(actionElement, "debug-level", debugLevel);
    }

    @Override
    public boolean defaultOnValid() {
        return true;
    }
    
    @Override
    public boolean defaultOnInvalid() {
        return true;
    }

    @Override
    protected void validate(Script script) throws XmlParseException {
    }
    
    @Override
    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse)
            throws SolutionsTelnetException {
        // Expanded at run time, so the stored value depends on the properties in effect at this
        // step.
        String valueString = value.getText(telnet, additionalProperties);
        telnet.setScriptProperty(name, valueString, debugLevel);
        // Returns the incoming response, so this step never changes what later steps see.
        return lastResponse;
    }
}
