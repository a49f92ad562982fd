/*
 * Shared base for the substring filters. The constructor reads case-sensitive (default false),
 * count (default 1) and exactly one <substring> child from the filter element, then builds an
 * AndFilter from the same element as the next step. Subclasses search the response for the
 * substring text, cut it, and pass the piece to performNextTest. getSubstring re-evaluates the
 * substitution on each call, using the current Telnet session and extra properties.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SubstringFilter extends Filter
{
    /**
     * Names the child element this constructor handles itself; it is given to the AndFilter built
     * from the same node.
     */
    private static final String excludeSubstring[] = {"substring"};
    
    private boolean caseSensitive = false;
    private int count = 1;
    private TextSubstitutionValue substring;
    private AndFilter nextFilter;
    
    public SubstringFilter(TestSet testSet, Element filterNode) throws XmlParseException
    {
        super(testSet, filterNode);
        
        caseSensitive = XmlUtils.getBooleanAttribute(filterNode, "case-sensitive", caseSensitive);
        count = XmlUtils.getIntAttribute(filterNode, "count", count);
        NodeList nl = filterNode.getChildNodes();
        Node node=null;
        // Only element children are examined; text and comment nodes between them are skipped.
        for (int i=0; i<nl.getLength(); i++) {
        	node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ("substring".equals(node.getNodeName())) {
                    // A second <substring> is rejected rather than silently replacing the first.
                    if (substring != null) {
                        throw new XmlParseException("Expecting single <substring> under <" + filterNode.getNodeName() + ">", (Element) node);
                    }
                    substring = new TextSubstitutionNode(testSet, (Element)node);
                }
            }
        }
        // The element is required, so a filter with none fails when it is parsed rather than when
        // it runs.
        if (substring == null) {
            throw new XmlParseException("Expecting single <substring> under <" + filterNode.getNodeName() + ">", filterNode);            
        }
        
        // Built last, after the substring check, so an element that fails that check never gets a
        // chain.
        nextFilter = new AndFilter(testSet, filterNode, excludeSubstring);
    }

    protected boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    protected int getCount()
    {
        return count;
    }
    
    protected boolean performNextTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties)
    {
        return nextFilter.performTest(response, testSet, telnet, additionalProperties);
    }
    
    protected String getSubstring(SolutionsTelnet telnet, Properties additionalProperties)
    {
        return this.substring.getText(telnet, additionalProperties);
    }
}
