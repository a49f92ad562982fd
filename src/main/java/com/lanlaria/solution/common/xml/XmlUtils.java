package com.lanlaria.solution.common.xml;

import axiom.safe.exceptions.SafeException;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseSourceLocator;
import com.lanlaria.solution.common.xsl.SolutionsTransformerException;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for handling XML processing.
 */
public class XmlUtils {

    /** solution XML namespace URI */
    public static final String SOLUTIONS_XML_NS_URI = "http://www.lanlaria.com/solutions/xml";
    
    /** system property for instantiating schema language object */
    public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    /** system property for what schema to use for the given source xml instance */
    public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    
    /** property name controlling XML validation logging */
    public static final String XML_VALIDATION_LOGGING = "XML_VALIDATION_LOGGING";
    
    /** property name for the XML validation debug level */
    public static final String XML_VALIDATION_DEBUG_LEVEL = "XML_VALIDATION_DEBUG_LEVEL";

    /* -- Solution specific constants --- */
    public static final String UPLOAD = "upload";
    public static final String SEARCHES = "searches";
    public static final String REFERENCES = "references";
    public static final String REFERENCE = "reference";
    public static final String DEVICE = "device";
    public static final String OBJECT = "object";
    public static final String ATTRIBUTE = "attribute";
    public static final String SEARCH = "search";
    public static final String LINKS = "links";
    public static final String LINK = "link";
    public static final String ID = "id";
    public static final String IDREF = "idref";
    public static final String MAX_OBJECTS = "max_objects";
    public static final String DIRECT_CHILD = "direct_child";
    public static final String DIRECT_UPDATE = "direct_update";
    public static final String DELETE_IF_LEAF = "delete_if_leaf";
    public static final String ENTRY_OBJECT = "entry_object";
    public static final String IGNORE_CHILDREN = "ignore_children";
    public static final String IGNORE_LINKS = "ignore_links";
    public static final String INDEXED = "indexed";
    public static final String SEARCH_HINT = "search_hint";
    public static final String TYPE = "type";
    public static final String DIRECTION = "direction";
    public static final String TO = "TO";
    public static final String FROM = "FROM";
    public static final String IGNORE_NOT_FOUND = "ignore_not_found";
    public static final String L = "L";
    public static final String P = "P";
    public static final String DELETE = "delete";
    
    /* Used for failure XML <exception> documents */
    public static final String MESSAGE = "message";
    public static final String EXCEPTION_CLASS = "exception-class";
    public static final String CAUSE = "cause";
    public static final String REPLACE_VALUE = "replace-value";
    public static final String SAFE_EXCEPTION_ID = "id";
    public static final String STACK_TRACE = "stack-trace";

    /** Output XML property indicating whether or not to indent results. */
    public static final String INDENT = "indent";
    /** Output XML property indicating whether or not to omit the XML declaration. */
    public static final String OMIT_XML_DECLARATION = "omit-xml-declaration";
    public static final String XALAN_INDENT_AMOUNT = "xalan:indent-amount";        
    
    /** Standard flags */
    public static final String Y = "Y";
    public static final String N = "N";
    public static final String YES = "yes";
    public static final String NO = "no";
    
    /* -- End of Solution specific constants --- */
    
    
    /**
     * Private constructor to prevent instantiation 
     */
    private XmlUtils() {
    }
    
