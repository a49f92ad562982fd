/*
 * Passes when the response is at or below the text by compareTo; for example, numeric 5 against 5
 * or 6 passes, and against 4 fails.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.xml.XmlParseException;

import org.w3c.dom.Element;

public class LessEqualFilter extends CompareFilter {

    public LessEqualFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected String getTag() {
        return "less-equal";
    }

    @Override
    protected <T extends Comparable<T>> boolean compare(T response, T text) {
        return response.compareTo(text) <= 0;
    }
}
