package com.lanlaria.solution.common.xml.schema.mapper;

import com.lanlaria.solution.common.telnet.xml.AttributeSetter;
import com.lanlaria.solution.common.telnet.xml.SetProperty;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Iterator;
import java.util.Properties;

import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A configuration object node, used by SchemaMapper.  Represents an element
 * declaration or field declaration, and contains details
 * of how the object should be mapped.
 */

public class SchemaMapperNode {
    private static final String MERGE_KEY = "merge-key";
    private static final String SEARCH_OBJECT_NODE = "search-object-node"; 
    
    private XSObject            nodeDeclaration;
    private SchemaMapper        mapper;

    /**
     * Stays true once set, so a second annotation carrying <object> on the same node is reported
     * as a duplicate.
     */
    private boolean             objectPresent = false;  // Indicates whether an <object> XML element was present on this node
    private String              className;
    private TextSubstitutionValue name;
    private TextSubstitutionValue mergeKey;
    private AttributeSetter     attributeSetter; 
    private AttributeSetter     parentAttributeSetter;

    /**
     * Constructor
     * @param mapper The parent SchemaMapper
     * @param nodeDeclaration The XSObject that represents the declaration 
     */
    public SchemaMapperNode(SchemaMapper mapper, XSObject nodeDeclaration) {
        this.mapper = mapper;
        this.nodeDeclaration = nodeDeclaration;
    }

    /**
     * Add any annotations that are attached to the current node
     * @param annotation The annotation
     * @return true if schema-mapper annotations were found
     * @throws SAXException
     */
    protected boolean addAnnotation(XSAnnotation annotation) throws SAXException {
        boolean foundSchemaMapperElements = false;
        if (annotation == null)
            return false;
        try {
            Element[] annGroupElements = mapper.getSchemaMapperElements(annotation);
            for (int i = 0; i < annGroupElements.length; i++) {
                addSchemaMapperElement(annGroupElements[i]);
                foundSchemaMapperElements = true;
            }
        } catch (SAXException ex) {
            // Rethrown as is so parse errors keep their own location; any other failure is wrapped
            // with the annotation for context.
            throw ex;
        } catch (Exception ex) {
            throw mapper.newAnnotationException(annotation, ex);
        }
        return foundSchemaMapperElements;
    }

