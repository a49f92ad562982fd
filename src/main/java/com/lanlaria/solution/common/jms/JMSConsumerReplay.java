package com.lanlaria.solution.common.jms;

import axiom.utils.Debug;

import javax.jms.JMSException;

/**
 * JMSConsumerReplay, a test case replay implementation
 */
class JMSConsumerReplay extends JMSConsumer {
    /**
     * A test case replay consumer with no messages set yet
     * @param parentDebug
     * @param jmsConnection
     */
    protected JMSConsumerReplay(Debug parentDebug, JMSConnection jmsConnection) {
        super(parentDebug, jmsConnection);
    }
    
    @Override
    public JMSMessage receive(long timeout) throws JMSException {
        // The timeout is ignored here. The reply comes immediately from the list built by the last
        // send, or this throws if no reply list is set.
        String capturedMessage = getJMSConnection().nextReplayMessage();
        if (capturedMessage != null)
            return new JMSMessageUnconnected(debug, capturedMessage);
        else
            return null;
    }

    @Override
    public void close() throws JMSException {
        // No close needed
    }
}
