package com.lanlaria.solution.common.xml;

import com.lanlaria.solution.functions.ObjectTreeNode;

import org.w3c.dom.Node;

/**
 * A fault in XML content. Given a DOM node, the message ends with the node's element path; given
 * an ObjectTreeNode, the node is kept for getNode().
 */
public class XmlParseException extends Exception {

    /**
     * Not serialized: a deserialized copy returns null from getNode().
     */
    private transient ObjectTreeNode node;

    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(String message, Node node) {
        super(withPath(message, node));
    }

    public XmlParseException(String message, ObjectTreeNode node) {
        super(message);
        this.node = node;
    }

    /**
     * @return the node given to the constructor, or null
     */
    public ObjectTreeNode getNode() {
        return node;
    }

    /**
     * Appends the element names from the document element down to node, e.g. " at
     * /scripts/script/send", when node is an element.
     */
    private static String withPath(String message, Node node) {
        StringBuilder path = new StringBuilder();
        // Stops at the first node that is not an element, so the document node is left out. A text
        // or attribute node gives the message unchanged.
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            path.insert(0, n.getNodeName()).insert(0, '/');
        }
        return (path.length() > 0) ? message + " at " + path : message;
    }
}
