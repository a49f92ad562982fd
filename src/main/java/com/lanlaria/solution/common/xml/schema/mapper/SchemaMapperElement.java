package com.lanlaria.solution.common.xml.schema.mapper;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;
import org.xml.sax.SAXException;

/**
 * Mapper node for an element declaration. Annotations on the element come first, and the complex
 * type's annotations are used only when the element has none of its own.
 */
public class SchemaMapperElement
	extends SchemaMapperNode
{
	//================================================================ Constructor
	public SchemaMapperElement(SchemaMapper mapper, XSElementDeclaration elementDeclaration)
		throws SAXException
	{
		super(mapper, elementDeclaration);

		// If we have a declaration
		if (elementDeclaration != null)
		{
			// Find the annotation on the element declaration
			XSAnnotation annotation = elementDeclaration.getAnnotation();
			boolean haveMapperElements = addAnnotation(annotation);

			// If we did not find any schema mapper elements, try the complex type
			if (!haveMapperElements)
			{
				// Find the type declaration
				XSTypeDefinition typeDefinition = elementDeclaration.getTypeDefinition();

				// If it is a complex element
				if (typeDefinition instanceof XSComplexTypeDefinition)
				{
					// Only complex types are searched. Simple types add nothing here.
					XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition) typeDefinition;

					// Extract the annotations from the complex element
					XSObjectList complexTypeAnnotations = complexTypeDefinition.getAnnotations();
					for (int i = 0; i < complexTypeAnnotations.getLength(); i++)
					{
						XSObject xsObject = complexTypeAnnotations.item(i);
						// Anything in the annotation list that is not an annotation is treated as
						// a broken schema model.
						if (XSConstants.ANNOTATION != xsObject.getType())
						{
							throw new IllegalStateException(
								xsObject.getName() + ": Expecting annotation: " + xsObject.getType());
						}
						addAnnotation((XSAnnotation) xsObject);
					}
				}
			}
		}
	}

	//================================================================
	protected ObjectTreeNode startElement(SchemaMapperElementContext elementContext, String elementName)
	{
		// Locate the parent node of this element
		ObjectTreeNode parentNode = elementContext.getParentNode();
		// The parent is either the enclosing context's node or the root "objects" node, so a null
		// means the enclosing context was never started.
		if (parentNode == null)
		{
			throw new IllegalStateException("Missing parent node for: " + elementName);
		}

		// Start the element
		return startNode(elementContext, parentNode, elementName);
	}

	//================================================================
	/**
	 * End tracking an element within an xml input stream.
	 *
	 * @param elementProperties - element properties built during the parsing of the element
	 */
	public ObjectTreeNode endElement(
		SchemaMapperElementContext elementContext,
		String bodyText,
		Properties elementProperties)
	{
		// Locate the current node
		ObjectTreeNode currentNode = elementContext.getCurrentNode();

		// Finish the element
		return setNameAndAttributes(elementContext, currentNode, bodyText, elementProperties);
	}
}