    /**
     * Decodes XML content by replacing XML entities with their corresponding
     * characters.
     * 
     * @param content  The input string to decode.
     * @return The decoded string with XML entities replaced by their
     *  corresponding characters.
     */
    public static String decode(String content) {
        StringBuffer buf = new StringBuffer("");
        int pos = 0;
        int stopIndex = 0;
        // Scans entity by entity: text before each '&' is copied as is, then the span up to the
        // next ';' is matched. Example: "a&lt;b" gives "a<b"; "x&foo;y" keeps "&foo;" unchanged.
        while ((stopIndex = content.indexOf('&', pos)) != -1) {
            buf.append(content.substring(pos, stopIndex));
            pos = content.indexOf(';', stopIndex);
            // An '&' with no later ';' ends the scan; rewinding pos to the '&' makes the final
            // append copy the rest verbatim, so "a&b" decodes to "a&b".
            if (pos == -1) {
                pos = stopIndex;
                break;
            }
            String entity = content.substring(stopIndex, pos + 1);
            if (entity.equals("&lt;")) { 
                buf.append('<');                
            } else if (entity.equals("&gt;")) { 
                buf.append('>');                                    
            } else if (entity.equals("&amp;")) { 
                buf.append('&');                                    
            } else if (entity.equals("&quot;")) { 
                buf.append('"');                                    
            } else if (entity.equals("&apos;")) { 
                buf.append('\'');                                    
            } else {
                buf.append(entity);
            }
            // Step past the ';' so the next search and the tail copy start after the entity.
            // Entities are decoded only once, so "&amp;lt;" becomes "&lt;", not "<".
            pos++;
        }
        // Copies whatever follows the last entity, or the whole input when it has no '&'. A null
        // content fails on the first indexOf, unlike encode, which returns null.
        buf.append(content.substring(pos));
        return buf.toString();
        
    }
    
    /**
     * Encodes string content so that it is XML safe. Content is encoded such
     * that the following characters are replaced by equivalent XML entities:
     * <Ul>
     * <Li>&lt; --&gt; &amp;lt;</Li>
     * <Li>&gt; --&gt; &amp;gt;</Li>
     * <Li>' --&gt; &amp;apos;</Li>
     * <Li>" --&gt; &amp;quot;</Li>
     * <Li>&amp; --&gt; &amp;amp;</Li>
     * </UL>
     * @param content The input string to encode.
     * @return The encoded string based on the encoding rules described above.
     */
    public static String encode(String content) {

        // Short-circuit encoding if we detect no entities at all
        if (content == null) {
            return null;
        } else if ( (content.indexOf('<') < 0) && (content.indexOf('&') < 0) && 
                    (content.indexOf('>') < 0) && (content.indexOf('"') < 0) &&
                    (content.indexOf('\'') < 0)) {
            return content;   // No need to encode if there are no entities.
        }
        StringBuffer buf = new StringBuffer();
        // Each character is mapped once in a single pass, so '&' in the input never double-encodes
        // entities produced here. Example: "a<&b" becomes "a&lt;&amp;b".
        for (int i=0; i<content.length(); i++) {
            char c = content.charAt(i);
            switch (c) {
                case '<' :
                    buf.append("&lt;");
                    break;
                    
                case '>' :
                    buf.append("&gt;");
                    break;
                    
                case '\'' :
                    buf.append("&apos;");
                    break;
                    
                case '"' :
                    buf.append("&quot;");
                    break;
                    
                case '&' :
                    buf.append("&amp;");
                    break;

                default :
                    buf.append(c);
            }
        }
        return buf.toString();
    }
    
