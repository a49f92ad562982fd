/*
 * Filter whose test succeeds for every response and session.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Filter that always passes
 */
public class TrueFilter extends Filter
{
    /**
     * This constructor reads no attributes and builds no chained filter, so child filters under
     * the element are never run.
     */
    public TrueFilter(TestSet testSet, Element filterNode)
    {
        super(testSet, filterNode);
    }
    
    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        return true;
    }
}
