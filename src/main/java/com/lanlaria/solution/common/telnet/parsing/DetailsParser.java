package com.lanlaria.solution.common.telnet.parsing;

import axiom.utils.Debug;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses details in the following format:
 * 
 * <pre>
 * 2d address: 172.16.0.20
 * ATM PVCs Base Address:  156
 * </pre>
 * 
 * Names run up to the first colon (':'). If a name contains text in
 * parentheses, that text is used as the name instead.
 * 
 * Resulting XML will look like the following, with names made lowercase and
 * spaces and similar separators replaced by dashes.
 * 
 * <pre>
 * &lt;details&gt;
 * &lt;2d-address&gt;172.16.0.20&lt;/2d-address&gt;
 * &lt;atm-pvcs-base-address&gt;156&lt;/atm-pvcs-base-address&gt;
 * &lt;/details&gt;
 * </pre>
 * 
 * @deprecated
 */
@Deprecated
public class DetailsParser extends BaseParser {

    public DetailsParser() {
    }

    /**
     * Constructor that accepts a parent debug object.
     * 
     * @param parentDebug
     */
    public DetailsParser(Debug parentDebug) {
        super(parentDebug);
    }

    /**
     * Process the response from a details command.
     * 
     * @param parentNode
     *            the object tree node representing the XML element into which
     *            this data should be put. If null, create a new node in
     *            which to put any elements found.
     * @param command
     *            the name of the command that generated the response - used to
     *            generate the details node name
     * @param response
     *            the text returned by the CLI command
     * @return the node holding the parsed details
     */
    @Override
    public ObjectTreeNode processResponse(ObjectTreeNode parentNode,
            String command, String response) throws TelnetParseException {
        ObjectTreeNode detailsNode;
        // The command name becomes the element name of the details node, for example "show ip"
        // gives "show-ip"; a blank command falls back to the tag "details".
        String tagName = command != null && command.trim().length() > 0 ? nameToElements(command) : "details";
        if (parentNode == null) {
            detailsNode = new ObjectTreeNode(tagName);
        } else {
            detailsNode = parentNode.addChild(tagName);
        }
        BufferedReader br = new BufferedReader(new StringReader(response));
        String line;
        Set<String> fieldNames = new HashSet<String>();
        try {
MAIN:
            while ((line = br.readLine()) != null) {
                // Preprocessing runs before the colon check, so template fields are added to
                // detailsNode directly and are not counted in fieldNames for duplicate detection.
                if (preprocess(detailsNode, command, line)) {
                    continue;
                }
                // The name runs only up to the first colon. Later colons stay in the value, so
                // "time: 10:30" gives the name "time" and the value "10:30".
                int colon = line.indexOf(':');
                if (colon < 0) {
                    debug("Skipping line \"" + line + "\" - no colon found", 3);
                    continue;
                }
                String fieldName = line.substring(0, colon).trim();
                int leftBracket = fieldName.indexOf('(');
                int rightBracket = fieldName.indexOf(')');
                // The first '(' and the first ')' are used, and only when ')' comes at least two
                // characters after '('. So "Base (vci) addr" becomes "vci", while "a()" and a ')'
                // that comes before '(' keep the whole name.
                if ((leftBracket >= 0) && (rightBracket >= 0)
                        && (rightBracket - leftBracket > 1)) {
                    fieldName = fieldName.substring(leftBracket + 1,
                            rightBracket);
                }
                fieldName = nameToElements(fieldName);
                // The first occurrence of a name wins, and later lines that map to the same
                // element name are dropped. A name that maps to "" is also added at most once.
                if (!fieldNames.add(fieldName)) {
                    debug("Skipping line \"" + line + "\" - "
                            + "(duplicate field name " + fieldName + ")", 3);
                    continue MAIN;
                }
                ObjectTreeNode fieldNode = detailsNode.addChild(fieldName);
                fieldNode.setBodyText(line.substring(colon + 1).trim());
            }
            return detailsNode;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new TelnetParseException(1,
                    "Failed to read data from \"" + command + "\": "
                            + ex.toString());
        }
    }

}