    /**
     * Determines whether the passed in string is a valid XML element name.
     * @param v The string to check.
     * @return True if the string is a valid XML element name.
     */
    public static boolean isValidElementName(String v) {
        
        // Must not be empty and must start with a letter
        if ((v.trim().length() == 0) || !Character.isLetter(v.trim().charAt(0))) {
            return false;
        }
        
        // Must only contain alphanumeric, hyphen and underscore
        for (int i=1; i < v.length(); ++i) {
            char c = Character.toUpperCase(v.charAt(i));
            if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-_".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Replaces all CDATA sections with their encoded equivalents.
     * @param input The input string from which to replace content.
     * @return New string with all CDATA constructs replaced.
     */
    public static String replaceCData(String input) {
        
        final String cdataPrefix = "<![CDATA[";
        final String cdataSuffix = "]]>";
        // Matching runs on an upper-cased copy so "<![cdata[" is also found, while substrings are
        // taken from the original input so content keeps its case. This relies on upper-casing
        // keeping the string length unchanged for the input.
        String inputUpper = input.toUpperCase();
        
        // Replace CDATA_START and CDATA_END with encoded content inside
        StringBuffer buf = new StringBuffer();
        int startIndex = -1;
        int lastEndIndex = 0;
        while ( (startIndex = inputUpper.indexOf(cdataPrefix, lastEndIndex)) >= 0) {
            // The suffix search starts after the prefix so the "]]" inside a prefix can never be
            // taken as the end.
            int endIndex = inputUpper.indexOf(cdataSuffix, 
                                              startIndex + cdataPrefix.length());
            // An unterminated section is rejected rather than copied through, and the message
            // shows the input from the unmatched prefix on.
            if (endIndex < 0) {
                throw new IllegalArgumentException(cdataPrefix + " has no matching " +
                                                   cdataSuffix + " : " + 
                                                   input.substring(startIndex));
            }
            // Text between sections is copied unchanged; only the section body is entity-encoded
            // and the CDATA markers are dropped. Example: "x<![CDATA[a<b]]>y" becomes "xa&lt;by".
            buf.append(input.substring(lastEndIndex, startIndex));
            buf.append(encode(input.substring(startIndex + cdataPrefix.length(), 
                                              endIndex)));
            lastEndIndex = endIndex + cdataSuffix.length();
        }
        buf.append(input.substring(lastEndIndex));
        return buf.toString();
    }

    /**
     * Gets the value of a boolean attribute for the passed in XML node.
     * @param node Element to search for boolean attribute.
     * @param attributeName Name of attribute to retrieve the boolean value for.
     * @param defaultValue Value to return when no specific flag is found.
     * @return Value of the boolean attribute.
     */
    public static boolean getBooleanAttribute(Element node, String attributeName, 
                                              boolean defaultValue) {
        String attValue = node.getAttribute(attributeName);
        // A missing attribute yields an empty string from the DOM, which isTrue maps to
        // defaultValue.
        return isTrue(attValue, defaultValue);
    }

    /**
     * Interprets the passed in string as a boolean flag.
     * @param v String value to interpret.
     * @param defaultValue Value to return when no specific flag is found.
     * @return True if the attribute is not empty and starts with
     *  'y' or 't', or equals '1'.
     */
    public static boolean isTrue(String v, boolean defaultValue) {
        boolean result = defaultValue;
        // Null or blank keeps the default; any other value decides the result, so "no", "false"
        // and "0" all give false even when the default is true. Only a leading Y or T, or exactly
        // "1", counts as true.
        if ( (v != null) && (v.trim().length() > 0)) {
            v = v.toUpperCase();
            result = (v.startsWith("Y") || v.startsWith("T") || v.equals("1"));
        }
        return result;
    }

    /**
     * Gets the value of an integer attribute for the passed in XML node.
     * The attribute is converted to an integer value. The default value
     * is returned if the attribute is the empty String.
     * @param node Node for which to find the attribute.
     * @param attributeName Name of the attribute to convert to 
     * an integer.
     * @param defaultValue Default value to be returned when no specific
     *  attribute value exists.
     * @return Integer attribute value, or default if there is no value.
     * @throws XmlParseException if the attribute is not in correct format for
     *  integer.
     */
    public static int getIntAttribute(Element node, String attributeName,
                                      int defaultValue) throws XmlParseException {
        String attValue = node.getAttribute(attributeName);
        int result = defaultValue;
        // A blank or absent attribute returns the default; otherwise the raw value is parsed
        // untrimmed, so " 5" is rejected as malformed rather than read as 5.
        if ( (attValue != null) && (attValue.trim().length() > 0)) {
            try {
                // Values outside the int range also throw NumberFormatException and are reported
                // as illegal.
                result = Integer.parseInt(attValue);
            } catch (NumberFormatException ex) {
                throw new XmlParseException("Illegal integer value for " + "\"" + attributeName + "\"" +
                                    " on node <" + node.getNodeName() + ">", node);
            }
        }
        return result;
    }

    /**
     * Gets the value of a long attribute for the passed in XML node.
     * The attribute is converted to a long value. The default value
     * is returned if the attribute is the empty String.
     * @param node Node for which to find the attribute.
     * @param attributeName Name of the attribute to convert to 
     * a long.
     * @param defaultValue Default value to be returned when no specific
     *  attribute value exists.
     * @return Long attribute value, or default if there is no value.
     * @throws XmlParseException if the attribute is not in correct format for
     *  long.
     */
    public static long getLongAttribute(Element node, String attributeName,
                                        long defaultValue) throws XmlParseException {
        String attValue = node.getAttribute(attributeName);
        long result = defaultValue;
        // Same rules as getIntAttribute: blank gives the default, padded or out-of-range values
        // raise XmlParseException.
        if ( (attValue != null) && (attValue.trim().length() > 0)) {
            try {
                result = Long.parseLong(attValue);
            } catch (NumberFormatException ex) {
                throw new XmlParseException("Illegal long value for " + "\"" + attributeName + "\"" +
                                    " on node <" + node.getNodeName() + ">", node);
            }
        }
        return result;
    }

    /**
     * Gets the string value of an element, which is stored in a subnode. This
     * method assumes that the first content under the element is text.
     * @param node Input XML node from which to retrieve text.
     * @return Text based value.
     */
    public static String getElementText(Element node) {
        String result = null;
        if (node != null) {
            Node child = node.getFirstChild();
            // Only a first child that is a plain text node is read; a leading comment, element or
            // CDATA section gives null, and text split across several nodes returns just the first
            // part.
            if ( (child != null) && (child.getNodeType() == Node.TEXT_NODE)) {
                result = ((Text)child).getData();
            }
        }
        return result;
    }
    
    /**
     * Sets an element's text content.
     * @param node Element in which to set the text.
     * @param value New value for the element.
     */
    public static void setElementText(Element node, String value) {
        
        // Remove text child if any
        NodeList nl = node.getChildNodes();
        // Removing a child shifts the live NodeList down by one, so a text node right after a
        // removed one is skipped by this loop.
        for (int i=0; i<nl.getLength(); i++) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                node.removeChild(child);
            }
        }
        
        // Set data of the child
        Text textNode = node.getOwnerDocument().createTextNode(value);
        node.appendChild(textNode);
    }
       
