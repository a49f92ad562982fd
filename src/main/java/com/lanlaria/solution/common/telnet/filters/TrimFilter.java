/*
 * Strips leading and trailing whitespace and control characters from the response before the
 * chained filters see it.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class TrimFilter extends Filter
{
    private AndFilter nextFilter;
    
    public TrimFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        
        nextFilter = new AndFilter(testSet, filterNode);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        // String.trim removes each character up to U+0020 at both ends, e.g. "  OK\r\n" becomes
        // "OK"; spacing inside the text is kept.
        return nextFilter.performTest(response.trim(), testSet, telnet, additionalProperties);
    }
}
