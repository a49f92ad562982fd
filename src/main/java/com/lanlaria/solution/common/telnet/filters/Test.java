/*
 * A named test. The constructor checks the name attribute of the test element and builds an
 * AndFilter from the same element. performTest runs the response through that filter chain and
 * returns its verdict.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class Test
{
    private String name;
    private AndFilter firstFilter;

    public Test(TestSet testSet, Element testNode) throws XmlParseException
    {
        super();
        
        name = testNode.getAttribute("name");
        // The DOM returns an empty string for a missing attribute, so the trim check also covers
        // absence; blank names such as "  " are refused too.
        if (name == null || name.trim().length() == 0)
        {
            throw new XmlParseException("<" + testNode.getNodeName() + "> has no name", testNode);
        }
        
        // Only the space character is checked, so other whitespace inside a name passes.
        if (name.indexOf(' ') >= 0)
        {
            throw new XmlParseException("<" + testNode.getNodeName() + " name=\"" + name + "\"> - test name may not contain spaces", testNode);
        }
        
        firstFilter = new AndFilter(testSet, testNode);
    }
    
    public String getName()
    {
        return name;
    }

    public boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        return firstFilter.performTest(response, testSet, telnet, additionalProperties);
    }
}