    /**
     * Gets child XML element with corresponding name.
     * @param node Node for which to search for child element.
     * @param elementName Retrieves element with the given name.
     * @return Element found if any, or null otherwise.
     */
    public static Element getChildElement(Element node, String elementName) {
        NodeList nl = node.getChildNodes();
        return getChildElement(nl, elementName);
    }    
    
    /**
     * Gets child XML element with the corresponding name from the given node list.
     * Note that only elements are returned, i.e. no text or CDATA is looked at.
     * @param nodeList Node list to search for child elements.
     * @param elementName Retrieves element with the given name.
     * @return Element found if any, or null otherwise.
     */
    public static Element getChildElement(NodeList nodeList, String elementName) {
        // Returns the first match by local name, ignoring namespace, and skips non-element nodes;
        // later duplicates are not reported.
        for (int i=0; i<nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if ( (Node.ELEMENT_NODE == child.getNodeType()) &&
                  elementName.equals(getLocalName( (Element)child))) {
                return (Element)child;
            }
        }
        return null;
    }
    
    /**
     * Gets child XML element with the corresponding name from the given node list.
     * Note that only elements are returned, i.e. no text or CDATA is looked at.
     * This method is more strict and requires an element to be present.
     * 
     * @param nodeList Node list to search for child elements.
     * @param elementName Retrieves element with the given name.
     * @return Element found.
     */
    public static Element getRequiredChildElement(NodeList nodeList, String elementName)
        throws XmlParseException {
        Element result = null;
        int resultCount = 0;
        // Every child is scanned and counted so that duplicates can be rejected; the last match is
        // kept but is returned only when it is the sole one.
        for (int i=0; i<nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if ( (Node.ELEMENT_NODE == child.getNodeType()) &&
                  elementName.equals(getLocalName( (Element)child))) {
                result = (Element)child;
                resultCount++;
            }
        }
        
        // Both zero and more than one match fail, and the message gives the count found.
        if (resultCount != 1) {
            throw new XmlParseException("Expected single <" + elementName + "> element, found " + resultCount);
        }
        return result;
    }

