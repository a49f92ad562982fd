/*
 * Maps one schema attribute declaration into the object tree: the constructor reads the
 * declaration's annotation through addAnnotation, and setAttribute adds a node named after the
 * attribute under the element's current node, then finishes it with the attribute value and the
 * element's shared properties.
 */
package com.lanlaria.solution.common.xml.schema.mapper;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.xml.sax.SAXException;

public class SchemaMapperAttribute
	extends SchemaMapperNode
{
	//================================================================ Constructor
	public SchemaMapperAttribute(SchemaMapper mapper, XSAttributeDeclaration attributeDeclaration)
		throws SAXException
	{
		super(mapper, attributeDeclaration);

		// Find the annotation
		if (attributeDeclaration != null)
		{
			// A null declaration, when the attribute had no PSVI, skips annotation lookup
			// entirely.
			XSAnnotation annotation = attributeDeclaration.getAnnotation();
			addAnnotation(annotation);
		}
	}

	//================================================================
	public void setAttribute(SchemaMapperElementContext elementContext, String attributeName,
		String attributeValue, Properties elementProperties)
	{
		// Locate the parent node of this element
		ObjectTreeNode parentNode = elementContext.getCurrentNode();
		// The element context must already have been started, since attributes hang under its
		// current node.
		if (parentNode == null)
		{
			throw new IllegalStateException("Missing currentNode node for: @" + attributeName);
		}

		// Start the element
		ObjectTreeNode currentNode = startNode(elementContext, parentNode, attributeName);

		// Finish the element
		setNameAndAttributes(elementContext, currentNode, attributeValue, elementProperties);
	}
}
