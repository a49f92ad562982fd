/*
 * Inverts the result of exactly one child filter.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class NotFilter extends Filter {

    public NotFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        addChildFilters(element);
        // Zero children or more than one child is rejected at parse time, so performTest can take
        // index 0 without a check.
        if (getChildFilters().size() != 1) {
            throw new XmlParseException("<not> must have one child node", element);
        }
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        // The response, session and properties reach the child unchanged; only the boolean result
        // is flipped.
        Filter filter = getChildFilters().get(0);
        return ! filter.performTest(response, testSet, telnet, additionalProperties);
    }

}
