package com.lanlaria.solution.common.jms;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;

import javax.jms.JMSException;

/**
 * JMSConsumer, a base class for JMSConsumerLive and JMSConsumerReplay for
 * producing JMSMessages from either a live connection or test case replay.
 * <p>
 * The JMSConnection is maintained independently of a JMSConsumer so it can be 
 * shared by multiple JMSConsumers. The JMSConnection knows whether it is in
 * live or replay mode and creates the matching consumer.
 * <p>
 * <i>Usage:</i>
 * <li>Creating an appropriate consumer: <code>consumer = jmsConnection.createConsumer(messageSelector, subscriberName);</code>
 * <li>Receiving messages with timeout: <code>message = consumer.receive(timeout);</code>
 * <li> Closing the consumer: <code>consumer.close();</code>
 */
public abstract class JMSConsumer {
    /**
     * This connection may be shared by several consumers. Closing a consumer never closes the
     * connection.
     */
    private JMSConnection jmsConnection;
    
    /**
     * Used only as a label in log and debug output on receive.
     */
    private String caller = "JMSConsumer";
    
    /** 
     * Debug object for this consumer 
     */
    protected Debug debug;
    
    /**
     * Create a new JMSConsumer
     * @param parentDebug 
     * @param jmsConnection
     */
    protected JMSConsumer(Debug parentDebug, JMSConnection jmsConnection) {
        debug = DebugFactory.getDebug(parentDebug, getClass());
        this.jmsConnection = jmsConnection;
    }
    
    /**
     * Get the connection this consumer works against
     * @return
     */
    public JMSConnection getJMSConnection() {
        return jmsConnection;
    }
    
    /**
     * Get the calling method name to print for message receives
     * @return
     */
    public String getCaller() {
        return caller;
    }
    
    /**
     * Set the calling method to print for message receives
     * @param caller
     */
    public void setCaller(String caller) {
        this.caller = caller;
    }
    
    /**
     * Receive a JMS message live or from test case replay
     * @param timeout
     * @return
     * @throws JMSException 
     */
    public abstract JMSMessage receive(long timeout) throws JMSException;

    
    /**
     * Close the current receiver
     * @throws JMSException 
     */
    public abstract void close() throws JMSException;
}
