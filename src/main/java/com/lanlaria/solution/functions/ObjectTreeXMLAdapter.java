package com.lanlaria.solution.functions;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Adapter for converting from an ObjectTreeNode structure to XML and back.
 */
public class ObjectTreeXMLAdapter extends DefaultHandler {

	/**
	 * Node user property where validation errors are stored.
	 */
	public static final String VALIDATION_ERRORS = "VALIDATION_ERRORS";
	public static final String PARSE_VALIDATION_DUPLICATES = "PARSE_VALIDATION_DUPLICATES";
	public static final String UNEXPECTED_ELEMENT = "UNEXPECTED_ELEMENT";

	private ObjectTreeNode m_root = null;
	private ObjectTreeNode m_node = null;
	private Stack<String> m_stack = null;
	private StringBuilder m_sbValue = null;
	private boolean inAttributes = false;
	private boolean newAttribute = false;
	private String attName = null;
	private String attValue = null;
	private Map<String, String> attMetadata = null;
	private boolean uploadXml = true;

	/**
	 * Whether to read intermediate body text.  By default, it is dropped.
	 */
	private boolean keepIntermediateBodyText = false;
	/**
	 * Parent xml reader for {@link XMLReader} implementation of {@link ObjectTree}.
	 */
	private XMLReader parentXMLReader = null;
	/**
	 * Used to maintain line number while parsing the xml.
	 */
	private Locator documentLocator = null;

	/**
	 * Create converter from {@link ObjectTreeNode}s to XML and back.  Uses uploadXmlCompat style XML.
	 */
	public ObjectTreeXMLAdapter() {
		this(true);
	}

	/**
	 * Create converter from {@link ObjectTreeNode}s to XML and back.  Can be used to handle
	 * non-uploadXmlCompat style XML (note: such XML has some differences from uploadXmlCompat,
	 * and currently, the reverse direction is not implemented!)
	 *
	 * @param uploadXml
	 *            If true, the adapter generates and/or consumes uploadXmlCompat compatible XML.
	 */
	public ObjectTreeXMLAdapter(boolean uploadXml) {
		this.uploadXml = uploadXml;
	}

	/**
	 * Returns a boolean, indicating the setting of the keep intermediate body text flag.
	 *
	 * @return true iff the adapter is set to keep intermediate body text.
	 *
	 * @see #setKeepIntermediateBodyText(boolean)
	 */
	public boolean keepIntermediateBodyText() {
		return keepIntermediateBodyText;
	}

	/**
	 * Sets the keep intermediate body text flag.
	 *
	 * If the keep intermediate body text is set to <code>true</code>, then, all intermediate body text will be preserved
	 * when converting from XML to an {@link ObjectTreeNode}. Default is <code>false</code>, i.e., the parser will discard any
	 * intermediate body text.
	 *
	 * @param keepIntermediateBodyText
	 */
	public void setKeepIntermediateBodyText(boolean keepIntermediateBodyText) {
		this.keepIntermediateBodyText = keepIntermediateBodyText;
	}


	/**
	 * Returns the results of converting the specified <code>ObjectTreeNode</code> to XML.
	 * @param root	root node for conversion
	 * @return xml version of tree
	 * @deprecated use {@link #toEscapedXML(ObjectTreeNode)}
	 */
	@Deprecated
	public String toXML(ObjectTreeNode root) {
		return root.toXML(false);
	}

	/**
	 * Returns the results of converting the specified <code>ObjectTreeNode</code> to XML.
	 * <p>
	 * Escaped requires conversion into the internal XML format which may be different then the UI
	 * version. It is the responsibility of the caller to determine if the UI version is being used and
	 * call the correct version of the interface.
	 *
	 * @param root	root node for conversion
	 */
	public String toEscapedXML(ObjectTreeNode root) {
		return root.toXML(true);
	}

	/**
	 * Writes the results of converting the specified <code>ObjectTreeNode</code> to a <code>Writer</code>.
	 * @param root root node for conversion
	 * @param out	output stream
	 * @throws IOException	indicates problem converting to XML
	 * @deprecated use {@link #writeEscapedXML(ObjectTreeNode, Writer)}
	 */
	@Deprecated
	public void writeXML(ObjectTreeNode root, Writer out) throws IOException {
		root.write(out, false);
	}

