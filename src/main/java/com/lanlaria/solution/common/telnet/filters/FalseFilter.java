/*
 * A filter that never passes, whatever the response or session; a <false> child makes an enclosing
 * AND fail and leaves an OR to its other children.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.Properties;

import org.w3c.dom.Element;

public class FalseFilter extends Filter {

    public FalseFilter(TestSet testSet, Element element) {
        super(testSet, element);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        return false;
    }

}
