/*
 * Base for the ordering filters: it compares the response with the element's text, either as
 * strings or, when the numeric attribute is true, as BigDecimal values. Subclasses supply only a
 * tag name for error messages and the test applied to compareTo, so parsing and case handling are
 * done once here for all of them.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.math.BigDecimal;
import java.util.Properties;

import org.w3c.dom.Element;

public abstract class CompareFilter extends TextFilter {
    
    private boolean numeric = false;

    public CompareFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        numeric = XmlUtils.getBooleanAttribute(element, "numeric", numeric);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        String text = getText(response, telnet, additionalProperties);
        // Only the response is upper-cased here; the text comes from getText, which is also handed
        // the response.
        if (!isCaseSensitive()) {
            response = response.toUpperCase();
        }
        
        // Numeric mode compares values, so "10" is greater than "9" and "1.0" equals "1" by
        // compareTo, whereas a string compare puts "10" before "9".
        if (numeric) {
            BigDecimal responseNo = null;
            BigDecimal textNo = null;
            try {
                responseNo = new BigDecimal(response);
            }
            catch (NumberFormatException ex) {
                // Rethrown with the tag and the value that failed to parse, so the failing element
                // can be found in the script.
                throw new NumberFormatException("<" + getTag() + "> - unable to parse response as number: " + response);
            }
            try {
                textNo = new BigDecimal(text);
            }
            catch (NumberFormatException ex) {
                throw new NumberFormatException("<" + getTag() + "> - unable to parse text as number: " + text);
            }
            return compare(responseNo, textNo);
        }
        else {
            return compare(response, text);
        }
    }
    
    protected abstract String getTag();
    
    protected abstract <T extends Comparable<T>> boolean compare(T response, T text);

}
