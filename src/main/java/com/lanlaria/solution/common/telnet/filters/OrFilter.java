/*
 * Passes when any child filter passes. Children are tried in document order, and the loop stops at
 * the first that passes, so later children are not run, including any that would set properties.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

public class OrFilter extends Filter {

    public OrFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        addChildFilters(element);
    }

    /**
     * Child elements whose names are in excludeNodeNames are skipped instead of being rejected as
     * unknown filters.
     */
    public OrFilter(TestSet testSet, Element element, String[] excludeNodeNames) throws XmlParseException {
        super(testSet, element);
        addChildFilters(element, excludeNodeNames);
    }

    @Override
    public boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        Iterator<Filter> iter = getChildFilters().iterator();
        // Starts false, so an OR with no children fails.
        boolean result = false;
        Filter filter;
        while (!result && iter.hasNext()) {
            filter = iter.next();
            result = result | filter.performTest(response, testSet, telnet, additionalProperties);
        }
        return result;
    }
}
