package com.lanlaria.solution.common.jms;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>Interface for the actual implementation of a JMS message for use with the {@link JMSConnection} class.</p>
 * 
 * <p>Note that this base class has a sub-class for live JMS messages that actually interact with a JMS connection,
 * JMSMessageConnected, and another one that has no JMS dependencies, JMSMessageUnconnected, that can be used
 * while re-playing captured JMS sessions from a test case file.</p>
 * 
 */
public abstract class JMSMessage {
	/** Debug object for this class's use */
	protected Debug debug;
	
	/** JMS connection to use for message sending and receiving */
	private JMSConnection jmsConnection;
	
	/**
	 * Constructor
	 * 
	 * @param parentDebug parent Debug for proper indenting of debug messages
	 * @param jmsConnection JMS connection to use for message sending and receiving
	 */
	public JMSMessage (Debug parentDebug, JMSConnection jmsConnection) {
		// Debug is keyed on the runtime subclass, so messages from a connected or unconnected
		// message are labelled with that subclass rather than with JMSMessage.
		this.debug = DebugFactory.getDebug(parentDebug, this.getClass());
		this.jmsConnection = jmsConnection;
	}
	
	/**
	 * Constructor to use when instantiating a JMS message during a test case capture replay
	 */
	public JMSMessage (Debug parentDebug) {
		// No connection is stored here, so getJMSConnection() returns null and the base
		// sendMessage cannot be used on a message built with this constructor.
		this.debug = DebugFactory.getDebug(parentDebug, this.getClass());
	}
	
	public JMSConnection getJMSConnection() {
		return jmsConnection;
	}
	
	/**
	 * Send a message using this JMS message implementation
	 * 
	 * @param message message to send
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public void sendMessage (String message) throws JMSException {
		// Only the capture record is written here; subclasses set the text or buffer it before
		// calling this, and do any real send themselves.
		getJMSConnection().recordSend(this.toTestCaptureString());
	}
	
	/*
	 * JMS Properties
	 */
	
	/**
	 * Set the JMSCorrelationID message property
	 * 
	 * @param correlationID
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSCorrelationID(String correlationID) throws JMSException;
	
	/**
	 * Set the JMSDeliveryMode message property
	 * 
	 * @param deliveryMode
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSDeliveryMode(int deliveryMode) throws JMSException;
	
	/**
	 * Set the JMSExpiration message property
	 * 
	 * @param expiration
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSExpiration(long expiration) throws JMSException;
	
	/**
	 * Set the JMSMessageID message property
	 * 
	 * @param messageID
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSMessageID(String messageID) throws JMSException;
	
	/**
	 * Set the JMSPriority message property
	 * 
	 * @param priority
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSPriority(int priority) throws JMSException;
	
	/**
	 * Set the JMSRedelivered message property
	 * 
	 * @param redelivered
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSRedelivered(boolean redelivered) throws JMSException;
	
	/**
	 * Set the JMSTimestamp message property
	 * 
	 * @param timestamp
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSTimestamp(long timestamp) throws JMSException;
	
	/**
	 * Set the JMSType message property
	 * 
	 * @param type
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSType(String type) throws JMSException;
	
	/**
	 * Set the JMSReplyTo message header property
	 * 
	 * @param replyToJndiName JNDI name of JMS destination to use
	 * 
	 * @throws JMSException for any JMS error writing the message
	 */
	public abstract void setJMSReplyTo(String replyToJndiName) throws JMSException, NamingException;
	