    /**
     * Extracts any location information from the passed in exception,
     * including both line numbers and file name (if they exist).
     * @param xslFileName Filename of the XSL that was transformed.
     * @param ex Exception to determine location of.
     * @return String representing the source location of the exception.
     */
    public static String extractLocation(String xslFileName, Throwable ex) {

        // Bail right away if there's nothing to find
        if (ex == null) {
            return "";
        }
        
        // Check the SolutionsTransformerException
        if (ex instanceof SolutionsTransformerException) {
            // A non-blank location already held by this exception type wins; a blank one falls
            // through, since it also extends a checked type below.
            String locationString = ((SolutionsTransformerException)ex).getLocationString();
            if ( (locationString != null) && (locationString.trim().length() > 0)) {
                return locationString;
            }
        }
        
        // Check the TransformerException
        if (ex instanceof TransformerException) {
            TransformerException te = (TransformerException)ex;
            
            // There may be something contained within the exception
            if (te.getException() != null) {
                String loc = extractLocation(xslFileName, te.getException());
                if ( (loc != null) && (loc.trim().length() > 0)) {
                    return loc;
                }
            } 
            
            // If there is a source locator then we have a location
            if ( (te.getLocator() != null) && 
                 ( (te.getLocator().getSystemId() != null) ||
                   (te.getLocator().getLineNumber() >= 0))) {
                return te.getLocationAsString();
            } 
            return null;
        }
        
        // Check the SAXParseException
        if (ex instanceof SAXParseException) {
            SAXParseException spe = (SAXParseException)ex;
            int lineNo = spe.getLineNumber();
            String fileName = spe.getSystemId();
            // Without a system id the caller's XSL file name is used. Example: null id, xsl
            // "a.xsl", line 12 gives "a.xsl, line 12"; with no name either, just "line 12".
            if ( (fileName == null) || (fileName.trim().length() == 0)) {
                fileName = xslFileName;
            }
            return ( (fileName != null) ? (fileName + ", ") : "") + "line " + lineNo;
            
        }
        
        // Recursively check the SAXException until we come back with null
        if (ex instanceof SAXException) {
            // A SAXException with no wrapped exception recurses on null and so returns "".
            return extractLocation(xslFileName, ((SAXException)ex).getException());
        }
        
        // As a last ditch effort, try to use reflection to uncover the nested exception
        try {
            Method meth = ex.getClass().getMethod("getException", (Class[])null);
            Throwable nestedException = (Throwable)meth.invoke(ex, (Object[])null);
            // Stops an exception that returns itself from recursing forever. Longer cycles are not
            // detected.
            if (nestedException == ex) {
                return "";               // avoid recursive loop on find
            }
            return extractLocation(xslFileName, nestedException);
        } catch (NoSuchMethodException nsme) {
            return "";
        } catch (Exception ex2) {
            // Failures while reflecting are printed and turned into "" so location lookup never
            // throws to its caller.
            ex2.printStackTrace();
            return "";
        }
    }
    
    /**
     * Gets the line number from a DOM node if it exists using
     * reflection. Not all DOM implementations support a getLineNumber()
     * function.
     * 
     * @param node Node from which to retrieve the line number.
     * @return Line number of the node, or -1 if unknown.
     */
    public static int getLineNumber(Node node) {
        int lineNo;
        try {
            // Looked up by reflection because DOM Node has no line-number method; any failure,
            // including a missing method or a non-Number result, gives -1.
            Method meth = node.getClass().getMethod("getLineNumber", (Class[])null);
            lineNo = ((Number)meth.invoke(node, (Object[])null)).intValue();
        } catch (Exception ex) {       // Unable to get line number, that's OK
            lineNo = -1;
        }
        return lineNo;
    }
    
    /**
     * Gets the local name of an element. The local name is defined as the node
     * name with namespace prefix stripped off.
     * @param element Element for which to get local name.
     * @return Local name of the element.
     * @see org.w3c.dom.Node#getLocalName()
     */
    public static String getLocalName(Element element) {
        String name = element.getLocalName();
        // Nodes created without namespace support have no local name, so the full node name,
        // including any prefix, is used instead.
        if (name == null) {
           name = element.getNodeName();
        }
        return name;
    }
    
    /**
     * Creates a new upload root node with the current time already assigned.
     * @return New instance of the upload node.
     */
    public static ObjectTreeNode newUpload() {
        ObjectTreeNode upload = new ObjectTreeNode(UPLOAD);
        // The creation time is stored as epoch milliseconds in decimal text.
        upload.setMetadata("time", String.valueOf(System.currentTimeMillis()));
        return upload;
    }
          
