package com.lanlaria.solution.common.xml.schema.mapper;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.telnet.xml.XmlProcessorInterface;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;
import com.lanlaria.solution.common.xml.MapperDefaults;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObjectList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Compiles one schema and turns the schema-mapper annotations found in it into mapper defaults,
 * then maps documents validated against that schema. The constructor fails unless validating a
 * dummy document exposed the schema model.
 */
public class SchemaMapper
	implements XmlProcessorInterface
{
	//================================================================
	public static final String SCHEMA_MAPPER_TAG = "schema-mapper";

	/**
	 * Shared empty result so annotations without text allocate nothing.
	 */
	private static final Element[] NO_ELEMENTS = new Element[0];

	//================================================================
	private long instantiatedTime = System.currentTimeMillis();

	private Schema schema;

	private String schemaFileName;

	private MapperDefaults mapperDefaults = new MapperDefaults(this);

	//================================================================
	private boolean seenSchemaModel = false;

	/**
	 * Keyed by declaration, so each declaration gets one mapper element that is built on first use
	 * and reused after. A null key collects elements with no declaration.
	 */
	private Map<XSElementDeclaration, SchemaMapperElement> mapperElements = new HashMap<XSElementDeclaration, SchemaMapperElement>();

	private Map<XSAttributeDeclaration, SchemaMapperAttribute> mapperAttributes = new HashMap<XSAttributeDeclaration, SchemaMapperAttribute>();

	//================================================================
	private Debug db;

	//================================================================ Constructor
	public SchemaMapper(String schemaFileName, Source schemaSource, Debug parentDebug)
		throws SAXException, IOException
	{
		// Save off fields
		this.schemaFileName = schemaFileName;

		// Get our debug object
		this.db = DebugFactory.getDebug(parentDebug, this.getClass());

		// Construct a new XMLSchema factory using the Xerces implementation, whose
		// validators provide access to the PSVI info
		SchemaFactory xmlSchemaFactory = new XMLSchemaFactory();

		// Set an error listener. We do this so the schema compilation won't just
		// dump messages to stderr automatically
		xmlSchemaFactory.setErrorHandler(new DebuggingErrorListener(this.db));

		// Compile the schema
		schema = xmlSchemaFactory.newSchema(schemaSource);

		// Construct a Dummy DOM that holds objects are we construct them in memory
		ObjectTreeNode topNode = new ObjectTreeNode("load-schema");

		// Construct a new sax content handler
		SchemaMapperContentHandler contentHandler = new SchemaMapperContentHandler(this, topNode, this.db);

		// Set initializing so dummy XML doc won't be added as objects
		contentHandler.setInitializing(true);

		// Process a dummy xml doc and the mapper elements will be built
		Source dummyXmlSource = new StreamSource(new StringReader("<xml/>"));
		// Validation is done only to get the PSVI, and the content handler then hands the schema
		// model to addSchemaModel. Initializing mode keeps the dummy element from being recorded
		// as an object.
		contentHandler.map(dummyXmlSource);

		// Make sure we saw the schema model
		if (!seenSchemaModel)
		{
			// Reached when no ending element carried schema information, so no annotation was read
			// and the mapper defaults stay empty.
			throw new IllegalStateException(schemaFileName + ": Schema not detected");
		}
	}

	//================================================================ Accessors
	protected Schema getSchema()
	{
		return schema;
	}

	protected boolean seenSchemaModel()
	{
		return seenSchemaModel;
	}

	//================================================================
	public SchemaMapperElement getMapperElement(ElementPSVI elementPSVI)
		throws SAXException
	{
		// Locate the XSElementDeclaration object (may be null)
		XSElementDeclaration elementDeclaration = null;
		if (elementPSVI != null)
		{
			elementDeclaration = elementPSVI.getElementDeclaration();
		}

		// Locate the definition, build if not already there
		SchemaMapperElement mapperElement = mapperElements.get(elementDeclaration);
		// Builds lazily. The constructor of SchemaMapperElement reads the declaration's
		// annotations, so that cost is paid once per declaration.
		if (mapperElement == null)
		{
			mapperElement = new SchemaMapperElement(this, elementDeclaration);
			mapperElements.put(elementDeclaration, mapperElement);
		}

		return mapperElement;
	}

	//================================================================
	public SchemaMapperAttribute getMapperAttribute(AttributePSVI attributePSVI)
		throws SAXException
	{
		// Locate the XSAttributeDeclaration object
		XSAttributeDeclaration attributeDeclaration = null;
		if (attributePSVI != null)
		{
			attributeDeclaration = attributePSVI.getAttributeDeclaration();
		}

		// Locate the definition, build if not already there
		SchemaMapperAttribute mapperAttribute = mapperAttributes.get(attributeDeclaration);
		// Same lazy build as for elements. A null PSVI shares the single entry under the null key.
		if (mapperAttribute == null)
		{
			mapperAttribute = new SchemaMapperAttribute(this, attributeDeclaration);
			mapperAttributes.put(attributeDeclaration, mapperAttribute);
		}

		return mapperAttribute;
	}

	//================================================================
	protected void addSchemaModel(XSModel schemaModel)
		throws SAXException
	{
		// Find the list of annotations
		XSObjectList annotations = schemaModel.getAnnotations();

		// Loop over the annotations
		for (int i = 0; i < annotations.getLength(); i++)
		{
			// Cast it to the annotation object
			XSAnnotation annotation = (XSAnnotation) annotations.item(i);

			// Extract a list of the schema mapper elements
			Element[] nodes = getSchemaMapperElements(annotation);

			// Loop over the mapper elements
			try
			{
				// A failure in any mapper element stops the whole load, and the annotation text is
				// wrapped into the message so the failing annotation can be found.
				for (int j = 0; j < nodes.length; j++)
				{
					// Add the mapper element
					addSchemaMapperElement(nodes[j]);
				}
			}
			catch (Exception ex)
			{
				throw newAnnotationException(annotation, ex);
			}
		}

		// Remember that we've seen the schema model
		seenSchemaModel = true;
	}

	//================================================================
	protected SAXException newAnnotationException(XSAnnotation annotation, Exception ex)
	{
		// Construct a message
		String annotationString;
		if (annotation != null)
		{
			annotationString = annotation.getAnnotationString();
		}
		else
		{
			// A null annotation does not stop the message from being built, so the original
			// exception is never lost.
			annotationString = "[no annotation]";
		}
		String message =
			ex.toString() +
			"\nFailed parsing schema annotation: " +
			annotationString;

		// Return the saxexception with the new message
		return new SAXException(message, ex);
	}

	//================================================================
	protected Element[] getSchemaMapperElements(XSAnnotation annotation)
		throws SAXException
	{
		// Make sure we have something to do
		String annotationString = annotation.getAnnotationString();
		// An annotation with no text yields no mapper elements instead of failing.
		if (annotationString == null) return NO_ELEMENTS;

		try
		{
			// Create a dom builder
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

			// Dom always requires namespaces
			dbFactory.setNamespaceAware(true);

			// An annotation never carries a DOCTYPE, so refuse one (no external entities)
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			// Build a document from the annotation. We do this because we do not
			// know ahead of time what nodes of what namespaces may exist for this
			// schema in the schema mapper context(s)
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			// The annotation string is encoded as UTF-8 to match the parser's default for a
			// document that has no encoding declaration.
			InputStream is = new ByteArrayInputStream(annotationString.getBytes("UTF-8"));
			Document doc = docBuilder.parse(is);
			Element rootNode = doc.getDocumentElement();

			// Find the <schema-mapper> nodes
			NodeList nodes = rootNode.getElementsByTagNameNS("http://www.lanlaria.com/solutions/xml", SCHEMA_MAPPER_TAG);

			// Extract the schema mapper nodes into an element array
			Element[] schemaMapperNodes = new Element[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++)
			{
				schemaMapperNodes[i] = (Element) nodes.item(i);
			}

			// Return the element array
			return schemaMapperNodes;
		}
		catch (Exception ex)
		{
			String message =
				ex.toString() +
				"\nFailed parsing schema annotation: " +
				annotationString;
			throw new SAXException(message, ex);
		}
	}

	//================================================================
	private void addSchemaMapperElement(Element node)
		throws XmlParseException
	{
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node childNode = childNodes.item(i);
			switch (childNode.getNodeType())
			{
				case Node.ELEMENT_NODE:
				{
					// Only element children are checked, so text and comments under schema-mapper
					// are skipped. addElement returns false for a tag it does not know, and that
					// is reported with the offending element.
					if (!mapperDefaults.addElement((Element) childNode))
					{
						throw new XmlParseException(
							"Expecting <default-class>, <missing-parameter-class>, <exception-class>, <parent-class> or <object> under <" +
								node.getNodeName() +
								">, found <" +
								childNode.getNodeName() +
								">",
							(Element) childNode);
					}
				}
			}
		}
	}

	//================================================================
	public MapperDefaults getMapperDefaults()
	{
		return mapperDefaults;
	}

	//================================================================
	public long getInstantiatedTime()
	{
		return instantiatedTime;
	}

	//================================================================ XmlProcessorInterface
	public void debug(String s, int i)
	{
		this.db.out(s, i);
	}

	//================================================================
	public String getFileName()
	{
		return schemaFileName;
	}

	//================================================================
	public boolean supportsTelnet()
	{
		return false;
	}

	//================================================================
	public boolean substitutionsPreserveIgnoreableWhitespace()
	{
		return false;
	}
}
