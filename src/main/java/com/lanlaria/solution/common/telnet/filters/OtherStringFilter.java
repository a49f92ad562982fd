/*
 * Tests a computed string instead of the telnet response. The single <string> child is parsed as a
 * text-substitution node, and every other child element goes into an AND. At test time the
 * string's text is produced from the session and properties and passed to that AND as if it were
 * the response, so the original response is not tested.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates the text of the single <string> child and tests it, instead of
 * the response, with the remaining children of the <other-string> filter.
 * 
 */
public class OtherStringFilter extends Filter {
    
    /**
     * Tells the AND to skip <string> instead of reporting it as an unknown filter.
     */
    private static final String[] excludeString = { "string" };
    private TextSubstitutionValue otherString;
    private AndFilter nextFilter;
    
    public OtherStringFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        
        NodeList nl = element.getChildNodes();
        Node child = null;
        for (int i = 0; i < nl.getLength(); ++i) {
            child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("string".equals(child.getNodeName())) {
                    // A second <string> is an error, and so is having none, which is checked
                    // below.
                    if (otherString != null) {
                        throw new XmlParseException("Expecting single <string> under <" + element.getNodeName() + ">", (Element)child);
                    }
                    otherString = new TextSubstitutionNode(testSet, (Element)child);
                }
            }
        }

        if (otherString == null) {
            throw new XmlParseException("Expecting single <string> under <" + element.getNodeName() + ">", element);
        }
        
        // The remaining children, except <string>, are ANDed together
        nextFilter = new AndFilter(testSet, element, excludeString);
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        // getText is called on every test rather than once at parse time, so the value comes from
        // the session and properties of this call.
        String otherStringValue = otherString.getText(telnet, additionalProperties);
        
        return nextFilter.performTest(otherStringValue, testSet, telnet, additionalProperties);
    }
}