    /**
     * Gets the single <code>&lt;object&nbsp;/&gt;</code> element within a 
     * <code>&lt;device&gt;</code> element.
     *  
     * @param uploadXML Upload node containing the <code>&lt;device&gt;</code> element.
     * @return <code>&lt;object&nbsp;/&gt;</code> element inside
     *  the <code>&lt;device&gt;</code> element.
     */
    public static ObjectTreeNode getDeviceObject(ObjectTreeNode uploadXML)
        throws IllegalArgumentException {
        // Exactly one <device> child is required; getChildNode throws otherwise.
        ObjectTreeNode deviceNode = getChildNode(uploadXML, DEVICE);
        if (deviceNode.getChildCount() == 0) {
            throw new IllegalArgumentException("No child element of " + deviceNode.getPathAndLine());
        }
        // Only the first child of <device> is examined; any later children are ignored.
        ObjectTreeNode deviceChild = deviceNode.getChildAt(0);
        if (OBJECT.equals(deviceChild.getElementName())) {
            return deviceChild;
        } else if (SEARCH.equals(deviceChild.getElementName())) {
            // When the device holds a <search>, the <object> must be its single child of that
            // name.
            return (getChildNode(deviceChild, OBJECT));
        } else {
            throw new IllegalArgumentException("Expecting <" + OBJECT + "> or <" + SEARCH + "> element at " +
                    deviceChild.getPathAndLine());
        }
    }

    /**
     * Gets the single child element with the corresponding name.
     * @param parentNode Node for which to retrieve the child.
     * @param elementName Name of the element the retrieve.
     * @return The single instance found.
     * @throws IllegalArgumentException if there is not exactly one.
     */
    public static ObjectTreeNode getChildNode(ObjectTreeNode parentNode,
                                              String elementName)
        throws IllegalArgumentException {
        // The name is the only filter passed; the null arguments and false leave other criteria
        // unset.
        ObjectTreeNode[] childNodes = parentNode.findChildren(elementName, null, null, null,
                                                              null, null, null, false);
        // Zero or several matches both throw, giving the count and the parent's path and line.
        if (childNodes.length != 1) {
            throw new IllegalArgumentException("Expected single <" + elementName +
                                               "> element, found " + childNodes.length +
                                               " at " + parentNode.getPathAndLine());
        }
        return childNodes[0];
    }
    
    /**
     * Gets a single child element with the corresponding name, if it exists.
     *  
     * @param parentNode Node for which to retrieve the child.
     * @param elementName Name of the element to retrieve.
     * @return Element found if any.
     * @throws IllegalArgumentException if there is more than one instance of the
     *  specific element.
     */
    public static ObjectTreeNode getOptionalChildNode(ObjectTreeNode parentNode,
                                                      String elementName)
        throws IllegalArgumentException {
        ObjectTreeNode[] childNodes = parentNode.findChildren(elementName, null,
                                                              null, null, null, null,
                                                              null, false);
        // Absence is allowed and gives null, but duplicates still throw.
        if (childNodes.length > 1) {
            throw new IllegalArgumentException("Expected single <" + elementName +
                                               "> element, found " + childNodes.length +
                                               " at " + parentNode.getPathAndLine());
        }
        return ( (childNodes.length > 0) ? childNodes[0] : null);
    }
    
