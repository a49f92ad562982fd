/*
 * Keeps the part of the response before the last occurrence of the configured substring and tests
 * it with the chained filters; the count setting is not read here.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class SubstringBeforeLastFilter extends SubstringFilter
{
    public SubstringBeforeLastFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
    }

    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        String match = getSubstring(telnet, additionalProperties);
        int index;
        if (isCaseSensitive()) {
            // For example "a=b=c" with "=" gives 3, so "a=b" goes on; an empty substring yields
            // the response length and passes the whole response.
            index = response.lastIndexOf(match);
        } else {
            index = response.toUpperCase().lastIndexOf(match.toUpperCase());
        }
        
        if (index >= 0) {
            return performNextTest(response.substring(0, index), testSet, telnet, additionalProperties);
        }
        else {
           // No occurrence means the chained filters are never run.
           return false;
        }
    }    
}