	/**
	 * <p>Set a property in the JMS message being sent.</p>
	 * 
	 * <p>The type of message property is set based on the type argument.</p>
	 * 
	 * @param name name of the property
	 * @param value string value of the property
	 * @param type type of property being set ("string", "double", etc)
	 */
	public void setMessageProperty (String name, String value, String type) throws JMSException {
		// An empty or all-blank name fails with "Name must be specified" before the type is looked
		// at, for every type.
		if (name!=null && name.trim().length()!=0) {
			// A null type is treated as "String", and a String property may take a null value;
			// every other type needs a non-null value.
			if (type==null || "String".equalsIgnoreCase(type))
				this.setStringProperty(name, value);
			else if (value == null)
				throw new JMSException(name + " property: a value must be specified for " + " property type " + type);
			else if ("Boolean".equalsIgnoreCase(type)) {
				// Only the exact lowercase "true" gives true; "TRUE", "yes" or "1" all give false
				// without any error.
				boolean b = value.equals("true") ? true : false;
				this.setBooleanProperty(name,b);
			} else if ("Byte".equalsIgnoreCase(type)) {
				try {
					// The value is parsed as a decimal number, so "65" becomes 65; an empty or
					// out-of-range value is reported as not convertible.
					byte b = Byte.parseByte(value);
					this.setByteProperty(name,b);
				} catch (NumberFormatException numEx) {
					throw new JMSException ("Value of " + name + " property cannot be converted to a byte.");
				}
			} else if ("Double".equalsIgnoreCase(type)) {
				try {
					// Number parse failures are turned into JMSException so callers only have to
					// handle the declared exception type.
					double d = Double.parseDouble(value);
					this.setDoubleProperty(name,d);
				} catch (NumberFormatException numEx) {
					throw new JMSException ("Value of " + name + " property cannot be converted to a double.");
				}
		 	} else if ("Float".equalsIgnoreCase(type)) {
		 		try {
					float f = Float.parseFloat(value);
					this.setFloatProperty(name,f);
		 		} catch (NumberFormatException numEx) {
					throw new JMSException ("Value of " + name + " property cannot be converted to a float.");
		 		}
		 	} else if ("Integer".equalsIgnoreCase(type)) {
		 		try {
					// Values outside the int range, such as "3000000000", fail here as
					// NumberFormatException and are reported as not convertible.
					int i = Integer.parseInt(value);
					this.setIntProperty(name,i);
		 		} catch (NumberFormatException numEx) {
					throw new JMSException ("Value of " + name + " property cannot be converted to an integer.");
		 		}
		 	} else {
		 		// Type names are matched without regard to case, so "double" and "DOUBLE" both
		 		// work; any other name, such as "long", is rejected here.
		 		throw new JMSException ("Invalid type: " + type);
		 	}
		} else {
			throw new JMSException ("Name must be specified");
		}
	}
	
	/*
	 * JMS properties protected methods for implementing the property setting methods
	 */
	
	protected abstract void setStringProperty (String name, String value) throws JMSException;
	protected abstract void setBooleanProperty (String name, boolean b) throws JMSException;
	protected abstract void setByteProperty (String name, byte b) throws JMSException;
	protected abstract void setDoubleProperty (String name, double d) throws JMSException;
	protected abstract void setFloatProperty (String name, float f) throws JMSException;
	protected abstract void setIntProperty (String name, int i) throws JMSException;
	
	/*
	 * Write to TextMessage
	 */
	
	/**
	 * Get a SAXSource for this JMSMessage to be used by a transformer.
	 * 
	 * @param textAsXml true if the text part of the message is already in well-formed XML
	 * 
	 * @return SAXSource for reading events if text part of the message is already in well-formed XML, or 
	 *         dummy event if text part of message needs to be wrapped
	 * 
	 * @throws JMSException for any JMS error writing the message
	 * @throws SAXException for any SAX error writing the message
	 * @throws IOException for any IO error writing the message
	 */
	public SAXSource getMessageSource (boolean textAsXml) throws JMSException, SAXException, IOException {
        // A new reader is built on each call, so every returned SAXSource parses on its own.
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // do not resolve external entities from the message text
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        InputSource xmlSource;
        if (textAsXml) {
            xmlSource = new InputSource(new StringReader(this.getText()));
        } else {
            // When the text is not XML, a single placeholder element is parsed only to trigger one
            // startElement/endElement pair; the filter drops that element and writes the raw text
            // in its place.
            xmlSource = new InputSource(new StringReader("<dummy/>"));
        }
        // The filter wraps the reader, so a transformer sees the jms/property/message wrapper
        // events around the parsed text.
        return new SAXSource(new JMSMessageEventFilter(reader, textAsXml), xmlSource);
	}
	
