/*
 * Filter that delegates to another test of the same set, found by its name attribute.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class TestFilter extends Filter
{
    private String testName;

    public TestFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        
        // Only the name is stored; the named test is resolved through the TestSet each time
        // performTest runs, so it need not exist yet when this element is parsed.
        testName = filterNode.getAttribute("name");
        if (testName == null || testName.trim().length() == 0)
        {
            throw new XmlParseException("<test> has no name", filterNode);
        }
    }
    
    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        return testSet.performTest(testName, response, telnet, additionalProperties);
    }
}