    /**
     * Constructs a direct child search based on the search, object, and parent node
     * passed in.
     * 
     * <p>The following steps are taken for the given search parameters:</p>
     * <ul>
     * <li>A reference name is taken from <code>ref</code>, or else from attVal,
     *  or else from the objectClass.</li>
     * <li>A new object instance is added to the <code>searches</code> node
     *  passed in.
     * <ul>
     * <li>The object instance is set to indexed if the indexed flag is on.</li>
     * <li>The ID is set to the reference name so later references can find it.</li>
     * <li>The <code>max_objects</code> is set to 1.</li>
     * <li>The attribute is set if an attribute name is passed in.</li>
     * </ul>
     * </li>
     * <li>A <code>&lt;search&gt;</code> node referencing the reference name and
     *  marked as direct child is added beneath the parent node, holding a new
     *  object of the given class and name.</li>
     * </ul>
     * 
     * @param parentNode Object node to which to add the search.
     * @param searches Searches node to add to.
     * @param objectName Name of the object added under the search.
     * @param objectClass Class of the object to search for.
     * @param attName Name of the attribute to use in the search, or null if none.
     * @param attVal Value of the attribute to use in the search.
     * @param ref Name of the reference to use, or null to generate one automatically.
     * @param indexed True if the search entry is to be marked as indexed.
     * @return The new object node that will hold this new direct child.
     */
    public static ObjectTreeNode directChildSearch(ObjectTreeNode parentNode,
                                                   ObjectTreeNode searches,
                                                   String objectName,
                                                   String objectClass, 
                                                   String attName, 
                                                   String attVal,
                                                   String ref,
                                                   boolean indexed) {
        
        // Derive a reference name when none is given
        if (ref == null) {
            // Reference name falls back from ref to attVal to objectClass. Example: ref null,
            // attVal "eth0" gives id "eth0"; attVal null too gives the class name.
            ref = (attVal != null ? attVal : objectClass);
        }
        
        // Create a new search entry for the direct child
        ObjectTreeNode searchEntry = searches.addChild(objectClass, (String)null);
        if (indexed) {
            searchEntry.setMetadata(INDEXED, Y);
        }
        if (attName != null) {
            searchEntry.setAttribute(attName, attVal);
        }
        // Limits the search to a single object and tags it with ref so the search node below can
        // refer to it by the same value.
        searchEntry.setMetadata(MAX_OBJECTS, "1");
        searchEntry.setMetadata(ID, ref);
        
        // Now create a search to satisfy the reference
        ObjectTreeNode searchNode = parentNode.addChild(SEARCH);
        // The search node points back to the entry through idref, which must equal the id set
        // above.
        searchNode.setMetadata(IDREF, ref);
        searchNode.setMetadata(DIRECT_CHILD, Y);
        // The returned object is the child of the new search node, not the entry in searches.
        return searchNode.addChild(objectClass, objectName);
    }
    
    /**
     * Stores exception related information into XML.
     *  
     * @param exceptionNode ObjectTree node into which to store <code>&lt;exception&gt;</code>
     *  information.
     * @param ex Exception with details to store into the node.
     * @throws IOException if there is a problem calling <code>SafeException.getReplaceValues()</code>.
     */
    public static void setExceptionNode(ObjectTreeNode exceptionNode, Throwable ex) throws IOException {
        // The top-level exception always gets its stack trace.
        addException(exceptionNode, ex, true);
    }
    
    /**
     * Adds an <code>&lt;exception&gt;</code> element based on the given exception.
     *  
     * @param failureNode ObjectTreeNode representing the <code>&lt;exception&gt;</code> element
     *  into which to store action details.
     * @param ex Exception with details to store into the failure node.
     * @param addStack If true add stack traces for the sections of the exception.
     * @throws IOException if there is a problem calling <code>SafeException.getReplaceValues()</code>.
     */
    private static void addException(ObjectTreeNode failureNode, Throwable ex,
                                     boolean addStack) throws IOException {
        
        ObjectTreeNode classNode = failureNode.addChild(EXCEPTION_CLASS);
        // Class and message are written for every level; a null message is passed on as is.
        classNode.setBodyText(ex.getClass().getName());
        
        ObjectTreeNode messageNode = failureNode.addChild(MESSAGE);
        messageNode.setBodyText(ex.getMessage());
        
        // Extract key details from the exception class
        Throwable nested = null;
        if (ex instanceof SafeException) {
            SafeException sex = (SafeException)ex;
            
            // Set the ID on the node followed by replacement values
            ObjectTreeNode idNode = failureNode.addChild(SAFE_EXCEPTION_ID);
            // The error code is written as decimal text before the replace values so that values
            // follow the id in document order.
            idNode.setBodyText(String.valueOf(sex.getErrorCode()));
            String[] replaceValues = getReplaceValues(sex);
            if (replaceValues != null) {
                for (int i=0; i<replaceValues.length; i++) {
                    ObjectTreeNode replaceValueNode = failureNode.addChild(REPLACE_VALUE);
                    // Each value carries its position as an "index" attribute;
                    // recreateReplaceValues rebuilds the array by node order instead.
                    replaceValueNode.setMetadata("index", String.valueOf(i));
                    replaceValueNode.setBodyText(replaceValues[i]);
                }
            }
            nested = sex.getException();                                            
        } else if (ex instanceof TransformerException) {
            TransformerException trex = (TransformerException)ex;
            SourceLocator sourceLocator = trex.getLocator();
            TestCaseSourceLocator.addLocatorNode(failureNode, sourceLocator);
            nested = trex.getException();
        }
        
        // Include the stack trace at this level 
        if (addStack) {
            addStackTrace(failureNode, ex);
        }
        
        // If available, handle any nested exception
        if (nested == null) {
            nested = ex.getCause();
        } 
        // A self-referencing cause is skipped so recursion stops. Deeper cycles are not guarded.
        if ( (nested != null) && (nested != ex)) {     // handle nested exceptions
            boolean addNestedStack = false;
            // A nested exception reached through getCause gets no stack trace of its own, because
            // printStackTrace on the parent already prints its cause chain; exceptions held only
            // by getException are not printed there, so they get one.
            if (nested !=  ex.getCause()) {    // add first nested stack trace
                addNestedStack = true;
            }
            addException(failureNode.addChild(CAUSE), nested, addNestedStack);
        }
    }