	/**
	 * Get a String representation of this message suitable for recording in a test case capture XML file.
	 * 
	 * @return a String representation of this message suitable for recording in a test case capture XML file.
	 * 
	 * @throws JMSException for any error getting the message contents
	 */
	public abstract String toTestCaptureString() throws JMSException;
	
	/**
	 * Get the text value of this message
	 */
	protected abstract String getText() throws JMSException, IOException;
	
	/**
	 * Get a sorted collection of all the properties of this message
	 * 
	 * @return sorted Collection of JMSMessageProperty objects; empty collection if no message properties are set
	 * 
	 * @throws JMSException
	 * @throws IOException
	 */
	protected abstract Collection<JMSMessageProperty> getProperties() throws JMSException, IOException;
	
	/**
	 * Add a property name/value entry to a StringWriter for the test case capture.
	 * 
	 * @param pw PrintWriter to write to
	 * @param propertyName message property name
	 * @param propertyValue message property value, may be null
	 */
	protected void addProperty (PrintWriter pw, String propertyName, String propertyValue) {
		// A null value is written with no "=", and the replay parser reads a line with no "=" back
		// as a null value.
		if (propertyValue!=null) pw.println("Property: " + propertyName + "=" + propertyValue);
		else pw.println("Property: " + propertyName);
	}
	
	/**
	 * Add JMS message to a StringWriter for the test case capture.
	 * 
	 * @param pw PrintWriter to write to
	 * @param message message text
	 */
	protected void addMessage (PrintWriter pw, String message) {
		// The blank line marks the end of the property lines; the replay parser stops reading
		// properties at the first blank line.
		pw.println();
		pw.println(message);
	}
	
	/**
	 * <p>SAX XMLFilter for the JMS message event XML generator.
	 * 
	 * <p>The purpose of this class is to navigate the XML in a string and generate an event with the JMS message(s).
	 * 
	 * <p>If textAsXml is true, then the text part of the message is well-formed XML.  In this case, events are
	 * generated with the JMS message first and the XML second.  Otherwise, the message event is filled in with the
	 * raw text of the message.
	 * 
	 */
	protected class JMSMessageEventFilter extends XMLFilterImpl {
		/**
		 * The xml flag selects one of two modes: pass the parsed elements through, or replace them
		 * with the raw text.
		 */
		private boolean xml;
		/**
		 * Depth counts the open passed-through elements. The wrapper is opened only when it is 0
		 * and closed only when it returns to 0.
		 */
		private int depth = 0;
		
		/**
		 * Constructor
		 * 
		 * @param xmlReader XMLReader to pass events along to
		 * @param xml true if the text message is well-formed XML
		 */
		protected JMSMessageEventFilter(XMLReader xmlReader, boolean xml) {
			super(xmlReader);
			this.xml = xml;
		}
		
