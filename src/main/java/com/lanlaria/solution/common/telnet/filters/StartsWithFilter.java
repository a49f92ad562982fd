/*
 * Passes when the response begins with the element's text; when the filter is case-insensitive the
 * response is upper-cased first, and the check itself is an exact String.startsWith.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class StartsWithFilter extends TextFilter {

    public StartsWithFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        if (!isCaseSensitive()) {
            response = response.toUpperCase();
        }
        return response.startsWith(getText(response, telnet, additionalProperties));
    }
}
