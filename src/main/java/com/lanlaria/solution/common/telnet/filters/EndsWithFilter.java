/*
 * Passes when the response ends with the element's text; when the filter is case-insensitive the
 * response is upper-cased first, and the check itself is an exact String.endsWith.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class EndsWithFilter extends TextFilter {

    public EndsWithFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        if (!isCaseSensitive()) {
            response = response.toUpperCase();
        }
        return response.endsWith(getText(response, telnet, additionalProperties));
    }
}
