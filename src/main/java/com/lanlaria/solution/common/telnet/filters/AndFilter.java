package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Implement an AND of the filters under this node.  The filters are tested
 * in order and ANDed together, stopping at the first one that fails.
 */
public class AndFilter extends Filter {

    /**
     * Child filters are built from every child element, so an unknown element name fails the
     * parse.
     */
    public AndFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        addChildFilters(element);
    }

    /**
     * Child elements whose names are listed in excludeNodeNames are skipped rather than rejected,
     * so the caller can handle them separately.
     */
    public AndFilter(TestSet testSet, Element element, String[] excludeNodeNames) throws XmlParseException {
        super(testSet, element);
        addChildFilters(element, excludeNodeNames);
    }
    
    @Override
    public boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        Iterator<Filter> iter = getChildFilters().iterator();
        boolean result = true;
        Filter filter;
        // The loop stops at the first false result, so later children are never run. With no
        // children the result is true.
        while (result && iter.hasNext()) {
            filter = iter.next();
            result = result & filter.performTest(response, testSet, telnet, additionalProperties);
        }
        return result;
    }
}
