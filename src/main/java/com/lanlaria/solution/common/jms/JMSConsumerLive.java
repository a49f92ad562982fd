/*
 * Receives text messages from a live JMS MessageConsumer and lets close(), possibly called from
 * another thread, end a blocked receive. receive() loops until a TextMessage arrives, the consumer
 * returns null, or stopped is set. Each text message is wrapped and passed to the shared
 * JMSConnection through recordReceive for test capture. close() sets stopped under stopLock before
 * closing the consumer, so exceptions raised by that close inside receive() can be recognised and
 * ignored.
 */
package com.lanlaria.solution.common.jms;

import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

/**
 * JMSConsumerLive, a live connection implementation
 */
class JMSConsumerLive extends JMSConsumer {
    private MessageConsumer messageConsumer;
    /**
     * Only goes from false to true, and only in close(); reads and writes happen under stopLock.
     */
    private volatile boolean stopped = false;
    private final Object stopLock = new Object();

    /**
     * A live consumer with a message consumer
     * @param parentDebug
     * @param jmsConnection
     * @param messageConsumer 
     */
    protected JMSConsumerLive(Debug parentDebug, JMSConnection jmsConnection,
            MessageConsumer messageConsumer) {
        super(parentDebug, jmsConnection);
        this.messageConsumer = messageConsumer;
    }
    
    @Override
    public JMSMessage receive(long timeout) throws JMSException {
        JMSMessage jmsMessage = null;
        
        // Only support text messages
        while (jmsMessage == null) {
            
            // If stopped jmsMessage stays null and returns
            synchronized (stopLock) {
                // Checked on every pass, so a close() between messages makes receive() return
                // null.
                if (stopped)
                    break;
            }

            // Wait for a message
            javax.jms.Message message = null;
            try {
                message = messageConsumer.receive(timeout);
            } catch (javax.jms.IllegalStateException ex) {
                // Check if stopped (close) while in a MessageConsumer.receive()
                synchronized (stopLock) { 
                    // The exception counts as the expected end of a receive interrupted by close()
                    // only if stopped is already true; otherwise it propagates.
                    if (stopped) {
                        message = null;
                        debug.out("Ignoring JMS IllegalStateException after stopping MessageConsumer:", 3);
                        debug.out(ex, 3);
                    } else {
                        throw ex;
                    }
                }
            } catch (RuntimeException ex) {
                // Closing while waiting in receive() may raise a "consumer not found" exception
                synchronized (stopLock) {
                    // Needs both stopped and a message containing "consumer not found" in any
                    // letter case; any other runtime exception is rethrown.
                    if (stopped &&
                        ex.getMessage() != null &&
                        ex.getMessage().toLowerCase().indexOf("consumer not found") >= 0) {
                        message = null;
                        debug.out("Ignoring JMS java.lang.Exception: Consumer not found:", 3);
                        debug.out(ex, 3);
                    } else {
                        throw ex;
                    }
                }
            }
            
            // A timeout or an ignored close exception ends receive() with null instead of waiting
            // again.
            if (message == null)
                break;

            // Check for supported message type
            if (!(message instanceof TextMessage) ) {
                // The non-text message is dropped and the loop waits again for up to the full
                // timeout.
                Logger.log(getCaller() + ": unsupported JMS message type received: "
                        + message.getClass().getName());
            } else {
                // Process message
                debug.out(getCaller() + ": message received: " + message.getJMSMessageID() +
                        "\n" + ((TextMessage)message).getText(), 5);
                jmsMessage = new JMSMessageConnected(debug, (TextMessage) message);
                getJMSConnection().recordReceive(jmsMessage.toTestCaptureString());
            }
        }
        return jmsMessage;
    }

    @Override
    public void close() throws JMSException {
        synchronized (stopLock) {
            // Set before closing the consumer so the catch blocks in receive() see it.
            stopped = true;
        }
        if (messageConsumer != null)
            messageConsumer.close();
    }
}