		/**
		 * Process a start element event prior to passing it along to the handler.
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			Attributes replaceAtts = atts;
			// Only the root element triggers the wrapper. In XML mode the root's xmlns: prefix
			// declarations are moved onto the outer event element.
			if (depth == 0) {
				// Construct and pass along the SAX startElement events for the JMS message and for the
				//  JMS message properties.
				AttributesImpl eventAtts = new AttributesImpl();
				replaceAtts = new AttributesImpl(atts);
				moveNamespaceDeclarations((AttributesImpl)replaceAtts, eventAtts);
				eventAtts.addAttribute("", "type", "type", "CDATA", "jms");
				super.startElement("", "event", "event", eventAtts);
				AttributesImpl jmsAtts = new AttributesImpl();
				jmsAtts.addAttribute("", "message-type", "message-type", "CDATA", "text");
				super.startElement("", "jms", "jms", jmsAtts);
				try {
					// Properties are emitted in the order getProperties returns, which subclasses
					// sort by name.
					Iterator<JMSMessageProperty> propertyIter = JMSMessage.this.getProperties().iterator();
					while (propertyIter.hasNext()) {
						JMSMessageProperty messageProperty = propertyIter.next();
						AttributesImpl propertyAtts = new AttributesImpl();
						propertyAtts.addAttribute("", "name", "name", "CDATA", messageProperty.getName());
						super.startElement("", "property", "property", propertyAtts);
						String propertyValue = messageProperty.getValue();
						if (propertyValue != null) {
							char[] chars = new char[propertyValue.length()];
							propertyValue.getChars(0, chars.length, chars, 0);
							super.characters(chars, 0, chars.length);
						} else {
							// A zero-length characters event is sent for a null value, so the
							// property element is still written, just empty.
							super.characters(new char[0], 0, 0);
						}
						super.endElement("", "property", "property");
					}
					
					AttributesImpl messageAtts = new AttributesImpl();
					super.startElement("", "message", "message", messageAtts);
					// The message element is left open here and closed in endElement. In XML mode
					// the parsed document becomes its content.
					if (!xml) {
						char[] chars = new char[JMSMessage.this.getText().length()];
						JMSMessage.this.getText().getChars(0, chars.length, chars, 0);
						super.characters(chars, 0, chars.length);
					}													
				} catch (JMSException ex) {
					throw new SAXException(ex);
			   	} catch (IOException ex) {
					throw new SAXException(ex);
			   	}
			}
			// In non-XML mode depth stays 0 and the placeholder element itself is never passed on.
			if (xml) {
				depth++;
				super.startElement(uri, localName, qName, replaceAtts);
			}
		}
		
		/**
		 * Move namespace mapping attributes from one Attributes list to another
		 * 
		 * @param fromAtts source of namespace mapping attributes
		 * @param toAtts destination where namespace mapping attributes should be added
		 */
		private void moveNamespaceDeclarations (AttributesImpl fromAtts, AttributesImpl toAtts) {
			int attCount = fromAtts.getLength();
			// The loop runs backwards so that removeAttribute(i) does not shift the indexes still
			// to be visited; moved declarations land in reverse order.
			for (int i=attCount-1; i>=0; i--) {
				String attQName = fromAtts.getQName(i);
				if (attQName!=null && attQName.startsWith("xmlns:")) {
					toAtts.addAttribute(fromAtts.getURI(i), fromAtts.getLocalName(i), fromAtts.getQName(i), fromAtts.getType(i), fromAtts.getValue(i));
					fromAtts.removeAttribute(i);
				}
			}
		}
			   
		/**
		 * Process an end element event prior to passing it along to the handler.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Depth is decremented after forwarding, so the root's end event brings it to 0 and is
			// followed at once by the wrapper close events.
			if (xml) {
				super.endElement(uri, localName, qName);
				depth--;
			}
			// In non-XML mode depth is always 0, so the placeholder's single end event closes
			// message, jms and event.
			if (depth == 0) {
				super.endElement("", "message", "message");
				super.endElement("", "jms", "jms");
				super.endElement("", "event", "event");
			}
	    }
	}
	
	/**
	 * Simple class to represent generic JMS message properties for storage as part of a JMSMessage
	 */
	protected static class JMSMessageProperty implements Comparable<JMSMessageProperty> {
		/** Name of the property */
		private String name;
		
		/** Value of the property */
		private String value;
		
		/**
		 * Constructor
		 * 
		 * @param name name of the property
		 * @param value value of the property
		 */
		protected JMSMessageProperty (String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		protected String getName() {
			return this.name;
		}
		
		protected String getValue() {
			return this.value;
		}
		
		public int compareTo (JMSMessageProperty other) {
			// Null names are refused, so sorting any list that contains an unnamed property throws
			// IllegalStateException.
			if (this.getName()==null || other.getName() == null) 
				throw new IllegalStateException("JMSMessageProperty.compareTo() - does not support null message property names");
			// The ordering is case-sensitive String order, so "Zeta" sorts before "alpha".
			return this.getName().compareTo(other.getName());
		}
	}
}