	/**
	 * Writes the results of converting the specified <code>ObjectTreeNode</code> to a <code>ContentHandler</code>.
	 * 
	 * @param root
	 *            root node for conversion
	 * @param contentHandler
	 *            outputting content handler
	 * @throws SAXException
	 *             indicates problem converting to XML.
	 * 
	 * @see #writeEscapedXML(ObjectTreeNode, Writer)
	 */
	public void writeXML(ObjectTreeNode root, ContentHandler contentHandler) throws SAXException {
		contentHandler.startDocument();
		root.write(contentHandler);
		contentHandler.endDocument();
	}

	/**
	 * Writes the results of converting the specified <code>ObjectTreeNode</code> to a <code>Writer</code>.
	 * 
	 * @param root
	 *            root node for conversion
	 * @param out
	 *            output stream
	 * @throws IOException
	 *             indicates problem converting a node to XML.
	 *             
	 * @see #writeXML(ObjectTreeNode, ContentHandler)
	 */
	public void writeEscapedXML(ObjectTreeNode root, Writer out) throws IOException {
		root.write(out, true);
	}

	/**
	 * Performs conversion from XML to an ObjectTreeNode.
	 * @param xml	source to convert
	 * @return root node
	 * @throws ParserConfigurationException	likely internal configuration error
	 * @throws IOException	indicates problem reading input
	 * @throws SAXException indicates parsing problem
	 */
	public ObjectTreeNode fromXML(String xml) throws ParserConfigurationException, IOException, SAXException {
		StringReader in = new StringReader(xml);
		return fromXML(in);
	}

	/**
	 * Performs conversion from XML to an ObjectTreeNode.
	 * @param in	source to convert
	 * @return root node
	 * @throws ParserConfigurationException	likely internal configuration error
	 * @throws IOException	indicates problem reading input
	 * @throws SAXException indicates parsing problem
	 */
	public ObjectTreeNode fromXML(Reader in) throws ParserConfigurationException, IOException, SAXException {
		/**
		 * Out of caution, reset in case this adapter is used for multiple requests
		 */
		reset();

		SAXParserFactory saxf = SAXParserFactory.newInstance();
		// Do not resolve external entities
		saxf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxp = saxf.newSAXParser();
		// This adapter is its own handler, so one instance must not parse two documents at the
		// same time; reset above clears leftover state.
		saxp.parse(new InputSource(in), this);
		return m_root;
	}

	/**
	 * Return a {@link XMLReader} which can stream the given <code>objectTree</code> as xml inputs through a
	 * {@link ContentHandler} instance.
	 * <p>
	 * The returned reader uses internal XML out-of-the-box functions for processing the xml from the attributes of
	 * {@link ObjectTree}.
	 *
	 * @param root
	 *            {@link ObjectTreeNode} pointing to an {@link ObjectTree}.
	 * @return A non-null {@link XMLReader}.
	 * @throws SAXException if there is a problem in instantiating the {@link XMLReader} instance.
	 *
	 * @see ObjectTreeXMLReader
	 */
	public XMLReader getXMLReader(ObjectTreeNode root) throws SAXException {
		// The parent reader is created once and shared by every reader this adapter returns.
		if (parentXMLReader == null) {
			parentXMLReader = XMLReaderFactory.createXMLReader();
		}
		return new ObjectTreeXMLReader(parentXMLReader, root);
	}

	//	Clients should not use the following methods.

	/**
	 * Resets the state of this adapter.  Clients should not call.
	 */
	public void reset() {
		m_root = null;
		m_node = null;
		m_stack = new Stack<String>();
		m_sbValue = new StringBuilder();
		inAttributes = false;
		newAttribute = false;
	}

	/**
	 * Returns the root of the last tree converted, or <code>null</code> if none converted.
	 *
	 * @return Root <code>ObjectTreeNode</code> of last XML parsed
	 */
	public ObjectTreeNode getLastRoot() {
		return m_root;
	}

