/*
 * Finds the count-th occurrence of the configured substring in the response and runs the following
 * tests on the part after it; it fails when there are fewer occurrences.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class SubstringAfterFilter extends SubstringFilter {

    public SubstringAfterFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }
    
    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        String match = getSubstring(telnet, additionalProperties);
        String responseToSearch = response;
        int index = 0;
        if (!isCaseSensitive()) {
            match = match.toUpperCase();
            responseToSearch = response.toUpperCase();
        }
        // Each pass searches from just past the previous hit. Example with match "ab" and count 2
        // on "xabyabz": the first hit is at 1, the next search starts at 3 and finds 4, so the
        // rest is "z".
        for (int i = 0; (index >= 0) && (i < getCount()); index = responseToSearch.indexOf(match, (i == 0) ? index : index + match.length()), ++i);

        if (index >= 0) {
            index += match.length();
            // The substring is cut from the original response, so a case-insensitive search does
            // not change the case of the text passed on.
            return performNextTest(response.substring(index), testSet, telnet, additionalProperties);
        }
        else {
            return false;
        }
    }

}
