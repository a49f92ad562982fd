/*
 * Passes only when the response sorts strictly before the text; numerically 9 < 10 passes, though
 * as strings "10" sorts before "9".
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.xml.XmlParseException;

import org.w3c.dom.Element;

public class LessThanFilter extends CompareFilter {

    public LessThanFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
    }

    @Override
    protected String getTag() {
        return "less-than";
    }

    @Override
    protected <T extends Comparable<T>> boolean compare(T response, T text) {
        return response.compareTo(text) < 0;
    }
}
