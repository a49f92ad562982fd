/*
 * Cuts the response just before the count-th occurrence of the configured substring and passes
 * that prefix to the chained filters; if there is no such occurrence the test fails.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class SubstringBeforeFilter extends SubstringFilter
{
    public SubstringBeforeFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
    }

    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        String match = getSubstring(telnet, additionalProperties);
        String responseToSearch = response;
        if (! isCaseSensitive())
        {
            match = match.toUpperCase();
            responseToSearch = response.toUpperCase();
        }

        // Locate the count-th occurrence of the substring
        int index = 0;
        // Each later search starts after the previous match, so matches never overlap; for "a,b,c"
        // with "," and count 2 the finds are 1 then 3, giving "a,b". A count of zero or less
        // leaves index at 0, so an empty string is passed on.
        for (int i=0; index >= 0 && i < getCount(); i++)
        {
            index = responseToSearch.indexOf(match, i == 0 ? index : index + match.length());
        }

        if (index >= 0)
        {
            // Cuts the original response, not the upper-cased copy used for searching.
            return performNextTest(response.substring(0, index), testSet, telnet, additionalProperties);
        }
        else
        {
           return false;
        }
    }    
}
