/*
 * Passes the response through ConfigParser.trimWrapping and runs the chained filters, built from
 * the same element, on the result.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.ConfigParser;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class TrimWrappingFilter extends Filter
{
    private AndFilter nextFilter;
    
    public TrimWrappingFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        
        nextFilter = new AndFilter(testSet, filterNode);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        // The chained filters see only the transformed text; the original response is not passed
        // on.
        return nextFilter.performTest(ConfigParser.trimWrapping(response), testSet, telnet, additionalProperties);
    }
}
