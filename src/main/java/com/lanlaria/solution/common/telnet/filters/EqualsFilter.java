/*
 * Equality variant of CompareFilter: passes when compareTo returns zero, so in numeric mode 2.50
 * equals 2.5, while as strings they differ.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.xml.XmlParseException;

import org.w3c.dom.Element;

public class EqualsFilter extends CompareFilter {

    public EqualsFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected String getTag() {
        // Used only in CompareFilter's number-parse error messages.
        return "equals";
    }

    @Override
    protected <T extends Comparable<T>> boolean compare(T response, T text) {
        return response.compareTo(text) == 0;
    }

}
