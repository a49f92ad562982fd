package com.lanlaria.solution.common.xml.schema.mapper;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Validator;

import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.PSVIProvider;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSElementDeclaration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback target for a validator. It builds an object tree under "objects" with one element
 * context per open element, and it passes the schema model to the mapper the first time one is
 * seen.
 */
public class SchemaMapperContentHandler
	extends DefaultHandler
{
	//================================================================
	private SchemaMapper mapper;

	private boolean initializing = false;

	//================================================================
	private ObjectTreeNode searchesNode;

	private ObjectTreeNode objectsNode;

	//================================================================
	private long searchCount;

	private int matched;

	private int unmatched;

	//================================================================
	private PSVIProvider psviProvider;

	private SchemaMapperElementContext elementContext;

	//================================================================
	private Debug db;

	//================================================================ Constructor
	protected SchemaMapperContentHandler(SchemaMapper mapper, ObjectTreeNode objectsNode, Debug parentDebug)
	{
		this.mapper = mapper;
		this.db = DebugFactory.getDebug(parentDebug, this.getClass());

		// Both children are created at once, so callers never see null for either node.
		this.searchesNode = objectsNode.addChild("searches");
		this.objectsNode = objectsNode.addChild("objects");
	}

	//================================================================ Accessors
	protected void setInitializing(boolean initializing)
	{
		this.initializing = initializing;
	}

	//----------------------------------------------------------------
	protected ObjectTreeNode getObjectsNode()
	{
		return objectsNode;
	}

	//----------------------------------------------------------------
	protected ObjectTreeNode getSearchesNode()
	{
		return searchesNode;
	}
	
	//----------------------------------------------------------------
	protected long nextSearchCount()
	{
		return ++searchCount;
	}
	
	//----------------------------------------------------------------
	protected void matchedOne()
	{
		matched++;
	}

	//----------------------------------------------------------------
	protected void unmatchedOne()
	{
		unmatched++;
	}

	//================================================================
	protected void map(Source source)
		throws IOException, SAXException
	{
		// Create a new validator for the compiled xml schema object. Xerces
		// validators gives direct access to the PSVI info
		Validator validator = mapper.getSchema().newValidator();

		// Set the error handler so errors will be noted
		DebuggingErrorListener errorListener = new DebuggingErrorListener(db);
		// During the dummy initialization pass, validation errors for the placeholder document are
		// expected, so they go to level 99 where they stay quiet.
		if (initializing)
			errorListener.setErrorDebugLevel(DebuggingErrorListener.DEBUG_LEVEL_NO_ACTION);
		else
			errorListener.setErrorDebugLevel(5);
		validator.setErrorHandler(errorListener);

		// Cast the validator to PSVIProvider
		psviProvider = (PSVIProvider) validator;

		// Make sure we have a SAX Source. This does nothing if it is already one
		if (!(source instanceof SAXSource))
			source = new SAXSource(SAXSource.sourceToInputSource(source));

		// Validate the document with a SAX result that just calls us back
		validator.validate(source, new SAXResult(this));

		// Report statistics
		int total = matched + unmatched;
		// Integer percentage, for example 7 matched out of 9 gives 77%. A total of zero reports 0%
		// rather than dividing by zero.
		if (!initializing)
		{
			this.db.out(
				"Match rate = " + ((total > 0) ? ((matched * 100) / total) : 0) + "% (" + matched + "/" + total + ")",
				5);
		}
	}

	//================================================================
	/**
	 * Error Handler implementation. Logs the error and carries on
	 *
	 * @param ex
	 */
	public void error(SAXParseException ex)
		throws SAXException
	{
		this.debug(ex.getSystemId() + " line " + ex.getLineNumber() + ": " + ex, 5);
	}

	//================================================================
	/**
	 * ContentHandler implementation. Start parsing of an element
	 *
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param atts
	 * @throws SAXException
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		// Skip if initializing
		if (!initializing)
		{
			// Identify this schema element
			ElementPSVI elementPSVI = this.psviProvider.getElementPSVI();
			// getMapperElement must be called while this element is current, because the PSVI
			// provider only describes the element being processed now.
			SchemaMapperElement mapperElement = mapper.getMapperElement(elementPSVI);

			// Construct a new element context object
			elementContext = new SchemaMapperElementContext(this, elementContext, mapperElement);

			// Start the element in the element context (which will call start in SchemaMapperElement)
			elementContext.startElement(qName);

			// Now locate the attributes for this element
			int attributeIndex = 0;
			// The attribute PSVI is fetched by the same index as atts, so both lists must stay
			// aligned index for index.
			while (attributeIndex < atts.getLength())
			{
				// Find the schema mapper attribute object for this
				AttributePSVI attributePSVI = this.psviProvider.getAttributePSVI(attributeIndex);
				SchemaMapperAttribute mapperAttribute = this.mapper.getMapperAttribute(attributePSVI);

				// We only care about real attributes that are defined in the xml document (vs
				// default values for the attributes that schemas tack on)
				if (((Attributes2) atts).isSpecified(attributeIndex))
				{
					// Mark that attribute
					elementContext.setAttribute(
						mapperAttribute, attributeIndex, atts.getQName(attributeIndex),
						atts.getValue(attributeIndex));
				}

				// Go to the next attribute
				attributeIndex++;
			}
		}
	}

	//================================================================
	/**
	 * Add character data to an element
	 *
	 * @param chars
	 * @param offset
	 * @param len
	 * @throws SAXException
	 */
	public void characters(char[] chars, int offset, int len)
		throws SAXException
	{
		// Skip if initializing
		if (!initializing)
		{
			// Text outside any open element cannot be attached to a node.
			if (elementContext == null)
			{
				throw new IllegalStateException("Mismatched characters in element: " + new String(chars, offset, len));
			}
			elementContext.characters(chars, offset, len);
		}
	}

	//================================================================
	/**
	 * End processing of an element
	 *
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException
	{
		// Once we see the schema information, add the model to the
		// mapper so that it can parse the schema annotations
		if (!mapper.seenSchemaModel())
		{
			// This is checked on end, not start, because schema information is only available in
			// the PSVI once an element has been fully validated. It runs in both modes, which is
			// how the constructor's dummy pass finds the model.
			ElementPSVI elementPSVI = this.psviProvider.getElementPSVI();
			if (elementPSVI != null)
			{
				if (elementPSVI.getSchemaInformation() != null)
				{
					this.mapper.addSchemaModel(elementPSVI.getSchemaInformation());
				}
			}
		}

		// Skip if initializing
		if (!initializing)
		{
			// Finish the element in the element context
			// (which will call end in the SchemaMapperElement)
			if (elementContext == null)
			{
				// A null context here means end events did not match start events.
				throw new IllegalStateException("Mismatched end of element: " + qName);
			}
			elementContext.endElement(qName);

			// Switch to the parent of this context
			elementContext = elementContext.getParent();
		}
	}

	//================================================================
	protected Element[] getPathReferences(String parentVName, XSElementDeclaration elementDeclaration)
		throws SAXException
	{
		// Get the annotation of the declaration
		XSAnnotation annotation = elementDeclaration.getAnnotation();
		if (annotation == null) return new Element[0];

		// Find the annotation
		String annotationString = annotation.getAnnotationString();

		// Make sure we have something to do
		if (annotationString == null) return new Element[0];

		// The annotation is parsed the same way as in SchemaMapper: namespace aware and with
		// DOCTYPE refused.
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
			InputStream is = new ByteArrayInputStream(annotationString.getBytes("UTF-8"));
			Document doc = docBuilder.parse(is);
			Element rootNode = doc.getDocumentElement();

			// Find the path reference nodes
			NodeList nodes = rootNode.getElementsByTagName("path-reference");

			// Extract the path reference nodes into an element array
			Element[] referenceNodes = new Element[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++)
			{
				System.out.println("Reference at " + parentVName + ": " + XmlUtils.getElementText((Element) nodes.item(i)));
				referenceNodes[i] = (Element) nodes.item(i);
			}

			// Return the element array
			return referenceNodes;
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
	protected void debug(String s, int i)
	{
		this.db.out(s, i);
	}
}
