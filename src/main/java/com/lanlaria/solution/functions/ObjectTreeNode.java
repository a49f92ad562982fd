package com.lanlaria.solution.functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A DOM-like mechanism for storing well-formed XML documents.
 */
public class ObjectTreeNode
    {
    /** Constants for XML output.  */
    private static final char[] CRLF = {'\r', '\n'};
    private static final char[] LT   = {'<'};
    private static final char[] GT   = {'>'};
    private static final char[] LTSL ={'<','/'};
    private static final char[] SLGT ={'/','>'};
    /** Start and end a CDATA block.  */
    private static final char[] SCD = "<![CDATA[".toCharArray();
    private static final char[] ECD ={']',']','>'};
    private static final Attributes EMPTY_ATTS = new AttributesImpl();

    /** The DefaultMutableTreeNode that manages this Node in a tree.  */
    private DefaultMutableTreeNode m_tree = null;

    /** The name of the element of this ObjectTreeNode.  */
    private String m_sElementName = null;

    /** Name of the object.  */
    private String m_sObjectName = null;
    private String m_sOldObjectName = null;
    private String m_sObjectClass = null;

    /** Element attributes.  */
    private Map<String, String> m_mapMetaAttrs = null;

    /** Attributes of the object, by name.  */
    private Map<String, Attribute> m_mapObjectAttrs = new LinkedHashMap<>();

    private int m_iIndent = 0;
    private String m_sBodyText = null;
    private Map<String, Object> m_mapUserProperties = null;
    /**
     * The line number in the XML file that backs this node.
     * If '<' 0, the source of this node is not XML.
     */
    private int lineNumber = 0;

    /**
     * Walks the live child list by index, so children added or removed during iteration are
     * neither detected nor guarded against. next() locks the outer node, but the hasNext() check
     * and the later read are separate steps.
     */
    class NodeIterator
        implements Iterator<ObjectTreeNode>
        {
        private int index = 0;
        public boolean hasNext()
            { return index < m_tree.getChildCount(); }
        public ObjectTreeNode next()
            {
            // Holds the node's lock so the bounds check and the child read see the same child
            // count, as long as other changes go through the synchronized methods.
            synchronized(ObjectTreeNode.this)
                {
                if(hasNext() == false)
                    throw new NoSuchElementException(String.valueOf(index));
                return (ObjectTreeNode)((DefaultMutableTreeNode)m_tree.getChildAt(index++)).getUserObject();
                }
            }
        public void remove()
            { throw new UnsupportedOperationException("This iterator does not support remove()"); }
        }

    /**
     * Value plus per-attribute meta-data; the meta-data is written as XML attributes on the
     * <attribute> element.
     */
    class Attribute
        {
        /** Text of the attribute.  */
        String value = null;
        /** Map to hold 'meta-data' about the attributes.  */
        Map<String, String> metadata = new LinkedHashMap<>();
        }


    /**
     * keepMetaData=true stores the caller's map itself, so later changes through either reference
     * are seen by both. It also leaves m_mapMetaAttrs null when metaData is null, and getMetadata,
     * setMetadata and write then throw NullPointerException. With false, the map is always
     * non-null.
     */
    private ObjectTreeNode(String elementName, String className, String objectName, Map<String, String> metaData, int indent, boolean keepMetaData)
        {
        m_tree = new DefaultMutableTreeNode(this);
        m_sElementName = elementName;
        m_sObjectClass = className;
        m_sObjectName = objectName;
        m_iIndent = indent;
        if(keepMetaData)
            m_mapMetaAttrs = metaData;
        else
            m_mapMetaAttrs = cloneMetadata(metaData);
        }


    public ObjectTreeNode(String elementName, String className, String objectName, Map<String, String> metaData, int indent)
        {
        this(elementName, className, objectName, metaData, indent, false);
        }


    public ObjectTreeNode(String elementName, String className, String objectName, Map<String, String> metaData)
        {
        this(elementName, className, objectName, metaData, 0);
        }


    public ObjectTreeNode(String elementName, String className, String objectName)
        {
        this(elementName, className, objectName, null, 0);
        }


    public ObjectTreeNode(String elementName, Map<String, String> metaData)
        {
        this(elementName, null, null, metaData, 0);
        }


    public ObjectTreeNode(String elementName)
        {
        this(elementName, null, null, null, 0);
        }

    
    /**
     * Find the immediate children whose class name matches.
     * Possibly add any recursive matches too.
     * @param className The object class name to search for.
     * @param recursive True if the search is to include recursive matches,
     * false to just search direct children.
     */
    public ObjectTreeNode[] findChildrenByClassName(String className, boolean recursive)
        {
        ArrayList<ObjectTreeNode> results = new ArrayList<>();

        Iterator<ObjectTreeNode> children = getChildren();
        while(children.hasNext())
            {
            ObjectTreeNode child = children.next();
            // A null className throws NullPointerException only when at least one child exists.
            if(className.equals(child.getObjectClass()))
                results.add(child);
            if(recursive)
                {
                ObjectTreeNode[] recursiveChildren = child.findChildrenByClassName(className, recursive);
                for(int i = 0; i < recursiveChildren.length; i ++)
                    results.add(recursiveChildren[i]);
                }
            }

        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        results.toArray(childrenFound);
        return childrenFound;
        }

    
    /**
     * Find the immediate children whose object name matches.
     * Possibly add any recursive matches too.
     * @param objectName The object name to search for.
     * @param recursive True if the search is to include recursive matches,
     * false to just search direct children.
     */
    public ObjectTreeNode[] findChildrenByObjectName(String objectName, boolean recursive)
        {
        ArrayList<ObjectTreeNode> results = new ArrayList<>();

        Iterator<ObjectTreeNode> children = getChildren();
        while(children.hasNext())
            {
            ObjectTreeNode child = children.next();
            // The null check means children without an object name never match, even when
            // objectName is null.
            if(child.getObjectName() != null && child.getObjectName().equals(objectName))
                results.add(child);
            if(recursive)
                {
                ObjectTreeNode[] recursiveChildren = child.findChildrenByObjectName(objectName, recursive);
                for(int i = 0; i < recursiveChildren.length; i ++)
                    results.add(recursiveChildren[i]);
                }
            }

        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        results.toArray(childrenFound);
        return childrenFound;
        }


    /**
     * Find the immediate children with the particular attribute (with any value).
     * Possibly add any recursive matches too.
     * @param attributeName The attribute name to search for.
     * @param recursive True if the search is to include recursive matches,
     * false to just search direct children.
     * @see #findChildrenByAttribute(String, String, boolean)
     */
    public ObjectTreeNode[] findChildrenByAttribute(String attributeName, boolean recursive)
        {
        return findChildrenByAttribute(attributeName, null, recursive);
        }


    /**
     * Find the immediate children with the particular attribute.
     * Possibly add any recursive matches too.
     * @param attributeName The attribute name to search for.
     * @param attributeValue The attribute value to search for,
     * or null if any value is acceptable.
     * @param recursive True if the search is to include recursive matches,
     * false to just search direct children.
     */
    public ObjectTreeNode[] findChildrenByAttribute(String attributeName, String attributeValue, boolean recursive)
        {
        ArrayList<ObjectTreeNode> results = new ArrayList<>();

        Iterator<ObjectTreeNode> children = getChildren();
        while(children.hasNext())
            {
            ObjectTreeNode child = children.next();
            // A null attributeValue means "has the attribute with any value". That test uses the
            // attribute key set, so it also matches attributes whose stored value is null.
            if(attributeValue != null)
                {
                if(child.getAttribute(attributeName) != null && child.getAttribute(attributeName).equals(attributeValue))
                    results.add(child);
                }
            else
                {
                Map<String, String> attributes = child.getAttributes();
                if(attributes.containsKey(attributeName))
                    results.add(child);
                }
            if(recursive)
                {
                ObjectTreeNode[] recursiveChildren = child.findChildrenByAttribute(
                    attributeName, attributeValue, recursive);
                for(int i = 0; i < recursiveChildren.length; i ++)
                    results.add(recursiveChildren[i]);
                }
            }

        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        results.toArray(childrenFound);
        return childrenFound;
        }


    /**
     * Search for immediate children of this ObjectTreeNode.
     * This is the most inclusive and convenient way of finding
     * node children that match certain criteria.  Attributes
     * and meta-data may be searched without regard to which of the
     * attributes match, every element is optional except for the
     * two errorprone classes of matchers, where the data lengths
     * must match exactly. The attribute names and associated
     * values must match exactly in the same offset index in their
     * respective arrays, same is true of meta-data names and values.
     * @param elementName The general body of the element type to be searched for.
     * If this is null, element type is ignored.
     * @param className The general body of the object class type to be searched
     * for.  If this is null, then any object class type is accepted, or any element type
     * if "elementName" is not null.
     * @param objectName The object name to search for.  If null, then any object name
     * is accepted (same rules about "elementName" and "className" apply).
     * @param attributeNames The attribute names to search for.  To search for only attribute
     * values and no attributes, leave this null.
     * @param attributeValues The attribute values to search for.  To search for only attributes
     * and no attribute values, leave this null.
     * @param metaData Particular meta data names to search for.
     * If null, meta data will be ignored.
     * @param metaDataValues Particular meta data values to search for. 
     * If null, meta data values will be ignored.
     * @param recursive If false, then only search the immediate children.
     */
    public ObjectTreeNode[] findChildren(String elementName, String className, String objectName,
        String[] attributeNames, String[] attributeValues, String[] metaData, String[] metaDataValues, boolean recursive)
        {
        // Both length checks run once, at the top of every recursive call. Only pairs where both
        // arrays are given must have equal lengths.
        if( (attributeNames != null && attributeValues != null)
            && (attributeNames.length != attributeValues.length) )
            throw new IllegalArgumentException("Number of attribute name elements"
                                               + " must match the number of attribute value elements");

        if( (metaData != null && metaDataValues != null)
            && (metaData.length != metaDataValues.length) )
            throw new IllegalArgumentException("Number of metaData elements"
                                               + " must match the number of metaData value elements");

        ArrayList<ObjectTreeNode> results = new ArrayList<>();

        Iterator<ObjectTreeNode> children = getChildren();
        while(children.hasNext())
            {
            boolean foundElement = false;
            boolean foundClass = false;
            boolean foundObject = false;
            boolean foundAttNames = false;
            boolean foundAllAttNames = true;
            boolean foundAttValues = false;
            boolean foundAllAttValues = true;
            boolean foundMetaData = false;
            boolean foundAllMetaData = true;
            boolean foundAllMetaDataValues = true;
            boolean foundMetaDataValues = false;
            ObjectTreeNode child = children.next();

            if(elementName != null)
                {
                if(elementName.equals(child.getElementName()))
                    foundElement = true;
                }
            else
                foundElement = true;

            if(className != null)
                {
                if(className.equals(child.getObjectClass()))
                    foundClass = true;
                }
            else
                foundClass = true;

            if(objectName != null)
                {
                if(objectName.equals(child.getObjectName()))
                    foundObject = true;
                }
            else
                foundObject = true;

            // A child matches on names only if every requested name is present; one missing name
            // rejects it.
            if(attributeNames != null)
                {
                Map<String, String> attributes = child.getAttributes();
                if(attributes != null)
                    {
                    for(int i = 0; i < attributeNames.length; i ++)
                        {
                        if(!attributes.containsKey(attributeNames[i]))
                            {
                            foundAllAttNames = false;
                            break;
                            }
                        }
                    if(foundAllAttNames)
                        foundAttNames = true;
                    }
                }
            else
                foundAttNames = true;

            if(attributeValues != null)
                {
                if(attributeNames != null)
                    {
                    for(int i = 0; i < attributeValues.length; i ++)
                        {
                        // With names given, a named attribute that the child lacks does not reject
                        // the child here. Only a present attribute whose value differs does.
                        // Absence is rejected separately by the name check above.
                        if( (child.getAttribute(attributeNames[i]) != null)
                            && (!child.getAttribute(attributeNames[i]).equals(attributeValues[i])) )
                            {
                            foundAllAttValues = false;
                            break;
                            }
                        }
                    if(foundAllAttValues)
                        foundAttValues = true;
                    }
                else
                    {
                    Map<String, String> attributes = child.getAttributes();
                    if(attributes != null)
                        {
                        for(int i = 0; i < attributeValues.length; i ++)
                            {
                            // Without names, each value only has to appear under some attribute;
                            // two values may be matched by the same attribute.
                            if(!attributes.containsValue(attributeValues[i]))
                                {
                                foundAllAttValues = false;
                                break;
                                }
                            }
                        if(foundAllAttValues)
                            foundAttValues = true;
                        }
                    }
                }
            else
                foundAttValues = true;

            if(metaData != null)
                {
                Map<String, String> childMetaData = child.getMetadata();
                if(childMetaData != null)
                    {
                    for(int i = 0; i < metaData.length; i ++)
                        {
                        // A missing meta-data key is tolerated when its paired value is null. So a
                        // null entry in metaDataValues makes that key optional.
                        if(!childMetaData.containsKey(metaData[i]))
                            {
                            if(metaDataValues == null)
                                {
                                foundAllMetaData = false;
                                break;
                                }
                            else if(metaDataValues[i] != null)
                                {
                                foundAllMetaData = false;
                                break;
                                }
                            }
                        }
                    if(foundAllMetaData)
                        foundMetaData = true;
                    }
                }
            else
                foundMetaData = true;

            if(metaDataValues != null)
                {
                if(metaData != null)
                    {
                    for(int i = 0; i < metaDataValues.length; i ++)
                        {
                        // As with attributes, a missing key does not fail the value check; only a
                        // differing present value does.
                        if( (child.getMetadata().get(metaData[i]) != null)
                            && !(child.getMetadata().get(metaData[i]).equals(metaDataValues[i])) )
                            {
                            foundAllMetaDataValues = false;
                            break;
                            }
                        }
                    if(foundAllMetaDataValues)
                        foundMetaDataValues = true;
                    }
                else
                    {
                    Map<String, String> childMetaData = child.getMetadata();
                    if(childMetaData != null)
                        {
                        for(int i = 0; i < metaDataValues.length; i ++)
                            {
                            if(!childMetaData.containsValue(metaDataValues[i]))
                                {
                                foundAllMetaDataValues = false;
                                break;
                                }
                            }
                        if(foundAllMetaDataValues)
                            foundMetaDataValues = true;
                        }
                    }
                }
            else
                foundMetaDataValues = true;
                
            if(foundElement && foundClass && foundObject 
                && foundAttNames && foundAttValues
                && foundMetaData && foundMetaDataValues)
                {
                results.add(child);
                }

            // Descendants are searched even below a child that did not match, and matches come
            // back depth-first in document order.
            if(recursive)
                {
                ObjectTreeNode[] recursiveChildren
                    = child.findChildren(elementName, className, objectName,
                    attributeNames, attributeValues, metaData, metaDataValues, recursive);
                for(int i = 0; i < recursiveChildren.length; i++)
                    results.add(recursiveChildren[i]);
                }
            }

        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        results.toArray(childrenFound);
        return childrenFound;
        }


    /**
     * Search for the parent of this ObjectTreeNode.
     * This is the most inclusive and convenient way of finding
     * a parent node that matches certain criteria.  Attributes
     * and meta-data may be searched without regard to which of the
     * attributes match, every element is optional except for the
     * two accuracy-necessary classes of matchers, where the data lengths
     * must match exactly.  The attribute names and values being searched for
     * must match in the same offset index in their respective arrays,
     * same is true of meta-data names and values.
     * @param elementName The general body of the element type to be searched for.
     * If this is null, element type is ignored.
     * @param className The general body of the object class type to be searched
     * for.  If this is null, then any object class type is accepted, or any element type
     * if "elementName" is not null.
     * @param objectName The object name to search for.  If null, then any object name
     * is accepted (same rules about "elementName" and "className" apply).
     * @param attributeNames The attribute names to search for.  To search for only attribute
     * values and no attributes, leave this null.
     * @param attributeValues The attribute values to search for.  To search for only attributes
     * and no attribute values, leave this null.
     * @param metaData Particular meta data names to search for.
     * If null, meta data will be ignored.
     * @param metaDataValues Particular meta data values to search for. 
     * If null, meta data values will be ignored.
     * @param recursive If false, then only check the immediate parent.
     */
    public ObjectTreeNode findParent(String elementName, String className, String objectName,
        String[] attributeNames, String[] attributeValues, String[] metaData, String[] metaDataValues,
        boolean recursive)
        {
        if( (attributeNames != null && attributeValues != null)
            && (attributeNames.length != attributeValues.length) )
            throw new IllegalArgumentException("Number of attribute name elements"
                                               + " must match the number of attribute value elements");

        if( (metaData != null && metaDataValues != null)
            && (metaData.length != metaDataValues.length) )
            throw new IllegalArgumentException("Number of metaData elements"
                                               + " must match the number of metaData value elements");

        boolean foundElement = false;
        boolean foundClass = false;
        boolean foundObject = false;
        boolean foundAttNames = false;
        boolean foundAllAttNames = true;
        boolean foundAttValues = false;
        boolean foundAllAttValues = true;
        boolean foundMetaData = false;
        boolean foundAllMetaData = true;
        boolean foundAllMetaDataValues = true;
        boolean foundMetaDataValues = false;
        ObjectTreeNode parent = getParent();

        if(parent != null)
            {
            if(elementName != null)
                {
                // Unlike findChildren, this throws NullPointerException if the parent's element
                // name is null.
                if(parent.getElementName().equals(elementName))
                    foundElement = true;
                }
            else
                foundElement = true;

            if(className != null)
                {
                if(className.equals(parent.getObjectClass()))
                    foundClass = true;
                }
            else
                foundClass = true;

            if(objectName != null)
                {
                if(parent.getObjectName() != null && parent.getObjectName().equals(objectName))
                    foundObject = true;
                }
            else
                foundObject = true;

            if(attributeNames != null)
                {
                Map<String, String> attributes = parent.getAttributes();
                if(attributes != null)
                    {
                    // The loop does not stop at the first failure, but the result is the same as
                    // findChildren: all names must be present.
                    for(int i = 0; i < attributeNames.length; i ++)
                        {
                        if(!attributes.containsKey(attributeNames[i]))
                            foundAllAttNames = false;
                        }
                    if(foundAllAttNames)
                        foundAttNames = true;
                    }
                }
            else
                foundAttNames = true;

            if(attributeValues != null)
                {
                if(attributeNames == null)
                    {
                    Map<String, String> attributes = parent.getAttributes();
                    if(attributes != null)
                        {
                        for(int i = 0; i < attributeValues.length; i ++)
                            {
                            if(!attributes.containsValue(attributeValues[i]))
                                foundAllAttValues = false;
                            }
                        if(foundAllAttValues)
                            foundAttValues = true;
                        }
                    }
                else
                    {
                    for(int i = 0; i < attributeValues.length; i ++)
                        {
                        if( (parent.getAttribute(attributeNames[i]) != null)
                            && !(parent.getAttribute(attributeNames[i]).equals(attributeValues[i])) )
                            {
                            foundAllAttValues = false;
                            }
                        }
                    if(foundAllAttValues)
                        foundAttValues = true;
                    }
                }
            else
                foundAttValues = true;

            if(metaData != null)
                {
                Map<String, String> childMetaData = parent.getMetadata();
                if(childMetaData != null)
                    {
                    for(int i = 0; i < metaData.length; i ++)
                        {
                        if(!childMetaData.containsKey(metaData[i]))
                            foundAllMetaData = false;
                        }
                    if(foundAllMetaData)
                        foundMetaData = true;
                    }
                }
            else
                foundMetaData = true;

            if(metaDataValues != null)
                {
                if(metaData == null)
                    {
                    Map<String, String> childMetaData = parent.getMetadata();
                    if(childMetaData != null)
                        {
                        for(int i = 0; i < metaDataValues.length; i ++)
                            {
                            if(!childMetaData.containsValue(metaDataValues[i]))
                                foundAllMetaDataValues = false;
                            }
                        if(foundAllMetaDataValues)
                            foundMetaDataValues = true;
                        }
                    }
                else
                    {
                    for(int i = 0; i < metaDataValues.length; i ++)
                        {
                        if( (parent.getMetadata().get(metaData[i]) != null)
                            && !(parent.getMetadata().get(metaData[i]).equals(metaDataValues[i])) )
                            {
                            foundAllMetaDataValues = false;
                            }
                        }
                    if(foundAllMetaDataValues)
                        foundMetaDataValues = true;
                    }
                }
            else
                foundMetaDataValues = true;

            if(foundElement && foundClass && foundObject
                && foundAttNames && foundAttValues
                && foundMetaData && foundMetaDataValues)
                {
                return parent;
                }

            // Returns the nearest matching ancestor; with recursive false only the immediate
            // parent is checked.
            if(recursive)
                {
                return parent.findParent(elementName, className, objectName,
                    attributeNames, attributeValues, metaData, metaDataValues, recursive);
                }
            }

        return null;
        }

    /**
     * Create a new child in the tree. The child is inserted at childIndex,
     * or added after the existing children if childIndex is negative.
     * The DefaultMutableTreeNode "parent" parameter is used for efficiency.
     */
    private ObjectTreeNode(int childIndex, DefaultMutableTreeNode parent, String elementName, 
        String className, String objectName, Map<String, String> metaData, int indent, boolean keepMetaData)
        {
        this(elementName, className, objectName, metaData, indent, keepMetaData);
        if(childIndex >= 0)
            parent.insert(m_tree, childIndex);
        else
            parent.add(m_tree);
        }


    private ObjectTreeNode(DefaultMutableTreeNode parent, String elementName, String className,
        String objectName, Map<String, String> metaData, int indent, boolean keepMetaData)
        {
        this(elementName, className, objectName, metaData, indent, keepMetaData);
        parent.add(m_tree);
        }


    public String getElementName()
        { return m_sElementName; }

    public String getObjectClass()
        { return m_sObjectClass; }

    public String getObjectName()
        { return m_sObjectName; }

    public String getOldObjectName()
        { return m_sOldObjectName; }

    public void setElementName(String name)
        { m_sElementName = name; }

    public void setObjectClass(String name)
        { m_sObjectClass = name; }

    public void setObjectName(String name)
        { m_sObjectName = name; }

    public void setOldObjectName(String name)
        { m_sOldObjectName = name; }


    public TreeNode getTreeNode()
        { return m_tree; }

    public String getBodyText()
        { return m_sBodyText; }

    public void setBodyText(String text)
        { m_sBodyText = text; }

    public boolean hasAttribute(String attrName)
        { return m_mapObjectAttrs.containsKey(attrName); }

    public String getAttribute(String attrName)
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            return null;
        return att.value;
        }

    public synchronized Map<String, String> getAttributes()
        {
        Map<String, String> m = new LinkedHashMap<>();
        Iterator<String> it = m_mapObjectAttrs.keySet().iterator();
        String name = null;
        String value = null;
        while(it.hasNext())
            {
            name = it.next();
            if(name != null)
                {
                // Keys are never null for attributes created through setAttribute with a non-null
                // name. The check only guards a null name that the LinkedHashMap accepted.
                value = m_mapObjectAttrs.get(name).value;
                m.put(name, value);
                }
            }
        // Returns a read-only snapshot; later setAttribute calls do not show up in it.
        return Collections.unmodifiableMap(m);
        }

    public synchronized void setAttribute(String attrName, String attrValue)
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            {
            att = new Attribute();
            m_mapObjectAttrs.put(attrName, att);
            }
        att.value = attrValue;
        }

    public synchronized void removeAttribute(String attrName)
        {
        m_mapObjectAttrs.remove(attrName);
        }

    public Map<String, String> getAttributeMetadata(String attrName)
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            return null;
        return Collections.unmodifiableMap(att.metadata);
        }

    public String getAttributeMetadata(String attrName, String itemName)
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            return null;
        return att.metadata.get(itemName);
        }

    public void setAttributeMetadata(String attrName, String itemName, String value)
        throws IllegalArgumentException
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            throw new IllegalArgumentException("No such attribute: \"" + attrName + "\"");
        att.metadata.put(itemName, value);
        }

    public void setAttributeMetadata(String attrName, Map<String, String> metaData)
        throws IllegalArgumentException
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            throw new IllegalArgumentException("No such attribute: \"" + attrName + "\"");
        // Replaces the whole meta-data map with a copy; a null map gives an empty one.
        att.metadata = cloneMetadata(metaData);
        }

    public void removeAttributeMetadata(String attrName, String itemName)
        {
        Attribute att = m_mapObjectAttrs.get(attrName);
        if(att == null)
            return;
        att.metadata.remove(itemName);
        }


    public String getMetadata(String name)
        { return m_mapMetaAttrs.get(name); }


    /**
     * Read-only view of the live map, so later setMetadata changes are visible through it.
     */
    public Map<String, String> getMetadata()
        { return Collections.unmodifiableMap(m_mapMetaAttrs); }


    public synchronized void setMetadata(String name, String value)
        { m_mapMetaAttrs.put(name, value); }


    public synchronized void removeMetadata(String name)
        { m_mapMetaAttrs.remove(name); }


    /**
     * Make a modifiable copy of a meta-data map.
     * <p>If the entries cannot be copied directly, a copy is made by
     * serialization; if that fails too, an unmodifiable view of the
     * original map is returned.
     */
    private static Map<String, String> cloneMetadata(Map<String, String> metaData)
        {
        Map<String, String> result = new LinkedHashMap<>();
        if( (metaData != null) && (!metaData.isEmpty()) )
            {
            try
                {
                try
                    {
                    Iterator<Map.Entry<String, String>> entries = metaData.entrySet().iterator();
                    while(entries.hasNext())
                        {
                        Map.Entry<String, String> entry = entries.next();
                        result.put(entry.getKey(), entry.getValue());
                        }
                    }
                catch(ClassCastException cce)
                    {
                    ByteArrayOutputStream byos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(byos);
                    oos.writeObject(metaData);
                    oos.flush();
                    oos.close();

                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byos.toByteArray()));
                    Map<String, String> metadataClone = readUncheckedMap(in);
                    result = new HashMap<>(metadataClone);
                    }
                }
            catch(Exception e)
                {
                result = Collections.unmodifiableMap(metaData);
                }
            }
        return result;
        }

    /**
     * Required to suppress unchecked warnings because in is untyped.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> readUncheckedMap(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return (Map<String, String>)in.readObject();
    }


    /**
     * Return the named user property. User properties are not part of the XML source.
     */
    public Object getUserProperty(String name)
        {
        if(m_mapUserProperties != null)
            return m_mapUserProperties.get(name);
        return null;
        }


    /**
     * Associate a user property with this node.  User properties are not part
     * of the XML being parsed.
     * @return The previous value associated with "name", or "null" if the name
     * has no previous value associated with it or if it is associated with a
     * "null" value.
     */
    public Object setUserProperty(String name, Object value)
        {
        // Created lazily so nodes without user properties carry no map.
        if(m_mapUserProperties == null)
            m_mapUserProperties = new HashMap<>(1);
        return m_mapUserProperties.put(name,value);
        }


    public ObjectTreeNode getParent()
        {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)m_tree.getParent();
        if(parent == null)
            return null;
        return (ObjectTreeNode)parent.getUserObject();
        }

    public int getLevel()
        { return m_tree.getLevel(); }

    public synchronized int getChildCount()
        { return m_tree.getChildCount(); }

    public synchronized ObjectTreeNode getChildAt(int index)
        throws IllegalArgumentException
        {
        if(index < 0 || index >= m_tree.getChildCount())
            throw new IllegalArgumentException("Illegal child index value: " + String.valueOf(index));
        return (ObjectTreeNode)((DefaultMutableTreeNode)m_tree.getChildAt(index)).getUserObject();
        }

    /**
     * Get an iterator for all the children of this object.
     */
    public synchronized Iterator<ObjectTreeNode> getChildren()
        { return new NodeIterator(); }


    public synchronized ObjectTreeNode addChild(String elementName)
        {
        return new ObjectTreeNode(m_tree, elementName, null, null, null, m_iIndent + 1, false);
        }


    public synchronized ObjectTreeNode addChild(String elementName, Map<String, String> metaData)
        {
        return new ObjectTreeNode(m_tree, elementName, null, null, metaData, m_iIndent + 1, false);
        }


    /**
     * Add a child that uses the given meta-data map directly instead of a copy.
     */
    synchronized ObjectTreeNode addChildNoClone(String elementName, Map<String, String> metaData)
        {
        return new ObjectTreeNode(m_tree, elementName, null, null, metaData, m_iIndent + 1, true);
        }


    public synchronized ObjectTreeNode addChild(String className, String objectName)
        {
        return addChild("object", className, objectName);
        }


    public synchronized ObjectTreeNode addChild(String elementName, String className, String objectName)
        {
        return new ObjectTreeNode(m_tree, elementName, className, objectName, null, m_iIndent + 1, false);
        }


    public synchronized ObjectTreeNode addChild(String elementName, String className, String objectName,
        Map<String, String> metaData)
        {
        return new ObjectTreeNode(m_tree, elementName, className, objectName, metaData, m_iIndent + 1, false);
        }


    /**
     * Insert a new child at the given index, or append it if the index is negative.
     */
    public synchronized ObjectTreeNode insertChild(int childIndex, String elementName, String className,
        String objectName, Map<String, String> metaData)
        {
        return new ObjectTreeNode(childIndex, m_tree, elementName, className, objectName, metaData,
            m_iIndent + 1, false);
        }


    public synchronized void removeChild(String elementName, String className, String objectName)
        {
        int i = 0;
        ObjectTreeNode child = null;
        for(i = 0; i < getChildCount(); i++)
            {
            child = getChildAt(i);
            // Throws NullPointerException on a child whose element name or class is null that is
            // reached before the match. Only the first match is removed.
            if(child.getElementName().equals(elementName) && child.getObjectClass().equals(className)
                && objectName.equals(child.getObjectName()))
                break;
            }
        // i equals the child count when nothing matched, so no removal happens.
        if(i < getChildCount())
            m_tree.remove(i);
        }


    public synchronized void removeChild(String elementName)
        {
        int i = 0;
        ObjectTreeNode child = null;
        for(i = 0; i < getChildCount(); i++)
            {
            child = getChildAt(i);
            // Matches only plain elements, those with neither a class nor an object name.
            if(child.getElementName().equals(elementName) && child.getObjectClass() == null
                && child.getObjectName() == null)
                break;
            }
        if(i < getChildCount())
            m_tree.remove(i);
        }


    public synchronized void removeChild(ObjectTreeNode child)
        {
        for(int i = 0; i < getChildCount(); i++)
            {
            // ObjectTreeNode does not override equals, so this compares identity.
            if(child.equals(getChildAt(i)))
                {
                m_tree.remove(i);
                break;
                }
            }
        }

    /**
     * The line number in the XML file that backs this node.
     * If < 0, the source of this node is not XML.
     */
    public int getLineNumber()
        {
        return lineNumber;
        }

    /**
     * The line number in the XML file that backs this node.
     * If < 0, the source of this node is not XML.
     */
    public void setLineNumber(int lineNumber)
        {
        this.lineNumber = lineNumber;
        }

    /**
     * Replace a child node with another.
     * @return The replacement node.
     */
    public ObjectTreeNode replaceChild(ObjectTreeNode existingNode, ObjectTreeNode newNode, boolean deepCopy)
        {
        // idx stays -1 when existingNode is not a child, so the copy is appended instead of
        // replacing anything.
        int idx = -1;
        for(int i = 0; i < getChildCount(); i++)
            {
            if(existingNode.equals(getChildAt(i)))
                {
                m_tree.remove(i);
                idx = i;
                break;
                }
            }

        // The new node is copied in, never attached itself. The returned node is the copy, not
        // newNode.
        return deepCopy ? newNode.deepCopy(idx, this) : newNode.shallowCopy(idx, this);
        }

    /**
     * Make a copy of this node only (no children), inserting it as the last child.
     * @return A copy of this node, added as the last child of the specified parent.
     */
    public ObjectTreeNode shallowCopy(ObjectTreeNode parent)
        {
        return shallowCopy(-1, parent);
        }

    /**
     * Make a copy of this node only (no children), inserting it at the
     * specified index.
     * @return A copy of this node, inserted into the specified parent's
     * children at the specified index.
     */
    public ObjectTreeNode shallowCopy(int childIndex, ObjectTreeNode parent)
        {
        // Meta-data is cloned through insertChild, and each attribute's meta-data through
        // setAttributeMetadata. User property values are shared by reference, not copied.
        ObjectTreeNode child = parent.insertChild(childIndex, getElementName(), getObjectClass(), getObjectName(), getMetadata());
        Iterator<String> it = getAttributes().keySet().iterator();
        String key = null;
        String value = null;
        while(it.hasNext())
            {
            key = it.next();
            value = getAttribute(key);
            child.setAttribute(key, value);
            child.setAttributeMetadata(key, getAttributeMetadata(key));
            }
        child.setBodyText(getBodyText());
        child.setLineNumber(getLineNumber());
        if(m_mapUserProperties != null)
            {
            it = m_mapUserProperties.keySet().iterator();
            while(it.hasNext())
                {
                String userProperty = it.next();
                child.setUserProperty(userProperty, getUserProperty(userProperty));
                }
            }
        return child;
        }

    /**
     * Traverse the tree downward from this node and make a copy,
     * inserting the copy as the last child.
     * @return The new child.
     */
    public ObjectTreeNode deepCopy(ObjectTreeNode parent)
        {
        return deepCopy(-1, parent);
        }

    /**
     * Traverse the tree downward from this node and make a copy, inserting it
     * at the specified index.
     * @return The new child.
     */
    public ObjectTreeNode deepCopy(int childIndex, ObjectTreeNode parent)
        {
        // Children are copied after the node itself, each appended in order, so the original
        // sibling order is kept.
        ObjectTreeNode child = shallowCopy(childIndex, parent);
        Iterator<ObjectTreeNode> it = getChildren();
        ObjectTreeNode node = null;
        while(it.hasNext())
            {
            node = it.next();
            node.deepCopy(child);
            }
        return child;
        }
    
     
    /**
     * Writes into a StringWriter and swallows any IOException, so the result may be partial rather
     * than an error.
     */
    String toXML(boolean escaping)
        {
        StringWriter out = new StringWriter();
        try { write(out, escaping); } catch(IOException e) { /*fall-through*/ }
        return out.toString();
        }
    /**
     * Write out this tree as an XML document.
     * @param out The writer to write the XML to.
     */
    synchronized void write(Writer out, boolean escaping) throws IOException
        {
        // Indentation is one space per level, counted from m_iIndent. Each child gets its parent's
        // indent plus one when it is created, so a node copied under another parent keeps its new
        // parent's depth plus one, not the depth it had before.
        char[] indent = new char[m_iIndent];
        Arrays.fill(indent,' ');

        out.write(indent);
        out.write(LT);
        out.write(m_sElementName);
        writeMetadata(out, m_mapMetaAttrs, escaping);
        out.write(GT);
        if(m_sBodyText != null && m_sBodyText.length() > 0)
            {
            if(escaping) escape(m_sBodyText,out);
            else
                {
                // Without escaping, text goes into a CDATA block as is. Text that itself contains
                // "]]>" ends the block early, so only escaping mode writes such text intact.
                out.write(SCD);
                out.write(m_sBodyText);
                out.write(ECD);
                }
            }

        // Records whether anything followed the start tag on a new line. If so, the end tag goes
        // on its own indented line; otherwise it follows the body text directly, for example
        // "<x>text</x>".
        boolean seenMore = false;

        if(m_sObjectName != null)
            {
            seenMore = true;
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("<name>");
            if(escaping) escape(m_sObjectName,out);
            else
                {
                out.write(SCD);
                out.write(m_sObjectName);
                out.write(ECD);
                }
            out.write("</name>");
            }
       if(m_sOldObjectName != null)
            {
            seenMore = true;
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("<old_name>");
            if(escaping) escape(m_sOldObjectName,out);
            else
                {
                out.write(SCD);
                out.write(m_sOldObjectName);
                out.write(ECD);
                }
            out.write("</old_name>");
            }
        if(m_sObjectClass != null)
            {
            seenMore = true;
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("<class>");
            if(escaping) escape(m_sObjectClass,out);
            else
                {
                out.write(SCD);
                out.write(m_sObjectClass);
                out.write(ECD);
                }
            out.write("</class>");
           }

        if(m_mapObjectAttrs.size() > 0)
            {
            seenMore = true;
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("<attributes>");
            out.write(CRLF);

            Iterator<String> names = m_mapObjectAttrs.keySet().iterator();
            String attrName = null;
            Attribute attrValue = null;
            while(names.hasNext())
                {
                attrName = names.next();
                attrValue = m_mapObjectAttrs.get(attrName);
                out.write(indent);
                out.write(' '); out.write(' '); out.write("<attribute");
                writeMetadata(out, attrValue.metadata, escaping);
                out.write(GT);
                out.write(CRLF);

                out.write(indent);
                out.write(' '); out.write(' '); out.write(' '); out.write("<name>");
                if(escaping) escape(attrName,out);
                else
                    {
                    out.write(SCD);
                    out.write(attrName);
                    out.write(ECD);
                    }
                out.write("</name>");
                out.write(CRLF);

                out.write(indent);
                out.write(' '); out.write(' '); out.write(' '); out.write("<value");
                // An empty or null value is written as a self-closing "<value/>", so on output the
                // two cannot be told apart.
                if(attrValue.value == null || attrValue.value.length() == 0)
                    out.write(SLGT);
                else
                    {
                    out.write(GT);
                    if(escaping) escape(attrValue.value,out);
                    else
                        {
                        out.write(SCD);
                        out.write(attrValue.value);
                        out.write(ECD);
                        } 
                    out.write("</value>");
                    }
                out.write(CRLF);

                out.write(indent);
                out.write(' '); out.write(' '); out.write("</attribute>");
                out.write(CRLF);
                }

            out.write(indent);
            out.write(' '); out.write("</attributes>");
            }

        // Children are written recursively, each starting on a new line. Deep trees recurse once
        // per level.
        Enumeration children = treeChildren();
        if(children.hasMoreElements())
            {
            ObjectTreeNode child = null;
            while(children.hasMoreElements())
                {
                seenMore = true;
                out.write(CRLF);
                child = (ObjectTreeNode)((DefaultMutableTreeNode)children.nextElement()).getUserObject();
                child.write(out, escaping);
                }
            }

        if(seenMore)
            {
            out.write(CRLF);
            out.write(indent);
            }
        out.write(LTSL);
        out.write(m_sElementName);
        out.write(GT);
        }

    /**
     * Write Map entries as XML attributes of the current element.
     */
    private void writeMetadata(Writer out, Map<?, ?> map, boolean escaping) throws IOException
        {
        // Entries whose name or value is null are skipped, so a null meta-data value produces no
        // XML attribute at all.
        Iterator<?> it = map.keySet().iterator();
        Object name = null;
        Object value = null;
        while(it.hasNext())
            {
            name = it.next();
            value = map.get(name);
            if(name != null && value != null)
                {
                out.write(' ');
                out.write(name.toString());
                out.write("=\"");
                if(escaping) escape(value.toString(),out);
                else out.write(value.toString());
                out.write('"');
                }
            }
        }

    private void escape(String text, Writer out) throws IOException
        {
        for(int i = 0; i < text.length(); i ++)
             {
             char ch = text.charAt(i);
             switch(ch)
             {
             case '<':
                 out.write("&lt;");
                 break;
             case '>':
                 out.write("&gt;");
                 break;
             case '&':
                 out.write("&amp;");
                 break;
             case '"':
                 out.write("&quot;");
                 break;
             case '\'':
                 out.write("&apos;");
                 break;
             // A newline is written raw so multi-line text keeps its line breaks.
             case '\n':
                 out.write(ch);
                 break;
             default:
                 // Printable ASCII from space to tilde is written as is. Control characters other
                 // than tab and CR become a visible "&lt;Omitted char N&gt;" marker rather than a
                 // character reference. Tab, CR and everything above tilde are written as numeric
                 // references; for example 'é' becomes "&#233;".
                 if(ch>=' '&&ch<='~')
                     out.write(ch);
                 else if(ch<' '&&ch!='\t'&&ch!='\r'&&ch!='\n')
                     out.write("&lt;Omitted char "+(int)ch+"&gt;");
                 else
                     out.write("&#"+(int)ch+';');
             }
             }
        }

    /**
     * Write this tree as SAX events to the given content handler.
     */
    synchronized void write(ContentHandler contentHandler) throws SAXException
        {
        // The SAX form emits the same element structure as the text writer, but with no whitespace
        // and no CDATA. Escaping is left to the handler.
        Attributes atts = metadataAsAttributes(m_mapMetaAttrs);
        contentHandler.startElement("", m_sElementName, m_sElementName, atts);
        char[] chars = null;
        if(m_sBodyText != null && m_sBodyText.length() > 0)
            chars = characters(chars, m_sBodyText, contentHandler);

        if(m_sObjectName != null)
            {
            contentHandler.startElement("", "name", "name", EMPTY_ATTS);
            chars = characters(chars, m_sObjectName, contentHandler);
            contentHandler.endElement("", "name", "name");
            }
        if(m_sOldObjectName != null)
            {
            contentHandler.startElement("", "old_name", "old_name", EMPTY_ATTS);
            chars = characters(chars, m_sOldObjectName, contentHandler);
            contentHandler.endElement("", "old_name", "old_name");
            }
        if(m_sObjectClass != null)
            {
            contentHandler.startElement("", "class", "class", EMPTY_ATTS);
            chars = characters(chars, m_sObjectClass, contentHandler);
            contentHandler.endElement("", "class", "class");
            }

        if(m_mapObjectAttrs.size() > 0)
            {
            contentHandler.startElement("", "attributes", "attributes", EMPTY_ATTS);
            Iterator<String> names = m_mapObjectAttrs.keySet().iterator();
            String attrName = null;
            Attribute attrValue = null;
            while(names.hasNext())
                {
                attrName = names.next();
                attrValue = m_mapObjectAttrs.get(attrName);
                atts = metadataAsAttributes(attrValue.metadata);
                contentHandler.startElement("", "attribute", "attribute", atts);
                contentHandler.startElement("", "name", "name", EMPTY_ATTS);
                chars = characters(chars, attrName, contentHandler);
                contentHandler.endElement("", "name", "name");
                contentHandler.startElement("", "value", "value", EMPTY_ATTS);
                // An empty value still yields a start and end "value" event, just with no
                // characters in between.
                if(attrValue.value != null && attrValue.value.length() > 0)
                    chars = characters(chars, attrValue.value, contentHandler);
                contentHandler.endElement("", "value", "value");
                contentHandler.endElement("", "attribute", "attribute");
                }
            contentHandler.endElement("", "attributes", "attributes");
            }

        Enumeration children = treeChildren();
        if(children.hasMoreElements())
            {
            ObjectTreeNode child = null;
            while(children.hasMoreElements())
                {
                child = (ObjectTreeNode)((DefaultMutableTreeNode)children.nextElement()).getUserObject();
                child.write(contentHandler);
                }
            }

        contentHandler.endElement("", m_sElementName, m_sElementName);
        }

    private Enumeration treeChildren()
        { return m_tree.children(); }

    /**
     * Reuses the caller's buffer when it is long enough and allocates one of exactly val.length()
     * otherwise, so one buffer serves every text event of a node; the handler must not keep the
     * array after characters() returns, because the next call overwrites it.
     */
    private char[] characters(char[] chars, String val, ContentHandler contentHandler)
        throws SAXException
        {
        if(chars == null || chars.length < val.length())
            chars = new char[val.length()];
        val.getChars(0,val.length(),chars,0);
        contentHandler.characters(chars,0,val.length());
        return chars;
        }

    private Attributes metadataAsAttributes(Map<String, String> map)
        {
        AttributesImpl atts = new AttributesImpl();
        Iterator<String> it = map.keySet().iterator();
        while(it.hasNext())
            {
            String name = it.next();
            Object value = map.get(name);
            if(name != null && value != null)
                atts.addAttribute("", name, name, "CDATA", value.toString());
            }
        return atts;
        }

    @Override
    public String toString()
        {
        StringBuffer sb = new StringBuffer();
        sb.append(m_sElementName);
        if(m_sObjectName != null || m_sObjectClass != null)
            {
            sb.append(" - ");
            sb.append(m_sObjectName);
            sb.append(" (");
            sb.append(m_sObjectClass);
            sb.append(") ");
            }

        if(!m_mapObjectAttrs.isEmpty())
            {
            Iterator<String> names = m_mapObjectAttrs.keySet().iterator();
            String attrName = null;
            String attrValue = null;
            while(names.hasNext())
                {
                attrName = names.next();
                attrValue = m_mapObjectAttrs.get(attrName).value;
                sb.append("   ");
                sb.append(attrName);
                sb.append("=");
                sb.append(attrValue);
                }
            }
        else
            {
            Iterator<String> names = m_mapMetaAttrs.keySet().iterator();
            String metaName = null;
            String metaValue = null;
            while(names.hasNext())
                {
                metaName = names.next();
                metaValue = m_mapMetaAttrs.get(metaName);
                sb.append("   ");
                sb.append(metaName);
                sb.append("=");
                sb.append(metaValue);
                }
            }

        if(m_sBodyText != null)
            {
            sb.append("   ");
            sb.append(m_sBodyText);
            }

        return sb.toString();
        }

    public ObjectTreeNode[] getParents()
        {
        List<ObjectTreeNode> parents = new ArrayList<>();
        // Builds the chain from the root down to this node; the last element is always this.
        ObjectTreeNode parent = this;
        while(parent != null)
            {
            parents.add(0, parent);
            parent = parent.getParent();
            }
        ObjectTreeNode[] result = new ObjectTreeNode[parents.size()];
        parents.toArray(result);
        return result;
        }

    public String getPath()
        {
        // The capacity is only a size hint of 20 characters per level.
        StringBuffer path = new StringBuffer(getLevel() * 20);

        ObjectTreeNode parent = this;
        while(parent != null)
            {
            String desc;
            // Labels each node by object name, then class, then element name; blank or
            // whitespace-only names are skipped. An example path: "/root/object id=3/Foo".
            if(isPresent(parent.getObjectName()))
                desc = parent.getObjectName();
            else if(isPresent(parent.getObjectClass()))
                desc = parent.getObjectClass();
            else
                desc = parent.getElementName();

            String id = parent.getMetadata("id");
            if(id != null)
                desc += " id="+id;

            String idref = parent.getMetadata("idref");
            if(idref != null)
                desc += " idref="+idref;

            path.insert(0, desc);

            path.insert(0,'/');
            parent = parent.getParent();
            }

        return path.toString();
        }

    public String getPathAndLine()
        {
        // Line 0, the default, is still printed; only negative numbers suppress the line suffix.
        if(lineNumber >= 0)
            return getPath()+" (line "+lineNumber+")";
        else
            return getPath();
        }

    private static boolean isPresent(String val)
        {
        return val != null && val.trim().length() > 0;
        }

    }
