/*
 * Contract for a collection of named tests that filters reach back into: it looks up a Test by
 * name and runs a named test against a response.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.xml.XmlProcessorInterface;

import java.util.Properties;

public interface TestSet extends XmlProcessorInterface
{
    Test getTest(String name);
    
    boolean performTest(String testName, String response, SolutionsTelnet telnet, Properties additionalProperties);
}