	//	SAXHandler
	/**
	 * Builds a <code>Map</code> from a <code>Attributes</code> list and returns the resulting <code>Map</code>.
	 *
	 * @param attributes
	 * @return a <code>Map</code> of name-value pair strings.
	 */
	private Map<String, String> attributesToMap(Attributes attributes) {
		int i = attributes.getLength();
		// A Hashtable rejects null keys and values; duplicate qNames keep the last value.
		Map<String, String> m = new Hashtable<String, String>();
		for (int j = 0; j < i; j++) {
			m.put(attributes.getQName(j), attributes.getValue(j));
		}
		return m;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.documentLocator = locator;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Text seen before a child element opens would be wiped by the setLength below; with the
		// flag set it is appended to the parent's body text first, untrimmed.
		if (keepIntermediateBodyText()) {
			if (m_sbValue.length() > 0) {
				if (m_node.getBodyText() != null) {
					m_sbValue.insert(0, m_node.getBodyText());
				}
				// Keep the intermediate body text
				m_node.setBodyText(m_sbValue.toString());
			}
		}

		if (uploadXml) {
			// newAttribute stays true until the matching </attribute>, so nested name and value
			// elements are routed to attName and attValue instead of new nodes.
			if ("attribute".equals(qName)) {
				newAttribute = true;
				// The attribute element's own XML attributes are kept and stored as metadata for
				// that attribute when it closes.
				attMetadata=attributesToMap(attributes);
			}
			if ("attributes".equals(qName)) {
				inAttributes = true;
			}
		}
		// Decided before the push, so a "value" element counts as an attribute part only while an
		// <attribute> is open; outside one it starts a new object.
		boolean newObject = isNewObject(qName);

		m_stack.push(qName);
		// Body text is collected per element; clearing it here means a parent only keeps text that
		// follows its last child, unless intermediate text is kept.
		m_sbValue.setLength(0);

		if (newObject) {
			Map<String, String> m = attributesToMap(attributes);
			// The first object element becomes the root; later ones are attached under the current
			// node, which then becomes the new current node.
			if (m_root == null) {
				m_root = new ObjectTreeNode(qName, m);
				m_node = m_root;
			}
			else {
				if (m_node == null) {	//	this should never happen but just in case...
					throw new IllegalStateException("Have m_root but no m_node");
				}
				// The child is attached without copying, so later edits through m_node reach the
				// node held by the tree.
				m_node = m_node.addChildNoClone(qName, m);
			}

			// The locator is optional in SAX; without one, nodes get no line number.
			if (documentLocator != null) {
				m_node.setLineNumber(documentLocator.getLineNumber());
			}
		}
	}


