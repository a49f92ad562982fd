/*
 * Abstract base for filters that compare the response with text taken from the filter element
 * itself. The constructor reads case-sensitive (default false) and wraps the element in a
 * TextSubstitutionNode. getText evaluates that substitution for the current session and
 * properties, and upper-cases it when matching ignores case.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

public abstract class TextFilter extends Filter
{
    private boolean caseSensitive = false;
    private TextSubstitutionValue textSubstitution;
    
    public TextFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        
        caseSensitive = XmlUtils.getBooleanAttribute(filterNode, "case-sensitive", caseSensitive);
        textSubstitution = new TextSubstitutionNode(testSet, filterNode);
    }

    protected boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    protected String getText(String response, SolutionsTelnet telnet, Properties additionalProperties)
    {
        return getText(response, telnet, additionalProperties, caseSensitive);
    }
    
    /**
     * Lets a subclass override the configured case setting for a single call; when the result is
     * upper-cased, the caller must upper-case the response the same way before comparing.
     */
    protected String getText(String response, SolutionsTelnet telnet, Properties additionalProperties, boolean caseSensitive)
    {
        String text = textSubstitution.getText(telnet, additionalProperties);
        if (! caseSensitive)
        {
            text = text.toUpperCase();
        }
        
        return text;
    }
}
