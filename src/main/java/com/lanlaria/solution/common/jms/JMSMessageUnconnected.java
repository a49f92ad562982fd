package com.lanlaria.solution.common.jms;

import axiom.utils.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * <p>JMS utility class implementation of a JMS message that does not interact directly with a JMS connection.
 * 
 * <p>This class is used for replaying a captured JMS session.
 * 
 */
class JMSMessageUnconnected extends JMSMessage {
	/** For capturing that to be written to String by the toTestCaptureString() method. */
	private StringWriter sw = new StringWriter();
	
	/** For capturing that to be written to by the toTestCaptureString() method. */
	private PrintWriter pw = new PrintWriter(sw);
	
	/** Captured message to send */
	private String capturedMessage;
	
	/** JMS message properties previously captured from the test case session recording */
	private List<JMSMessageProperty> messageProperties;
	
	/** JMS message text previously captured from the test case session recording */
	private String messageText;
	
	/**
	 * Constructor for creating an unconnected message
	 * 
	 * @param parentDebug parent Debug for proper indenting of debug messages
	 * @param jmsConnection JMS connection to use for message sending and receiving
	 */
	protected JMSMessageUnconnected(Debug parentDebug, JMSConnection jmsConnection) {
		super(parentDebug, jmsConnection);
	}
	
	/**
	 * Constructor to use when instantiating a JMS message during a test case capture replay
	 */
	protected JMSMessageUnconnected(Debug parentDebug, String capturedMessage) {
		super(parentDebug);
		this.capturedMessage = capturedMessage;
	}
	
	public void sendMessage (String message) throws JMSException {
		// The message text is buffered before the super call, because the super call records
		// toTestCaptureString(), which must already hold the text.
		addMessage(pw, message);
		super.sendMessage(message);
	}
	
	/*
	 * JMS Properties
	 */
	
	public void setJMSCorrelationID(String correlationID) throws JMSException {}
	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {}
	public void setJMSExpiration(long expiration) throws JMSException {}
	public void setJMSMessageID(String messageID) throws JMSException {}
	public void setJMSPriority(int priority) throws JMSException {}
	public void setJMSRedelivered(boolean redelivered) throws JMSException {}
	public void setJMSTimestamp(long timestamp) throws JMSException {}
	public void setJMSType(String type) throws JMSException {}
	public void setJMSReplyTo(String replyToJndiName) throws JMSException, NamingException {}
	
	public void setMessageProperty (String name, String value, String type) throws JMSException {
		// The property line is buffered before validation, so a property that then fails type
		// checks is still in the capture text.
		addProperty(pw, name, value);
		super.setMessageProperty(name, value, type);
	}
	
	/*
	 * JMS properties protected methods used by base class
	 */
	
	protected void setStringProperty(String name, String value) throws JMSException {}
	protected void setBooleanProperty(String name, boolean b) throws JMSException {}
	protected void setByteProperty(String name, byte b) throws JMSException {}
	protected void setDoubleProperty(String name, double d) throws JMSException {}
	protected void setFloatProperty(String name, float f) throws JMSException {}
	protected void setIntProperty(String name, int i) throws JMSException {}
	
	/*
	 * Write to TextMessage
	 */
	
	public String toTestCaptureString() throws JMSException {
		// Flushing is needed for the PrintWriter's buffered output to reach the StringWriter
		// before it is read.
		this.pw.flush();
		return sw.toString();
	}
	
	protected String getText() throws IOException {
		// Parsing is lazy and fills both fields at once. An empty captured text with no properties
		// leaves messageText empty, not null, so it is not parsed again.
		if (this.messageText == null) parseCapturedMessage();
		return this.messageText;
	}
	
	protected Collection<JMSMessageProperty> getProperties() throws IOException {
		if (messageProperties == null) parseCapturedMessage();
		return this.messageProperties;
	}
	
	private void parseCapturedMessage() throws IOException {
		// Only messages built with the replay constructor can be parsed; one built for live
		// capture fails here.
		if (this.capturedMessage==null) throw new IllegalStateException("No captured message to replay");
		// first retrieve the properties
		messageProperties = new ArrayList<JMSMessageProperty>();
		BufferedReader br = new BufferedReader(new StringReader(capturedMessage));
		String line;
		// Property lines end at the first blank line, or at the end of the text if there is none.
		while ((line = br.readLine()) != null && line.trim().length()!=0) {
			int spaceIndex = line.indexOf(' ');
			// The "=" search starts after the first space, so in "Property: a=b" the name is "a"
			// and the value is "b"; everything after the first "=" is the value, including later
			// "=" signs.
			int equalsIndex = line.indexOf('=', spaceIndex+1);
			String propertyValue;
			if (spaceIndex < 0) throw new IllegalArgumentException("Unable to parse JMS captured message property: " + line);
			else if (equalsIndex < 0) {
				propertyValue = null;
				equalsIndex = line.length();
			} else {
				propertyValue = line.substring(equalsIndex + 1);
			}
			// With no "=", the name runs to the end of the line, matching how addProperty writes a
			// null value.
			String propertyName = line.substring(spaceIndex+1, equalsIndex);
			messageProperties.add(new JMSMessageProperty(propertyName, propertyValue));
		}
		// Sorted by name so the replayed order matches the connected path; a null name cannot
		// occur, since the substring is never null.
		Collections.sort(messageProperties);
		
		// then retrieve the message
		StringBuffer buf = new StringBuffer(capturedMessage.length());
		// The rest is copied exactly, keeping newlines; read returns -1 at the end of the text.
		char [] chars = new char[65536];
		int read;
		while ((read = br.read(chars)) >= 0) buf.append(chars, 0, read);
		br = null;
		this.messageText = buf.toString();
	}
}
