package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All filters extend this class.  A filter operates on the Telnet response to determine
 * if a test succeeded or failed.  Filters can be nested; addChildFilters builds the
 * child filters from the child elements of a node.
 */
public abstract class Filter {
    /** Default when no child node names are to be skipped. */
    private static final String[] noExcludes = new String[0];
    
    /**
     * This is the test set that child filters are built against, used to check Telnet support.
     */
    private TestSet testSet;
    private String elementName;
    private List<Filter> childFilters = null;
    
    
    public Filter(TestSet testSet, Element element) {
        this.testSet = testSet;
        elementName = element.getNodeName();
    }
    
    /** Get the name of the element used to define this class. */
    protected String getElementName() {
        return elementName;
    }
    
    protected void addChildFilters(Element element) throws XmlParseException {
        addChildFilters(element, noExcludes);
    }
    
    /**
     * Calling this method again appends more children to the existing list rather than replacing
     * it.
     */
    protected void addChildFilters(Element element, String[] excludeNodeNames) throws XmlParseException {
        NodeList nl = element.getChildNodes();
        if (childFilters == null) {
            childFilters = new ArrayList<Filter>(nl.getLength());
        }
        
        Node child = null;
        Filter filter;
        
        // The label lets an excluded element skip the whole outer iteration, so nothing is added
        // for it.
        SKIP_CHILD:
        for (int i = 0; i < nl.getLength(); ++i) {
            child = nl.item(i);
            // Only element nodes are filters. Whitespace text and comments between elements are
            // ignored.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("and".equals(child.getNodeName())) {
                    filter = new AndFilter(testSet, (Element)child);
                }
                else if ("or".equals(child.getNodeName())) {
                    filter = new OrFilter(testSet, (Element)child);
                }
                else if ("not".equals(child.getNodeName())) {
                    filter = new NotFilter(testSet, (Element)child);
                }
                else if ("test".equals(child.getNodeName())) {
                    filter = new TestFilter(testSet, (Element)child);
                }
                else if ("devices".equals(child.getNodeName())) {
                    filter = new DevicesFilter(testSet, (Element)child);
                }
                else if ("equals".equals(child.getNodeName())) {
                    filter = new EqualsFilter(testSet, (Element)child);
                }
                else if ("less-than".equals(child.getNodeName())) {
                    filter = new LessThanFilter(testSet, (Element)child);
                }
                else if ("less-equal".equals(child.getNodeName())) {
                    filter = new LessEqualFilter(testSet, (Element)child);
                }
                else if ("greater-than".equals(child.getNodeName())) {
                    filter = new GreaterThanFilter(testSet, (Element)child);
                }
                else if ("greater-equal".equals(child.getNodeName())) {
                    filter = new GreaterEqualFilter(testSet, (Element)child);
                }
                else if ("contains".equals(child.getNodeName())) {
                    filter = new ContainsFilter(testSet, (Element)child);
                }
                else if ("starts-with".equals(child.getNodeName())) {
                    filter = new StartsWithFilter(testSet, (Element)child);
                }
                else if ("ends-with".equals(child.getNodeName())) {
                    filter = new EndsWithFilter(testSet, (Element)child);
                }
                else if ("matches".equals(child.getNodeName())) {
                    filter = new MatchesFilter(testSet, (Element)child);
                }
                else if ("trim".equals(child.getNodeName())) {
                    filter = new TrimFilter(testSet, (Element)child);
                }
                else if ("trim-echo-and-prompt".equals(child.getNodeName())) {
                    filter = new TrimEchoAndPromptFilter(testSet, (Element)child);
                }
                else if ("trim-wrapping".equals(child.getNodeName())) {
                    filter = new TrimWrappingFilter(testSet, (Element)child);
                }
                else if ("substring-before-last".equals(child.getNodeName())) {
                    filter = new SubstringBeforeLastFilter(testSet, (Element)child);
                }
                else if ("substring-before".equals(child.getNodeName())) {
                    filter = new SubstringBeforeFilter(testSet, (Element)child);
                }
                else if ("substring-after-last".equals(child.getNodeName())) {
                    filter = new SubstringAfterLastFilter(testSet, (Element)child);
                }
                else if ("substring-after".equals(child.getNodeName())) {
                    filter = new SubstringAfterFilter(testSet, (Element)child);
                }
                else if ("other-string".equals(child.getNodeName())) {
                    filter = new OtherStringFilter(testSet, (Element)child);
                }
                else if ("true".equals(child.getNodeName())) {
                    filter = new TrueFilter(testSet, (Element)child);
                }
                else if ("false".equals(child.getNodeName())) {
                    filter = new FalseFilter(testSet, (Element)child);
                }
                else {
                    // Skip nodes that can be processed later
                    for (int e = 0; e < excludeNodeNames.length; ++e) {
                        if (excludeNodeNames[e].equals(child.getNodeName())) {
                            continue SKIP_CHILD;
                        }
                    }
                    throw new XmlParseException("Unknown filter: <" + child.getNodeName() + "> under <" + element.getNodeName() + ">", (Element)child);
                }
                childFilters.add(filter);
            }
        }
    }
    
    /** Returns any child filters found by addChildFilters, or an empty list if addChildFilters
     * hasn't been called yet. */
    protected List<Filter> getChildFilters() {
        // Filters that never call addChildFilters get an immutable empty list, so a caller must
        // not add to it.
        if (childFilters == null) {
            return Collections.emptyList();
        }
        else {
            return childFilters;
        }
    }
    
    /**
     * Check if the test set used to call the test supports Telnet.  If not, throw
     * an XmlParseException
     */
    protected void checkTelnetSupported(Element element) throws XmlParseException {
        // Used by filters that need a live session to reject their element when the XML is loaded,
        // not when the test runs.
        if (!testSet.supportsTelnet()) {
            throw new XmlParseException("<" + element.getNodeName() + "> not valid outside Telnet session");
        }
    }
    
    /**
     * Do the actual work required by the filter, return true to indicate a match.
     * @param response the telnet return text to be tested.
     * @param testSet the test set object that represents the test sequence being run
     * @param telnet the telnet interface, can be null.
     * @param additionalProperties optional properties to be used to extend the properties
     *     declared for the test.
     */
    protected abstract boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties);
}
