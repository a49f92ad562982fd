/*
 * Wraps a JMS TextMessage made from the connection's session, so that its headers, properties and
 * text can be set and then sent. Most setters check the connection and write straight into the
 * TextMessage. Delivery mode, priority and expiration are instead kept in fields and passed to the
 * connection's send call. Sending sets the text, records the capture string through the base
 * class, then sends. The capture string and the sorted property list both read the TextMessage, in
 * the format that the unconnected replay class parses. A main method reads a file and sends it
 * with sample properties.
 */
package com.lanlaria.solution.common.jms;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.NamingException;

/**
 * <p>JMS utility class implementation of a JMS message that links directly to the JMS connection.</p>
 * 
 */
class JMSMessageConnected extends JMSMessage {
	/** Actual JMS TextMessage that we are working with */
	private TextMessage msg;
	/** Sent with the message, as a send puts the producer's values in place of the message's */
	private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
	private int priority = Message.DEFAULT_PRIORITY;
	/**
	 * Absolute expiry time in milliseconds; 0 means the message never expires.
	 */
	private long expiration = 0;
	
	/**
	 * Constructor for creating a connected message
	 * 
	 * @param parentDebug parent Debug for proper indenting of debug messages
	 * @param jmsConnection JMS connection to use for message sending and receiving
	 */
	protected JMSMessageConnected(Debug parentDebug, JMSConnection jmsConnection) throws JMSException {
		super(parentDebug, jmsConnection);
		// The message is created from the connection's session, so that connection must already
		// have a session when this constructor runs.
		this.msg = getJMSConnection().getSession().createTextMessage();
	}
	
	/**
	 * Constructor to use when instantiating a JMS message during a test case capture replay
	 */
	protected JMSMessageConnected(Debug parentDebug, TextMessage message) {
		// No connection is kept here; the given TextMessage supplies the text and properties read
		// by the capture and event methods.
		super(parentDebug);
		this.msg = message;
	}
	
	public void sendMessage (String message) throws JMSException {
		getJMSConnection().checkConnected();
		// The text must be set before the base sendMessage runs, because it records
		// toTestCaptureString and so reads getText; otherwise the capture would hold the earlier
		// text.
		msg.setText(message);
		super.sendMessage(message);
		// The absolute expiration becomes a time-to-live: an expiration 5000 ms ahead gives a TTL
		// of 5000, and one already past gives 1 rather than 0, since a TTL of 0 would mean the
		// message never expires.
		this.getJMSConnection().send(msg, deliveryMode, priority, expiration == 0 ? 0 : Math.max(1, expiration - System.currentTimeMillis()));
	}
	
	/*
	 * JMS Properties
	 */
	
	public void setJMSCorrelationID(String correlationID) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setJMSCorrelationID(correlationID);
	}
	
	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		this.getJMSConnection().checkConnected();
		this.deliveryMode = deliveryMode;
	}
	
	public void setJMSExpiration(long expiration) throws JMSException {
		this.getJMSConnection().checkConnected();
		this.expiration = expiration;
	}
	
	public void setJMSMessageID(String messageID) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setJMSMessageID(messageID);
	}
	
	public void setJMSPriority(int priority) throws JMSException {
		this.getJMSConnection().checkConnected();
		this.priority = priority;
	}
	
	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setJMSRedelivered(redelivered);
	}
	
	public void setJMSTimestamp(long timestamp) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setJMSTimestamp(timestamp);
	}
	
	public void setJMSType(String type) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setJMSType(type);
	}
	
	public void setJMSReplyTo(String replyToJndiName) throws JMSException, NamingException {
		// The JNDI name is looked up through the connection; a bound object that is not a
		// Destination raises ClassCastException.
		Destination replyToDestination = (Destination) this.getJMSConnection().lookup(replyToJndiName);
		msg.setJMSReplyTo(replyToDestination);
	}
	
	/*
	 * JMS properties protected methods used by base class
	 */
	
	protected void setStringProperty(String name, String value) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setStringProperty(name, value);
	}
	
	protected void setBooleanProperty(String name, boolean b) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setBooleanProperty(name, b);
	}
	
	protected void setByteProperty(String name, byte b) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setByteProperty(name, b);
	}
	
	protected void setDoubleProperty(String name, double d) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setDoubleProperty(name, d);
	}
	
	protected void setFloatProperty(String name, float f) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setFloatProperty(name, f);
	}
	
	protected void setIntProperty(String name, int i) throws JMSException {
		this.getJMSConnection().checkConnected();
		msg.setIntProperty(name, i);
	}
	
	/*
	 * Write to TextMessage
	 */
	
	public String toTestCaptureString() throws JMSException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Enumeration<String> propertyNamesEnum = msg.getPropertyNames();
		while (propertyNamesEnum.hasMoreElements()) {
			String propertyName = propertyNamesEnum.nextElement();
			// getStringProperty converts any property type to text, so a double 2.2 is written as
			// 2.2.
			String propertyValue = msg.getStringProperty(propertyName);
			this.addProperty(pw, propertyName, propertyValue);
		}
		// Properties come first, and addMessage puts a blank line before the text;
		// JMSMessageUnconnected reads properties up to that first blank line and takes the rest as
		// the text.
		this.addMessage(pw, getText());
		pw.flush();
		return sw.toString();
	}
	
	protected String getText() throws JMSException {
		return this.msg.getText();
	}
	
	protected Collection<JMSMessageProperty> getProperties() throws JMSException {
		List<JMSMessageProperty> result = new ArrayList<JMSMessageProperty>();
		Enumeration<String> propertyNames = msg.getPropertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = propertyNames.nextElement();
			result.add(new JMSMessageProperty(propertyName, msg.getStringProperty(propertyName)));
		}
		// Sorted by name through JMSMessageProperty.compareTo, which throws IllegalStateException
		// on a null name.
		Collections.sort(result);
		return result;
	}

    public static void main(String args[]) throws Exception {
        String fileName = "C:\\Solution_Dev\\dev\\Java\\project\\AlcatelTL1\\A7300-upload.xml";

        // The first command-line argument, when given, replaces the default file name.
        if ( args.length >= 1) fileName = args[0];

        BufferedReader reader = new BufferedReader( new FileReader(fileName));
        StringBuffer uploadXML = new StringBuffer();
        String line;

        // readLine drops line separators, so the lines are joined with nothing between them.
        while ((line = reader.readLine()) != null)
            uploadXML.append(line);

        Debug parentDebug = DebugFactory.getDebug(null, JMSMessage.class, 6);
        JMSConnection jms = new JMSConnection(null, parentDebug, true);
        jms.connect("weblogic.jndi.WLInitialContextFactory",  "t3://jms-host.example:8001",
                        "jms/cf/AXiOSS", "jms/topic/AXiOSS", 0);
        JMSMessage message = jms.createMessage();

        // Type names are matched ignoring case, so "string" and "double" take the String and
        // Double branches of setMessageProperty.
        message.setMessageProperty("upload_id", "-999", "string");
        message.setMessageProperty("string_prop", "string_val", "string");
        message.setMessageProperty("double_prop", "2.2", "double");
        message.setJMSType("IMSUpload");

        message.sendMessage(uploadXML.toString());

        jms.disconnect();
    }
}
