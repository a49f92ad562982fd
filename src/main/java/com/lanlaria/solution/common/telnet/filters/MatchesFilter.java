/*
 * Passes when the response matches the element's text used as a regular expression, through the
 * shared Regex helper. Unlike the other text filters, the response is not upper-cased here; the
 * case-sensitivity flag is passed to Regex instead.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.Regex;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

public class MatchesFilter extends TextFilter {

    public MatchesFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        return Regex.matches(getText(response, telnet, additionalProperties, true), response, isCaseSensitive());
    }

}