    /**
     * Adds stack trace <code>&lt;stack-trace&gt;</code> to the given exception node
     * based on the exception passed in.
     * 
     * @param exceptionNode Parent <code>&lt;exception/&gt;</code> node
     *  into which to store the stack trace.
     * @param ex Exception to store the stack trace of.
     */
    private static void addStackTrace(ObjectTreeNode exceptionNode, Throwable ex) {
        ObjectTreeNode stackTraceNode = exceptionNode.addChild(STACK_TRACE);
        // The 2000 is only an initial buffer size; longer traces grow it.
        StringWriter sw = new StringWriter(2000);
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the full trace including cause chains, so this text can repeat
        // traces of nested levels.
        ex.printStackTrace(pw);
        pw.flush();
        stackTraceNode.setBodyText(sw.toString());
    }

    /**
     * Gets the replace values for the given exception.
     * 
     * @param sex Exception to get replace values from.
     * @return Array of extracted replace values.
     * @throws IOException if there is a problem calling <code>SafeException.getReplaceValues()</code>.
     */
    private static String[] getReplaceValues(SafeException sex) throws IOException {
        String[] replaceValues = null;
        Method getReplaceValuesMethod;
        try {
            // Subclasses may expose either method name; the first found is used, and if neither
            // exists the result is null and no values are written.
            getReplaceValuesMethod = sex.getClass().getMethod("getReplaceValues", (Class[])null);
        } catch (NoSuchMethodException ex2) {
            try {
                getReplaceValuesMethod = sex.getClass().getMethod("getSolutionReplaceValues", (Class[])null);
            } catch (NoSuchMethodException ex3) {
                getReplaceValuesMethod = null;
            }
        }
        if (getReplaceValuesMethod != null) {
            try {
                replaceValues = (String[])getReplaceValuesMethod.invoke(sex, (Object[])null);
            } catch (InvocationTargetException ex3) {
                // The exception thrown by the method is logged and reported instead of the
                // reflective wrapper.
                Throwable nested = ex3.getTargetException();
                if (nested == null) {
                    nested = ex3;
                }
                CallUtils.logThrowable(nested);
                throw new IOException("Failed to call SafeException.getReplaceValues(): "+nested.toString());
            } catch (Exception ex3) {
                Logger.log(ex3);
                throw new IOException("Failed to call SafeException.getReplaceValues(): "+ex3);
            }
        }
        return replaceValues;
    }
    
    /**
     * Recreates replace values array from an <code>&lt;exception&gt;</code>
     *  object node.
     * 
     * @param failureNode <code>&lt;exception&gt;</code> node to extract replacement values
     *  from.
     * @return Array of replace values extract from <code>&lt;replace-value&gt;</code>
     *  statements.
     */
    public static String[] recreateReplaceValues(ObjectTreeNode failureNode) {
        ObjectTreeNode[] replaceValueNodes = failureNode.findChildren(REPLACE_VALUE,
                                                                      null, null, null,
                                                                      null, null,
                                                                      null, false);
        String[] replaceValues = new String[replaceValueNodes.length];
        for (int i=0; i<replaceValueNodes.length; i++) {
            replaceValues[i] = replaceValueNodes[i].getBodyText();
        }
        return replaceValues;
    }
}
