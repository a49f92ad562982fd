/*
 * Removes the echoed request and the prompt from a Telnet response through the session, then runs
 * the chained filters on what remains.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class TrimEchoAndPromptFilter extends Filter
{
    private AndFilter nextFilter;
    
    public TrimEchoAndPromptFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        // Rejects the element at parse time when the context does not support Telnet.
        checkTelnetSupported(filterNode);
        
        nextFilter = new AndFilter(testSet, filterNode);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        // Evaluation without a session fails here with a clear message instead of with a
        // NullPointerException.
        if (telnet == null)
        {
            throw new IllegalStateException("<" + getElementName() + "> not valid outside Telnet session");
        }
        
        // The session's current request and its response identifier, the latter as a one-element
        // array, are passed as what to strip.
        String trimmed = telnet.trimEchoAndPrompt(response, telnet.getRequest(), new String[] {telnet.getResponseIdentifier()});
        return nextFilter.performTest(trimmed, testSet, telnet, additionalProperties);
    }
}
