package com.lanlaria.solution.common.testing;

import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import javax.xml.transform.SourceLocator;

/**
 * A class to represent a source locator from a test-case.
 */
public class TestCaseSourceLocator implements SourceLocator {

    /** The name of the &lt;locator&gt;. */
    public static final String LOCATOR = "locator";

    /** The name of the &lt;line&gt;. */
    public static final String LINE = "line";

    /** The name of the &lt;column&gt;. */
    public static final String COLUMN = "column";

    /** The name of the &lt;system-id&gt;. */
    public static final String SYSTEM_ID = "system-id";

    private int lineNumber;
    private int columnNumber;
    private String systemId;

    /**
     * Initializes using the data in a &lt;failure&gt; element node.
     *
     * @param failureNode the &lt;failure&gt; node.
     */
    public TestCaseSourceLocator(ObjectTreeNode failureNode) {
        // The <locator> child and its <line>, <column> and <system-id> children must all be
        // present; each is read without a null check.
        ObjectTreeNode locatorNode = XmlUtils.getChildNode(
                failureNode, LOCATOR);
        ObjectTreeNode lineNode = XmlUtils.getChildNode(
                locatorNode, LINE);
        try {
            // Parse failures are rethrown as IllegalArgumentException carrying the node's path and
            // line, so a bad test-case file can be traced to its source.
            lineNumber = Integer.parseInt(lineNode.getBodyText());
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    ex.toString() + " at " + lineNode.getPathAndLine());
        }
        ObjectTreeNode columnNode = XmlUtils.getChildNode(
                locatorNode, COLUMN);
        try {
            columnNumber = Integer.parseInt(columnNode.getBodyText());
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    ex.toString() + " at " + columnNode.getPathAndLine());
        }
        // The system id is taken as the body text with no check, so whatever text the element
        // holds is returned by getSystemId.
        systemId = XmlUtils.getChildNode(locatorNode, SYSTEM_ID).getBodyText();
    }

    // interface SourceLocator

    /**
     * @return null
     */
    public String getPublicId() {
        // Test-case locators record no public id, so this is always null.
        return null;
    }

    /**
     * @return the value contained in the &lt;system-id&gt; element.
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @return the value contained in the &lt;line&gt; element.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @return the value contained in the &lt;column&gt; element.
     */
    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Utility function for adding &lt;locator&gt; subelement to a &lt;failure&gt;
     * node.
     *
     * @param failureNode the &lt;failure&gt; node to be added to.
     * @param sourceLocator the source locator to base the information on.
     *      May be null, in which case nothing is added.
     */
    public static void addLocatorNode(ObjectTreeNode failureNode,
            SourceLocator sourceLocator) {
        // Writes the same three children that the constructor reads, so a node written here can be
        // read back by the constructor.
        if (sourceLocator != null) {
            ObjectTreeNode locatorNode = failureNode.addChild(LOCATOR);
            locatorNode.addChild(LINE).setBodyText(
                    String.valueOf(sourceLocator.getLineNumber()));
            locatorNode.addChild(COLUMN).setBodyText(
                    String.valueOf(sourceLocator.getColumnNumber()));
            locatorNode.addChild(SYSTEM_ID).setBodyText(
                    sourceLocator.getSystemId());
        }
    }

}
