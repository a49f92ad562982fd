package com.lanlaria.solution.common.tl1;

import axiom.net.tl1.TL1QuotedResponseLine;
import axiom.net.tl1.TL1Response;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conversions between XML and TL1.
 *
 * A command element
 * <pre>
 * &lt;command verb="ENT-T1" tid="NE1" aid="T1-1-1" ctag="12"&gt;
 *     &lt;block&gt;&lt;param&gt;SF&lt;/param&gt;&lt;param name="DESC"&gt;to site 4&lt;/param&gt;&lt;/block&gt;
 * &lt;/command&gt;
 * </pre>
 * gives "ENT-T1:NE1:T1-1-1:12::SF,DESC=\"to site 4\";" (the blocks follow the empty general
 * block). A response becomes
 * <pre>
 * &lt;tl1-response command="..." tid="NE1" date="..." time="..." ctag="12" completion-code="COMPLD"&gt;
 *     &lt;line&gt;&lt;block&gt;&lt;param&gt;T1-1-1&lt;/param&gt;&lt;/block&gt;&lt;block&gt;&lt;param name="PST"&gt;IS&lt;/param&gt;&lt;/block&gt;&lt;/line&gt;
 * &lt;/tl1-response&gt;
 * </pre>
 * with a line for each quoted line of the response.
 */
public class SolutionsTL1Utils
{
    /**
     * Characters that make a parameter value a quoted text string.
     */
    private static final String QUOTED_CHARACTERS = " ,:;=\"\t";

    private Debug db;

    /**
     * Constructs the utilities.
     *
     * @param parentDebug Parent debug (may be null).
     */
    public SolutionsTL1Utils(Debug parentDebug)
    {
        this.db = DebugFactory.getDebug(parentDebug, getClass());
    }

    /**
     * Converts the first element of the nodes, a command element, into a TL1 command.
     *
     * @param nodes The nodes from the stylesheet.
     * @return The TL1 command text, ending with ';'.
     * @throws IllegalArgumentException if the nodes hold no element.
     */
    public String xmlToCommand(NodeList nodes)
    {
        // Text and comment nodes before the command are skipped. Only the first element is
        // converted, and any later ones are ignored.
        for (int i=0; i<nodes.getLength(); ++i) {
            if (nodes.item(i) instanceof Element) {
                Element command = (Element) nodes.item(i);
                // An absent attribute reads as an empty string, so its field is empty but its
                // colon stays: with no aid the command becomes "VERB:NE1::12".
                StringBuilder text = new StringBuilder(command.getAttribute("verb"));
                text.append(':').append(command.getAttribute("tid"));
                text.append(':').append(command.getAttribute("aid"));
                text.append(':').append(command.getAttribute("ctag"));
                List<Element> blocks = children(command, "block");
                // With no blocks, the general block's colon is left out too. For example,
                // "RTRV-HDR:NE1::5;".
                if (!blocks.isEmpty()) {
                    // The general block stays empty.
                    text.append(':');
                }
                for (Element block : blocks) {
                    // Each block starts with its own colon, and its params are separated by
                    // commas.
                    text.append(':');
                    String separator = "";
                    for (Element param : children(block, "param")) {
                        text.append(separator);
                        if (param.hasAttribute("name")) {
                            text.append(param.getAttribute("name")).append('=');
                        }
                        text.append(quote(param.getTextContent()));
                        separator = ",";
                    }
                }
                text.append(';');
                db.out("TL1 command from XML: " + text, 5);
                return text.toString();
            }
        }
        throw new IllegalArgumentException("No TL1 command element in the XML given");
    }

    /**
     * Converts a TL1 response into an XML tree.
     *
     * @param parent Node to add the response node to (null for a new tree).
     * @param tl1Command The command text.
     * @param response The response.
     * @param elementName Name of the response node (null for "tl1-response").
     * @return The response node.
     */
    public ObjectTreeNode tl1ResponseToXml(ObjectTreeNode parent,
                                           String tl1Command,
                                           TL1Response response,
                                           String elementName)
    {
        String name = (elementName != null) ? elementName : "tl1-response";
        // With no parent, the response node becomes the root of a new tree.
        ObjectTreeNode node = (parent != null) ? parent.addChild(name) : new ObjectTreeNode(name);
        setMetadata(node, "command", tl1Command);
        setMetadata(node, "tid", response.getTargetID());
        setMetadata(node, "date", response.getDate());
        setMetadata(node, "time", response.getTime());
        setMetadata(node, "ctag", response.getCorrelationTag());
        setMetadata(node, "completion-code", response.getCompletionCode());
        for (TL1QuotedResponseLine line : response.getQuotedLines()) {
            ObjectTreeNode lineNode = node.addChild("line");
            for (int b=0; b<line.getBlockCount(); ++b) {
                ObjectTreeNode blockNode = lineNode.addChild("block");
                for (String param : line.getBlock(b)) {
                    ObjectTreeNode paramNode = blockNode.addChild("param");
                    // A param only has a name when its '=' comes after the first character and
                    // before any quote. For example, DESC="a=b" gives the name DESC and the value
                    // a=b, while "x=y" gets no name.
                    int equals = param.indexOf('=');
                    int quote = param.indexOf('"');
                    if (equals > 0 && (quote < 0 || equals < quote)) {
                        paramNode.setMetadata("name", param.substring(0, equals));
                        param = param.substring(equals + 1);
                    }
                    // Only one pair of enclosing quotes is removed. A lone '"' is kept, and
                    // escaped quotes inside the value are left as they are.
                    if (param.length() >= 2 && param.startsWith("\"") && param.endsWith("\"")) {
                        param = param.substring(1, param.length() - 1);
                    }
                    paramNode.setBodyText(param);
                }
            }
        }
        return node;
    }

    private void setMetadata(ObjectTreeNode node, String name, String value)
    {
        // Header fields that the response lacks are left out rather than written as text.
        if (value != null) {
            node.setMetadata(name, value);
        }
    }

    /**
     * The value, as a quoted text string when it holds spaces or TL1 separators.
     */
    private String quote(String value)
    {
        // An empty value, or one with no listed character, is written without quotes.
        for (int i=0; i<value.length(); ++i) {
            if (QUOTED_CHARACTERS.indexOf(value.charAt(i)) >= 0) {
                // For example, to site 4 becomes "to site 4", and a"b becomes "a\"b".
                return "\"" + value.replace("\"", "\\\"") + "\"";
            }
        }
        return value;
    }

    /**
     * The child elements of the given name.
     */
    private List<Element> children(Element parent, String name)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Elements are matched by local name, so namespaced <block> and <param> elements also
            // count. Nodes made without namespace support have no local name, so their node name
            // is used instead.
            String childName = (child.getLocalName() != null) ? child.getLocalName() : child.getNodeName();
            if (child instanceof Element && name.equals(childName)) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
