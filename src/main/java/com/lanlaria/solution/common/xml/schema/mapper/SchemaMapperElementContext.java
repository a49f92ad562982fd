package com.lanlaria.solution.common.xml.schema.mapper;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

/**
 * One open XML element during mapping. Contexts are linked to their parents to form a stack that
 * mirrors nesting, and they hold the properties and text collected for that element.
 */
public class SchemaMapperElementContext
{
	//================================================================ Fields
	private SchemaMapperContentHandler contentHandler;

	private SchemaMapperElementContext parent;

	private SchemaMapperElement mapperElement;

	//================================================================ Some Active Stuff
	private ObjectTreeNode currentNode;

	private Properties elementProperties;

	private StringBuffer chars;

	private int childCount = 0;

	//================================================================ Constructor
	protected SchemaMapperElementContext(SchemaMapperContentHandler contentHandler, SchemaMapperElementContext parent, SchemaMapperElement mapperElement)
	{
		this.contentHandler = contentHandler;
		this.parent = parent;
		this.mapperElement = mapperElement;
		// The parent counts how many child elements it has opened.
		if (parent != null)
			parent.childCount++;
	}

	//================================================================ Accessors
	protected SchemaMapperContentHandler getContentHandler()
	{
		return contentHandler;
	}
	
	//----------------------------------------------------------------
	protected SchemaMapperElementContext getParent()
	{
		return parent;
	}

	//----------------------------------------------------------------
	protected ObjectTreeNode getParentNode()
	{
		ObjectTreeNode parentNode;

		if (parent != null)
			parentNode = parent.getCurrentNode();
		else
			parentNode = contentHandler.getObjectsNode();

		return parentNode;
	}

	//----------------------------------------------------------------
	protected ObjectTreeNode getCurrentNode()
	{
		return currentNode;
	}

	//----------------------------------------------------------------
	protected Properties getElementProperties()
	{
		return elementProperties;
	}

	//----------------------------------------------------------------
	protected int getChildCount()
	{
		return childCount;
	}

	//================================================================
	protected void startElement(String elementName)
	{
		// Locate the parent node of this element
		ObjectTreeNode parentNode = getParentNode();

		// Start the element (sets the currentNode)
		currentNode = mapperElement.startElement(this, elementName);

		// Reset the current properties
		if (currentNode == parentNode && parent != null)
		{
			// No change in currentNode, so keep the properties that were in affect before this one
			if (parent != null)
			{
				// When the element did not create a new node, it shares the parent's Properties
				// object, so the properties set below are also written into the parent's set.
				elementProperties = parent.getElementProperties();
			}
		}
		else
		{
			// Start a new properties set
			elementProperties = new Properties();

			// Add an "object-element" property holding the name of the element that started this object
			elementProperties.setProperty("object-element", elementName);
		}

		// Always add the "element" property
		elementProperties.setProperty("element", elementName);
	}

	//================================================================
	/**
	 * Add character data to an element.
	 *
	 * @param chbuffer - buffer of characters
	 * @param offset - offset within the buffer
	 * @param len - length of valid characters in the buffer
	 */
	public void characters(char chbuffer[], int offset, int len)
	{
		// Initialize/Adjust the character buffer
		if (chars == null)
		{
			// Get a buffer
			chars = new StringBuffer(len);
		}

		// Append to the buffer
		chars.append(chbuffer, offset, len);
	}

	//================================================================
	/**
	 * End tracking an element within an xml input stream.
	 */
	protected void endElement(String elementName)
	{
		// Translate the body of the element into a string
		String bodyText;
		// An element that never received characters gets an empty value, never null.
		if (chars != null)
		{
			bodyText = chars.toString();
		}
		else
		{
			bodyText = "";
		}

		// Add the body text property
		elementProperties.put("node", elementName);
		elementProperties.put("value", bodyText);

		// Locate the parent object treenode
		int index;
		ObjectTreeNode parentNode = currentNode.getParent();

		// Could be null if something bad happened
		if (parentNode != null)
		{
			// Get the element name
			String parentElementName = parentNode.getElementName();

			// We may be under a search node; if so, use the node above it
			if (("search".equals(parentElementName)) &&
				(parentNode.getParent() != null))
			{
				// Search wrapper nodes are skipped, so the index counts real siblings.
				parentNode = parentNode.getParent();
			}

			// The "index" property is the child count of the parent node
			index = parentNode.getChildCount();
		}
		else
		{
			// With no parent, the index falls back to 1.
			index = 1;
		}
		// The index is zero padded to three digits, for example 7 becomes "007".
		String indexString = StringUtils.leftPad(String.valueOf(index), '0', 3);
		elementProperties.put("index", indexString);

		// Add the name of the current node
		elementProperties.put("object-name", currentNode.getObjectName() != null ? currentNode.getObjectName() : "");

		// Finish the element
		currentNode = mapperElement.endElement(this, bodyText, elementProperties);
	}

	//================================================================
	protected void setAttribute(SchemaMapperAttribute mapperAttribute, int attributeIndex, String attributeName, String attributeValue)
	{
		// Add the index property of the attribute to the object properties
		String indexString = StringUtils.leftPad(String.valueOf(attributeIndex), '0', 3);
		// The attribute's position overwrites the element's "index" in the shared properties, for
		// example the third attribute gives "002".
		elementProperties.put("index", indexString);

		// Add the attribute property
		elementProperties.put("attribute", attributeName);

		// Add the attribute node property
		elementProperties.put("node", attributeName);

		// Set an attr
		mapperAttribute.setAttribute(this, attributeName, attributeValue, elementProperties);
	}
}
