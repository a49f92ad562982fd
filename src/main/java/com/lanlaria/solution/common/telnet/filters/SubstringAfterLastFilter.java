/*
 * Finds the last occurrence of the configured substring in the response and hands only the text
 * after it to the chained filters, failing when the substring is absent.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class SubstringAfterLastFilter extends SubstringFilter
{
    public SubstringAfterLastFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
    }

    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        String match = getSubstring(telnet, additionalProperties);
        int index;
        if (isCaseSensitive()) {
            index = response.lastIndexOf(match);
        } else {
            // Both strings are upper-cased so the search ignores case, while the original response
            // is still the one that gets cut below.
            index = response.toUpperCase().lastIndexOf(match.toUpperCase());
        }
        
        if (index >= 0) {
            // Skips past the match itself, e.g. "a=b=c" with "=" gives index 3, then 4, so "c"
            // goes on.
            index += match.length();
            return performNextTest(response.substring(index), testSet, telnet, additionalProperties);
        }
        else {
           return false;
        }
    }    
}