	private boolean isNewObject(String qName){
		boolean newObject = false;
		// if no uploadXmlCompat, all elements start new objects (unless the UploadXMLFormat changes)
		if (!uploadXml) {
			newObject = true;
		} 
		else if (!( "class".equals(qName)
				|| "old_name".equals(qName)
				|| "name".equals(qName)
				|| ("value".equals(qName) && newAttribute)
				|| "attributes".equals(qName)
				|| newAttribute)) {
			newObject = true;
		}
		return newObject;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		m_sbValue.append(ch, start, length);
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The stack holds every open element's qName, including the non-object ones, so it pops
		// once per endElement and a well-formed parser makes the check always pass.
		String thisTag = m_stack.pop();
		if (!thisTag.equals(qName)) {
			throw new IllegalStateException("Badly-formed XML? should never happen");
		}

		// An empty stack means the document element just closed; returning here leaves the root's
		// body text unset and keeps m_node pointing at the root for getLastRoot.
		if (m_stack.isEmpty()) {
			return;
		}

		if (newAttribute) {
			if ("name".equals(qName)) {
				// A repeated name or value inside one <attribute> is recorded as a validation
				// error, not thrown, and the last value read wins.
				if(attName!=null){
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Attribute \"" + attName + "\" name set more than once.");
				}
				attName = m_sbValue.toString();
			} else if ("value".equals(qName)){
				if(attValue!=null){
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Attribute \"" + attName + "\" value set more than once.");
				}
				attValue = m_sbValue.toString();
			} else if ("attribute".equals(qName)) {
				// A duplicate attribute is reported but still overwrites the earlier value, and
				// its metadata is replaced too.
				if (m_node.hasAttribute(attName)) {
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Attribute \"" + attName + "\" set more than once.");
				} 
				m_node.setAttribute(attName, attValue);
				m_node.setAttributeMetadata(attName, attMetadata);
				// Clearing these resets the per-attribute state so the next <attribute> starts
				// empty and its duplicate checks are fresh.
				newAttribute = false;
				attName = null;
				attValue= null;
				attMetadata=null;
			} else {
				// Any other element inside <attribute> only records an error; its text is dropped.
				setValidationError(UNEXPECTED_ELEMENT, "Unexpected element in <attribute>.");
			}
		} 
		else if (uploadXml && "attributes".equals(qName)) {
			inAttributes = false;
		} else {
			// Elements closing inside <attributes> other than <attribute> are flagged but still
			// processed normally below.
			if (inAttributes) {
				setValidationError(UNEXPECTED_ELEMENT, "Unexpected element in <attributes>.");
			}
			if (uploadXml &&"name".equals(qName)) {
				if (m_node.getObjectName() != null) {
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Object name set more than once.");
				}
				m_node.setObjectName(m_sbValue.toString());
			} else if (uploadXml && "old_name".equals(qName)) {
				if (m_node.getOldObjectName() != null) {
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Object old_name set more than once.");
				}
				m_node.setOldObjectName(m_sbValue.toString());
			} else if (uploadXml && "class".equals(qName)) {
				if (m_node.getObjectClass() != null) {
					setValidationError(PARSE_VALIDATION_DUPLICATES, "Object class set more than once.");
				}
				m_node.setObjectClass(m_sbValue.toString());
			} else {
				// Text already kept from before child elements is prepended, so the final body
				// text is the whole element text, trimmed once at the end.
				if (m_node.getBodyText() != null) {
					m_sbValue.insert(0, m_node.getBodyText());
				}
				m_node.setBodyText(m_sbValue.toString().trim());

				// Only elements that opened an object move m_node back up; the element name check
				// catches a current node that does not match the closing tag.
				if (isNewObject(qName)) {
					if (m_node.getParent() == null
							|| !qName.equals(m_node.getElementName())) {
						throw new IllegalStateException("Mismatch unwinding XML parse stack.  Expecting <" + qName + "> found <" + m_node.getElementName() + ">");
					}
					m_node = m_node.getParent();
				}
			}
		}

		// Cleared so text after this element is not merged into the next sibling's or parent's
		// value.
		m_sbValue.setLength(0);
	}

	/**
	 * Sets a validation error message to be registered with the current node.
	 *
	 *
	 * @param messageClass	class for the given message
	 * @param message message
	 */
	@SuppressWarnings("unchecked")
	private void setValidationError(String messageClass, String message) {
		// Errors are stored on the node being built, keyed by message class, in a map created on
		// first use.
		Map<String, String> validationErrors = (Map<String, String>)m_node.getUserProperty(VALIDATION_ERRORS);
		if (validationErrors == null) {
			validationErrors = new HashMap<String, String>();
			m_node.setUserProperty(VALIDATION_ERRORS, validationErrors);
		}
		//	only keep the first error of any given class
		if (validationErrors.get(messageClass) == null) {
			validationErrors.put(messageClass, message);
		}
	}

	/**
	 * An XML reader for {@link ObjectTree} implementations. It provides an implementation of
	 * {@link XMLReader} which takes in a nodes representing a {@link ObjectTree} instance and starts streaming them to
	 * its content handler.
	 * <p>Currently, only basic parsing is implemented by the reader, e.g., namespace handling etc. is not done.
	 */
	private class ObjectTreeXMLReader extends XMLFilterImpl {
		/**
		 * Reference to the root of the tree structure used by this reader.
		 */
		private ObjectTreeNode m_readerRoot;

		/**
		 * Creates an {@link ObjectTreeXMLReader} instance with the given <code>parent reader</code> and the
		 * <code>root node</code>.
		 *
		 * @param parent
		 *            A not-null {@link XMLReader} instance.
		 * @param root
		 *            A not-null reference to the root of a {@link ObjectTree} structure.
		 * @throws IllegalArgumentException
		 *             If the <code>root</code> is <code>null</code>.
		 */
		private ObjectTreeXMLReader(XMLReader parent, ObjectTreeNode root) {
			super(parent);
			if (root == null) {
				throw new IllegalArgumentException("ObjectTreeXMLReader: missing root node");
			}
			this.m_readerRoot = root;
		}

		/**
		 * Retrieves the root node for the {@link ObjectTree} used by this reader.
		 *
		 * @return a not-null {@link ObjectTreeNode} reference.
		 */
		public ObjectTreeNode getRoot() {
			return m_readerRoot;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.XMLFilterImpl#parse(java.lang.String)
		 */
		@Override
		public void parse(String systemId) throws SAXException, IOException {
			// The system id is ignored; output always comes from the root node, never from a
			// source document.
			parse((InputSource) null);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.XMLFilterImpl#parse(org.xml.sax.InputSource)
		 */
		@Override
		public void parse(InputSource input) throws SAXException, IOException {
			// Streams the tree straight to the content handler, wrapped in startDocument and
			// endDocument by writeXML.
			writeXML(getRoot(), getContentHandler());
		}
	}
}
