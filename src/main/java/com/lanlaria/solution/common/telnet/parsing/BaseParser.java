package com.lanlaria.solution.common.telnet.parsing;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for telnet parsers that handles the following:
 * <ul>
 * <li>checking ignored lines</li>
 * <li>checking template lines</li>
 * <li>converting command names to element names</li>
 * </ul>
 */
public abstract class BaseParser implements TelnetParser {

    /** Debugging support. */
    private Debug db;

    /**
     * templates and templateFields are parallel lists. Index h in one matches index h in the
     * other, so they must only ever be added to together.
     */
    private List<MessageFormat> templates = new ArrayList<>();

    private List<String[]> templateFields = new ArrayList<>();

    private List<String> ignores = new ArrayList<>();

    public BaseParser() {}

    /**
     * Constructor that accepts a parent debug object.
     * 
     * @param parentDebug
     */
    public BaseParser(Debug parentDebug) {
        setParentDebug(parentDebug);
    }

    public void setParentDebug(Debug parentDebug) {
        // db stays null until a parent debug is set. The preprocess and debug methods then fail
        // with a NullPointerException, so the no-arg constructor needs setParentDebug called
        // before use.
        this.db = DebugFactory.getDebug(parentDebug, getClass());
    }

    public String toXML(String response) throws TelnetParseException {
        // With a null command, each parser names its root by its own fallback ("table", "details").
        ObjectTreeNode tableNode = processResponse(null, null, response);
        return new ObjectTreeXMLAdapter().toEscapedXML(tableNode);
    }

    public String processResponse(String command, String response)
            throws TelnetParseException {
        ObjectTreeNode tableNode = processResponse(null, command, response);
        return new ObjectTreeXMLAdapter().toEscapedXML(tableNode);
    }

    public abstract ObjectTreeNode processResponse(ObjectTreeNode parentNode,
            String command, String response) throws TelnetParseException;

    /**
     * Add a template message to be parsed by handlers, together with the names
     * of its fields.
     * 
     * @param format
     *            the <code>MessageFormat</code> pattern to add
     * @param fieldNames
     *            the names to use for the template fields
     */
    public void addTemplate(String format, String[] fieldNames) {
        templates.add(new MessageFormat(format));
        templateFields.add(fieldNames);
    }

    /**
     * Tell the parser to ignore lines that contain a given token. Does a
     * case-insensitive check.
     * 
     * @param ignore
     *            token to ignore
     */
    public void addIgnore(String ignore) {
        // Tokens are stored upper-cased so that isIgnored only has to upper-case the line.
        ignores.add(ignore.toUpperCase());
    }

    /**
     * Check a line for blank content, ignore tokens and templates. If the line
     * is blank, ignored or matches a template, return true.
     * 
     * @param line
     *            the line to preprocess
     * @return true means that the line was preprocessed (e.g. ignored or
     *         template matched) and should not be processed further
     */
    protected boolean preprocess(ObjectTreeNode parentNode, String command,
            String line) {
        String trimmedLine = line.trim();
        if (trimmedLine.length() == 0) {
            return true;
        }
        // The ignore check runs on the untrimmed line, but since it is a substring check,
        // surrounding spaces only matter when a token itself contains spaces.
        if (isIgnored(line)) {
            return true;
        }
        // Templates are tried in the order they were added, and the first one that parses wins. A
        // broad pattern added early hides any later ones.
        for (int h = 0; h < templates.size(); h++) {
            MessageFormat format = templates.get(h);
            try {
                // MessageFormat.parse may match a leading portion of the line, so trailing text
                // after a match does not stop the template from applying.
                Object[] fieldValues = format.parse(trimmedLine);
                db.out("Template line \"" + line + "\" matched", 5);
                String[] fieldNames = templateFields.get(h);
                // If there are more parsed values than names, the extra values are logged and
                // dropped. A null or blank name also drops its value, which is how a template
                // discards a field.
                for (int f = 0; f < fieldValues.length; f++) {
                    String fieldName = null;
                    if ((fieldNames != null) && (fieldNames.length > f)) {
                        fieldName = fieldNames[f];
                    }
                    if ((fieldName != null) && (fieldName.trim().length() > 0)) {
                        // parentNode must be non-null once a template matches, or this throws.
                        ObjectTreeNode fieldNode = parentNode.addChild(
                                fieldName);
                        fieldNode.setBodyText(String.valueOf(fieldValues[f]));
                    } else {
                        if (fieldValues[f] != null) {
                            db.out(command + ": Omitting template field[" + f
                                    + "] (" + fieldValues[f]
                                            + ") - no field name available",
                                    2);
                        }
                    }
                }
                return true;
            } catch (ParseException pe) {
                // move along
            }
        }
        return false;
    }

    /**
     * Check whether a line should be ignored.
     * 
     * @param line
     * @return true if the line was found in the ignores and output was written
     *         to the debug stream.
     */
    private boolean isIgnored(String line) {
        String upperLine = line.toUpperCase();
        for (int i = 0; i < ignores.size(); i++) {
            if (upperLine.indexOf(ignores.get(i)) >= 0) {
                db.out("Ignoring line: " + line, 5);
                return true;
            }
        }
        return false;
    }

    /**
     * Update element names to be compatible with old-style implementation.
     * 
     * @param name
     *            the name of the command/result
     * @return the command name in a compatible format
     */
    protected String nameToElements(String name) {
        // Every run of space, dash, slash, '(' or '#' collapses to one dash, ')' and other
        // punctuation are dropped, and letters and digits are lowercased. Example: "ATM PVCs
        // (Base) #" becomes "atm-pvcs-base".
        StringBuffer buf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            switch (ch) {
                case ' ':
                case '-':
                case '/':
                case '(':
                case '#':
                    if (buf.length() > 0) {
                        // No dash goes at the start, after another dash, or straight after a
                        // comma, so "a, b" yields "a,b" and not "a,-b".
                        if ("-,".indexOf(buf.charAt(buf.length() - 1)) < 0) {
                            buf.append('-');
                        }
                    }
                    break;
                case ',':
                    buf.append(ch);
                    break;
                case ')':
                    break;
                default:
                    if (Character.isLetterOrDigit(ch)) {
                        buf.append(Character.toLowerCase(ch));
                    }
                    break;
            }
        }
        if (buf.length() > 0) {
            // Only one trailing dash or comma is removed, which is enough because a dash is never
            // appended after a dash or a comma.
            if ("-,".indexOf(buf.charAt(buf.length() - 1)) >= 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
        }
        return buf.toString();
    }

    protected void debug(String message, int level) {
        db.out(message, level);
    }

}