    /**
     * Process a <schema-mapper> annotation element
     * @param element A <schema-mapper> element from within an annotation
     * @throws XmlParseException If any errors found within the XML.
     */
    private void addSchemaMapperElement(Element element) throws XmlParseException {
        NodeList childNodes = element.getChildNodes();
        boolean objectPresentThisPass = false;

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                String localName = XmlUtils.getLocalName((Element) curChild);
                if ("object".equals(localName)) {
                    // objectPresentThisPass tells apart two <object>s in one <schema-mapper>
                    // element from an <object> seen in an earlier annotation, only to choose the
                    // message.
                    if (objectPresent == true) {
                        if (objectPresentThisPass) {
                            throw new XmlParseException("More than one <object> present under <" + 
                                                    element.getNodeName() + ">", (Element) curChild);
                        } else {
                            throw new XmlParseException("<object> already defined - duplicate annotations?", 
                                                        (Element) curChild);
                        }
                    }
                    objectPresent = true;
                    objectPresentThisPass = true;
                    addObjectElement((Element)curChild);
                } else {
                    // Only element children are checked; text and comments between elements are
                    // skipped.
                    throw new XmlParseException("Expecting <object> under <" + 
                                            element.getNodeName() + ">, found <" + curChild.getNodeName() + ">", (Element) curChild);
                }
            }
        }
    }

    /**
     * Process a <schema-mapper><object> annotation element
     * @param element An <object> element from within a <schema-mapper> annotation
     * @throws XmlParseException If any errors found within the XML.
     */
    private void addObjectElement(Element element) throws XmlParseException {
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node curChild = childNodes.item(i);
            if (curChild.getNodeType() == Node.ELEMENT_NODE) {
                String localName = XmlUtils.getLocalName((Element) curChild);
                if ("class".equals(localName)) {
                    this.className = XmlUtils.getElementText((Element) curChild);
                } else if ("name".equals(localName)) {
                    this.name = new TextSubstitutionNode(mapper, (Element) curChild);
                } else if (MERGE_KEY.equals(localName)) {
                    this.mergeKey = new TextSubstitutionNode(mapper, (Element) curChild);
                } else if ("attribute".equals(localName) || "set-property".equals(localName)) {
                    // An <attribute> or <set-property> element; both are
                    // handled by the same attribute setter.
                    boolean onParent = XmlUtils.getBooleanAttribute((Element) curChild, "on-parent", false);
                    // Both setters are created lazily, so a null setter means no such element was
                    // given and later steps skip it.
                    if (!onParent) {
                        if (this.attributeSetter == null)
                            this.attributeSetter = new AttributeSetter(mapper, "(source = " + localName + ")");
                        this.attributeSetter.addElement((Element) curChild);
                    } else {
                        // On-parent attribute setters are stored separately
                        if (this.parentAttributeSetter == null)
                            this.parentAttributeSetter = new AttributeSetter(mapper, "(source = " + localName + ")");
                        this.parentAttributeSetter.addElement((Element) curChild);
                    }
                } else {
                    throw new XmlParseException("Expecting <class>, <name>, attribute or set-property under <" + 
                                            element.getNodeName() + ">, found <" + curChild.getNodeName() + ">", (Element) curChild);
                }
            }
        }
    }

    /**
     * Returns class name to use for the object node that will be created 
     * to contain this element.
     * @return The class name as a string
     */
    protected String getObjectClass() {
        String objectClass = null;
        // With an <object> but a blank or missing <class>, the result is null, and startNode then
        // creates no object node and reuses the parent.
        if (this.nodeDeclaration == null || !objectPresent) {
            // No node declaration or no <object> annotation: use the default class.
            objectClass = mapper.getMapperDefaults().getDefaultClass();
        } else {
            // If an object class was specified, use it.
            if (className != null && className.trim().length() > 0)
                objectClass = className;
        }
        return objectClass;
    }

    /**
     * Does special processing on start of node, related to search directories.
     */
    protected ObjectTreeNode startNode(SchemaMapperElementContext elementContext,
                                       ObjectTreeNode parentNode,
                                       String nodeName) {
        String objectClass = getObjectClass();
        
        ObjectTreeNode currentNode;
        if (objectClass != null) {
            SchemaMapperContentHandler contentHandler = elementContext.getContentHandler();
            // The counter makes each id unique even for repeated names, e.g. "interface-3"; the
            // search node links to the indexed entry under the searches node through this id.
            String ref = nodeName + "-" + contentHandler.nextSearchCount();
            ObjectTreeNode searchObjectNode = 
                contentHandler.getSearchesNode().addChild(objectClass, (String)null);
            searchObjectNode.setMetadata("id", ref);
            searchObjectNode.setMetadata("indexed", "Y");
            
            ObjectTreeNode searchNode = parentNode.addChild("search");
            searchNode.setMetadata("direct_child", "Y");
            searchNode.setMetadata("idref", ref);

            currentNode = searchNode.addChild(objectClass, nodeName);
            // Later steps find the indexed search entry through this property;
            // setNameAndAttributes throws if it is missing.
            currentNode.setUserProperty(SEARCH_OBJECT_NODE, searchObjectNode);
        } else {
            currentNode = parentNode;
        }

        return currentNode;
    }

    /**
     * Set the object name and attributes from schema annotations
     * @param elementContext The context associated with the current element
     * @param currentNode The node to be updated
     * @param nodeValue The value of the node
     * @param nodeProperties Name-value pairs.  Always set to initial "value", plus any defaults.
     * @return The node that was updated
     */
    protected ObjectTreeNode setNameAndAttributes(SchemaMapperElementContext elementContext, 
                                                  ObjectTreeNode            currentNode,
                                                  String                    nodeValue, 
                                                  Properties                nodeProperties) {
        // Overwrites any "value" already in the properties, so name and attribute templates always
        // see this node's own value.
        nodeProperties.setProperty("value", nodeValue);

        ObjectTreeNode searchObjectNode = (ObjectTreeNode) currentNode.getUserProperty(SEARCH_OBJECT_NODE);
        if (attributeSetter != null) {
            if (searchObjectNode == null)
                throw new IllegalStateException("Missing " + SEARCH_OBJECT_NODE + " at " + currentNode.getPathAndLine());
            
            boolean collision = attributeSetter.setAttributeValues(currentNode, searchObjectNode, nodeValue, nodeProperties);
            if (collision)
                elementContext.getContentHandler().debug("Attribute collision at " + currentNode.getPathAndLine(), 5);
        }

        // Nodes without an <object> annotation always take the default name and attributes,
        // counted as unmatched; annotated ones count as matched.
        if (nodeDeclaration == null || !objectPresent) {
            // If there was no node declaration, or the node was part of an XML
            // schema but did not have any attached annotations, set up default 
            // name based on node value, and add default attributes
            if (searchObjectNode == null)
                throw new IllegalStateException("Missing " + SEARCH_OBJECT_NODE + " at " + currentNode.getPathAndLine());
            
            String objectName = mapper.getMapperDefaults().trimObjectName(mapper.getMapperDefaults().getDefaultName(nodeProperties));
            currentNode.setObjectName(objectName);
            mapper.getMapperDefaults().getDefaultAttributeSetter().setAttributeValues(currentNode, searchObjectNode, nodeValue, nodeProperties);

            // mark the current node as not matched to a schema node
            elementContext.getContentHandler().unmatchedOne();
        } else {
            // mark the current node as matched to a schema node
            elementContext.getContentHandler().matchedOne();
        }
        
        // An explicit <name> template overrides the default name set above.
        if (name != null)
            currentNode.setObjectName(mapper.getMapperDefaults().trimObjectName(name.getText(null, nodeProperties)));
        
        // Merge the current node with the previous corresponding node, if merge-key is set
        if (mergeKey != null) {
            String mergeKeyValue = mergeKey.getText(null, nodeProperties);
            if (mergeKeyValue != null && mergeKeyValue.trim().length() > 0) {
                currentNode.setUserProperty(MERGE_KEY, mergeKeyValue);
                // Retrieve [currently] parent object node.  It's 2 levels up because 
                // of the search and object nodes
                ObjectTreeNode parentNode = currentNode.getParent().getParent();
                if (parentNode != null) {
                    // Look for matching child node
                    ObjectTreeNode mergeNode = matchUserProperty(parentNode, MERGE_KEY, mergeKeyValue);
                    // Keys are compared by equals against earlier sibling objects; the first match
                    // wins and the current node plus its search entry are dropped, so later steps
                    // act on the surviving node.
                    if (mergeNode != null && mergeNode != currentNode) {
                        // Merge current node into the latter node
                        mergeObjects(elementContext, currentNode, mergeNode);
                        // Remove current node from the current parent, and its search object node from the searches node
                        parentNode.removeChild(currentNode.getParent());
                        searchObjectNode.getParent().removeChild(searchObjectNode);
                        currentNode = mergeNode;
                    }
                }
            }
        }

        // If there are any inherited properties, copy them from the current node to its parent
        // Need to do this every time the node is visited, in case the merge process swaps
        // the current node on-the-fly.
        SchemaMapperElementContext parentContext = elementContext.getParent();
        if (parentContext != null) {
            ObjectTreeNode parentNode = parentContext.getCurrentNode();
            Properties parentProperties = parentContext.getElementProperties();
            Properties childInheritedProperties = SetProperty.getInheritedProperties(currentNode);
            if (childInheritedProperties != null && parentNode != null && parentProperties != null) {
                // Copied both into the parent's working properties and onto the parent node, so
                // they keep moving upward as each ancestor is processed.
                parentProperties.putAll(childInheritedProperties);

                Properties parentInheritedProperties = SetProperty.getOrCreateInheritedProperties(parentNode);
                parentInheritedProperties.putAll(childInheritedProperties);
            }

            if (parentAttributeSetter != null) {
                if (parentNode == null) {
                    throw new IllegalStateException("Using on-parent with no parent node at " + currentNode.getPathAndLine());
                }
                ObjectTreeNode parentSearchObjectNode = (ObjectTreeNode) parentNode.getUserProperty(SEARCH_OBJECT_NODE);
                if (parentSearchObjectNode == null) {
                    throw new IllegalStateException("Missing " + SEARCH_OBJECT_NODE  + " at " + parentNode.getPathAndLine());
                }

                parentAttributeSetter.setAttributeValues(parentNode, parentSearchObjectNode, nodeValue, parentProperties);
            }
        }
        
        return currentNode;
    }

    /**
     * Retrieves the object node having the specified user property value,
     * from the children of the specified parent node.
     * @param parentNode Node to examine
     * @param propertyName The name of the user property
     * @param propertyValue The value of the user property, must evaluate .equals() against the child node's property
     * @return The object node, or null if not found
     */
    private ObjectTreeNode matchUserProperty(ObjectTreeNode parentNode, String propertyName, Object propertyValue) {
        Iterator<ObjectTreeNode> children = parentNode.getChildren();
        while (children.hasNext()) {
            ObjectTreeNode searchNode = children.next();
            if (!"search".equals(searchNode.getElementName())) {
                // Only search nodes are examined
                continue;
            }
            // Each search node must hold exactly one object; any other count is treated as a
            // corrupt tree and throws.
            if (searchNode.getChildCount() == 1) {
                ObjectTreeNode childObjectNode = searchNode.getChildAt(0);
                if (propertyValue.equals(childObjectNode.getUserProperty(propertyName)))
                    return childObjectNode;
            } 
            else {
                throw new IllegalStateException("Expected single child node at " + searchNode.getPathAndLine() + ", found " + searchNode.getChildCount());
            }
        }
        return null;
    }

    private void mergeObjects(SchemaMapperElementContext elementContext, ObjectTreeNode fromNode, ObjectTreeNode toNode) {
        if (shouldCopy(fromNode.getObjectName(), toNode.getObjectName(), fromNode, elementContext, "object name")) {
            // If no existing object name, or new one is specified and is different, use it
            toNode.setObjectName(fromNode.getObjectName());
        }
        
        // Copy across any attributes that aren't already on the TO node, or are different
        Iterator<String> attributeNames = fromNode.getAttributes().keySet().iterator();
        while (attributeNames.hasNext()) {
            String attributeName = attributeNames.next();
            final String attributeFromValue = fromNode.getAttribute(attributeName);
            if (shouldCopy(attributeFromValue, toNode.getAttribute(attributeName), fromNode, elementContext, "attribute " + attributeName))
                toNode.setAttribute(attributeName, attributeFromValue);
        }
    }

    /**
     * Copies when there is no existing value, or when a non-null new value differs, in which case
     * the collision is logged at level 3; a null new value never overwrites.
     */
    private boolean shouldCopy(String newValue, String existingValue, ObjectTreeNode newNode, SchemaMapperElementContext elementContext, String valueName) {
        if (existingValue == null)
            return true;
        
        if (newValue != null && !newValue.equals(existingValue)) {
            elementContext.getContentHandler().debug(
                "Collision on " + valueName + " for merge-key \"" + newNode.getUserProperty(MERGE_KEY) + "\".  " +
                "New value = \"" + newValue + "\", existing value = \"" + existingValue + "\"\n" + 
                "Error at " + newNode.getPathAndLine(), 3);
            return true;
        }
        
        return false;
    }

}
