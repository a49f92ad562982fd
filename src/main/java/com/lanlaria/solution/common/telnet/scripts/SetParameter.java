/*
 * A script step that expands a text value and writes it into a named parameter of the telnet's
 * current resource, or of its next resource. The step returns the incoming response unchanged and
 * has nothing to check at load time.
 */
package com.lanlaria.solution.common.telnet.scripts;

import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

public class SetParameter extends ActionStep {
    private String name;
    private String type;
    /**
     * Set by the next-resource attribute; when true, the value goes to telnet.getNextResource()
     * instead of the current resource.
     */
    private boolean nextResource = false;
    private TextSubstitutionValue value;
    
    public SetParameter(ScriptElement parent, Action action, Element actionElement)
            throws XmlParseException 
    {
        super(parent, action, actionElement);
        name = actionElement.getAttribute("name");
        if ( name == null || name.trim().length() == 0 ) {
            throw new XmlParseException(
                    "Missing \"name\" attribute on <"+ actionElement.getNodeName() +">",
                    actionElement);
        }
        nextResource = XmlUtils.getBooleanAttribute(actionElement, "next-resource", false);

        type = actionElement.getAttribute("type");
        // DOM gives an empty string for an absent attribute, so both a missing and a blank type
        // fall back to "String".
        if ( type == null || type.trim().length() == 0 ) {
            // Default parameter type.
            type = "String";
        }

        value = new TextSubstitutionNode( parent, actionElement );
    }


    @Override
    public boolean defaultOnValid() {
        return true;
    }
    
    @Override
    public boolean defaultOnInvalid() {
        // Both defaults are true.
        return true;
    }

    @Override
    protected void validate(Script script) throws XmlParseException {
    }
    
    @Override
    protected String performStep(SolutionsTelnet telnet, Properties additionalProperties, String lastResponse)
        throws SolutionsTelnetException 
    {
        Resource resource;
        if ( nextResource ) { 
            resource = telnet.getNextResource(); 
        } else {
            resource = telnet.getResource();
        }
        // The value is expanded on each run, so substitutions reflect the properties at that
        // moment.
        String valueString = value.getText(telnet, additionalProperties);
        CallUtils.setResourceParameter( resource, name, type, valueString);
        // Logged at level 5, only after the parameter has been set.
        getScriptElement().debug(
                "Setting resource parameter \""+ name +"\" to \""+ valueString +"\"",
                5);
        // Passes the previous response on unchanged, so later steps see the same response.
        return lastResponse;
    }

}
