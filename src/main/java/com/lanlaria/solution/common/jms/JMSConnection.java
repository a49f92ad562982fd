package com.lanlaria.solution.common.jms;

import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseConversationGenerator;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Wraps one JMS connection, session and producer for either a topic or a queue, or runs without a
 * broker when JMS is disabled. Test case replay and capture hook into sends and receives either
 * way.
 */
public class JMSConnection {

    // Parameter and resource names
    public static final String JMS_JNDI_CTX_FACTORY = "JMS_JNDI_CTX_FACTORY";
    public static final String JMS_CONN_FACTORY = "JMS_CONN_FACTORY";
    public static final String JMS_CLIENT_ID = "JMS_CLIENT_ID";
    public static final String JMS_TOPIC = "JMS_TOPIC";
    public static final String JMS_QUEUE = "JMS_QUEUE";

    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    
    public static final String SECURITY_PRINCIPAL = "JMS_SECURITY_PRINCIPAL";
    public static final String SECURITY_CREDENTIALS = "JMS_SECURITY_CREDENTIALS";
    
    // Connection modes
    public static final int MODE_TOPIC = 0;
    public static final int MODE_QUEUE = 1;
    public static final int MODE_DEFAULT = MODE_TOPIC;

    // Conversation capture ids
    public static final String JMS_CAPTURE = "jms-capture";

    /**
     * Fixed by connect(): queue mode if JMS_QUEUE is set, topic mode if JMS_TOPIC is set. Every
     * cast to a topic or queue type below depends on this value.
     */
    private int mode = MODE_DEFAULT;
    private Resource resource;
    /**
     * Base environment for the initial context. connect() copies it and then overwrites the
     * factory, URL and security entries, so those values from the resource win.
     */
    private Hashtable<String, String> defaultContextEnv = new Hashtable<String, String>();
    private boolean connected = false;
    private boolean started = false;
    /**
     * When false, no context, connection, session or producer is ever created, so the JMS calls
     * elsewhere are guarded by isJmsEnabled().
     */
    private boolean jmsEnabled;

    private Context ctx = null;
    private Connection conn = null;
    private Session session = null;
    private MessageProducer producer = null;
    private String jmsJndiName = null;
    private Destination destination = null;
    private Debug debug;
    
    private TestCasePlayer testCasePlayer;
    private ReplyMaker replyMaker;
    /**
     * Replies for the last send in replay. It stays null until connect() runs with a player set,
     * and nextReplayMessage() throws while it is null.
     */
    private Iterator<String> responseIterator;    
    private TestCaseGenerator testCaseGenerator;
    private TestCaseConversationGenerator conversationGenerator;

    /**
     * Create a new JMS Connection
     * @param resource - DA resource with JMS Connection information
     * @param parentDebug - parent debug
     * @param jmsEnabled - whether to use a live JMS connection
     */
    public JMSConnection(Resource resource, Debug parentDebug, boolean jmsEnabled) {
        this.resource = resource;
        debug = DebugFactory.getDebug(parentDebug, getClass());
        this.jmsEnabled = jmsEnabled;
    }

    /**
     * Sets a name=value pair for the initial context creation environment<br>
     * Values set from the resource in connect() take precedence.
     * @param name
     * @param value
     */
    public void setInitialContextProperty(String name, String value) {
        defaultContextEnv.put(name, value);
    }

    /**
     * Connects to a JMS server
     * @throws NamingException
     * @throws JMSException
     * @throws IOException 
     */
    public void connect() throws NamingException, JMSException, IOException {
        // Reconnecting closes the old producer, session and connection first so they are not
        // leaked when the fields are replaced.
        if (isConnected())
            disconnect();

        // Build initial context
        String initCtxFactory = (String) CallUtils.getResourceParameter(resource, JMS_JNDI_CTX_FACTORY);
        String providerURL = resource.getResourceName();
        // The resource name is used as the JNDI provider URL. A blank or whitespace-only name
        // fails before any lookup.
        if (providerURL == null || providerURL.trim().length() == 0) {
            throw new JMSException("Provider URL (resource name) must be specified");
        }
       
        String connFactory = (String) CallUtils.getResourceParameter(resource, JMS_CONN_FACTORY);
        String clientID = (String) CallUtils.getResourceParameter(resource, JMS_CLIENT_ID, null);
               
        // Get queue or topic
        String queueName = (String) CallUtils.getResourceParameter(resource, JMS_QUEUE, null);
        String topicName = (String) CallUtils.getResourceParameter(resource, JMS_TOPIC, null);
        String username = (String) CallUtils.getResourceParameter(resource, USERNAME, null);
        String password = (String) CallUtils.getResourceParameter(resource, PASSWORD, null);
        
        String principal = (String) CallUtils.getResourceParameter(resource, SECURITY_PRINCIPAL, null);
        String credentials = (String) CallUtils.getResourceParameter(resource, SECURITY_CREDENTIALS, null);
        
        // Set mode based on queue or topic specified
        boolean queueSpecified = queueName != null && queueName.trim().length() > 0;
        boolean topicSpecified = topicName != null && topicName.trim().length() > 0;
        // Exactly one of topic or queue must be non-blank. Both set or neither set is rejected.
        if (!(topicSpecified || queueSpecified) ||
                (topicSpecified && queueSpecified)) {
            throw new JMSException("Either " + JMS_TOPIC +  " or "  + JMS_QUEUE +
                    " parameter must be specified on resource " + resource.getName());
        }
        if (queueSpecified) {
            mode = MODE_QUEUE; 
            jmsJndiName = queueName;
        } else {
            mode = MODE_TOPIC; 
            jmsJndiName = topicName;
        }
        
        // Copied so that resource values put below never change defaultContextEnv across
        // reconnects.
        Hashtable<String, String> env = new Hashtable<String, String>(defaultContextEnv); 
        env.put(Context.INITIAL_CONTEXT_FACTORY, initCtxFactory);
        env.put(Context.PROVIDER_URL, providerURL);
        // Principal and credentials are added only when present. Otherwise any value set through
        // setInitialContextProperty stays in effect.
        if (principal != null)
            env.put(Context.SECURITY_PRINCIPAL, principal);
        if (credentials != null)
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        // This debug line prints the environment with SECURITY_CREDENTIALS left out.
        Hashtable<String, String> loggedEnv = new Hashtable<String, String>(env);
        loggedEnv.remove(Context.SECURITY_CREDENTIALS);
        debug.out("Initial context environment: " + loggedEnv, 5);

        // Perform JMS operations
        if (isJmsEnabled()) {
            ctx = new InitialContext(env);

            // Create connection
            ConnectionFactory connFact = (ConnectionFactory)lookup(connFactory);
            // Either a non-blank username or a non-blank password selects the authenticated
            // factory call. The other value may then be null.
            boolean hasCredentials = false;
            if (username != null && username.trim().length() > 0)
                hasCredentials = true;
            if (password != null && password.trim().length() > 0)
                hasCredentials = true;

            if (mode == MODE_TOPIC) {
                if (hasCredentials)
                    conn = ((TopicConnectionFactory)connFact).createTopicConnection(username, password);
                else
                    conn = ((TopicConnectionFactory)connFact).createTopicConnection();
            } else {
                if (hasCredentials)
                    conn = ((QueueConnectionFactory)connFact).createQueueConnection(username, password);
                else
                    conn = ((QueueConnectionFactory)connFact).createQueueConnection();
            }
            // The client ID is set right after creation, before the session is made, because JMS
            // allows setting it only before the connection is otherwise used.
            if (clientID != null && clientID.trim().length() > 0)
                conn.setClientID(clientID);

            // Create session
            if (mode == MODE_TOPIC) {
                // Sessions are non-transacted and auto-acknowledge, so each received message is
                // acknowledged when receive returns.
                session = ((TopicConnection)conn).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            } else { 
                session = ((QueueConnection)conn).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            }

            // Create publisher
            destination = (Destination) lookup(jmsJndiName);
            if (mode == MODE_TOPIC) {
                producer = ((TopicSession)session).createPublisher(
                        (Topic)destination);
            } else {
                producer = ((QueueSession)session).createSender(
                        (Queue)destination);
            }
        }
        
        // Init TestCase replay
        if (getTestCasePlayer() != null) {
            replyMaker = getTestCasePlayer().getReplyMaker(JMS_CAPTURE, true);
            responseIterator = replyMaker.initialResponse();
        }
        
        // Init TestCase capture
        if (getTestCaseGenerator() != null) {
            conversationGenerator = new TestCaseConversationGenerator(getTestCaseGenerator(), JMS_CAPTURE);
        }
        
        // This is set only after every step above succeeds. If a lookup or create throws partway,
        // the object stays unconnected and disconnect() will not close the half-built parts.
        connected = true;
    }

    /**
     * Connects to a JMS server
     *
     * @throws NamingException
     * @throws JMSException
     * @throws IOException 
     */
    public void connect(String initialContextFactory, String providerURL, String connectionFactory,
            String jmsLookupName, int mode) throws NamingException, JMSException, IOException {
        // Builds or updates the resource from explicit arguments, then runs the normal connect().
        // The parameters written here persist on the resource, and any existing user, password or
        // other destination parameter on it still applies.
        if (resource == null) {
            resource = new Resource(providerURL, -1);
        } else {
            resource.setResourceName(providerURL);
        }
        
        CallUtils.setResourceParameter(resource, JMS_JNDI_CTX_FACTORY, String.class.getName(), initialContextFactory);
        CallUtils.setResourceParameter(resource, JMS_CONN_FACTORY, String.class.getName(), connectionFactory);
        // If the resource already holds the other of JMS_TOPIC or JMS_QUEUE, connect() rejects it
        // because both are set.
        CallUtils.setResourceParameter(resource, mode == MODE_TOPIC ? JMS_TOPIC : JMS_QUEUE, String.class.getName(), jmsLookupName);
        
        connect();
    }

    /**
     * Perform a JNDI lookup using the name. The default resource environment is 
     * in effect after connect().
     * @param jndiName
     * @return
     * @throws NamingException
     */
    public Object lookup(String jndiName) throws NamingException {
        // ctx exists only after connect() with JMS enabled. Before that, or with JMS disabled,
        // this throws NullPointerException.
        return ctx.lookup(jndiName);
    }

    /**
     * Start delivery of incoming messages
     */
    public void start() throws JMSException {
        checkConnected();
        if (isJmsEnabled())
            conn.start();
        // Without JMS, only the flag changes, so isStarted() still reflects calls made in replay.
        started = true;
    }

    /**
     * Stop delivery of incoming messages
     */
    public void stop() throws JMSException {
        checkConnected();
        if (isJmsEnabled())
            conn.stop();
        started = false;
    }

    /**
     * Close the producer, session and connection
     */
    public void disconnect() {
        if (isConnected()) {
            try { if (isJmsEnabled()) producer.close(); } catch(Exception ex) { Logger.log(ex); }
            producer = null;
            try { if (isJmsEnabled()) session.close(); } catch(Exception ex) { Logger.log(ex); }
            session = null;
            try { if (isJmsEnabled()) conn.close(); } catch(Exception ex) { Logger.log(ex); }
            conn = null;
            connected = false;
        }
    }

    /**
     * Return whether the JMS connection is open and ready for sends (publish or queue)
     * @return
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Return whether the JMS connection has been started
     * @return
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Return whether to send messages live to JMS
     * @return
     */
    private boolean isJmsEnabled() {
        return jmsEnabled;
    }

    /**
     * Gets the current JMS Session
     * @return JMS Session for this connection
     * @throws IllegalStateException if not connected
     */
    public Session getSession() {
        checkConnected();
        return session;
    }
    
    /**
     * Sends a message: publish topic or send queue based on mode.
     * @param message
     * @param deliveryMode
     * @param priority
     * @param timeToLive milliseconds, 0 for no expiry
     * @throws JMSException
     */
    protected void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        checkConnected();
        if (mode == MODE_TOPIC) {
            debug.out("Publishing topic message to " + jmsJndiName, 5);
            ((TopicPublisher)producer).publish(message, deliveryMode, priority, timeToLive);
        } else {
            debug.out("Sending queue message to " + jmsJndiName, 5);
            ((QueueSender)producer).send(message, deliveryMode, priority, timeToLive);
        }
    }

    /**
     * Create a new message to send
     * 
     * @return JMSMessage
     * @throws JMSException
     */
    public JMSMessage createMessage() throws JMSException {
        JMSMessage jmsMessage = null;
        
        // The message class is chosen by jmsEnabled alone, not by whether replay is active.
        if (isJmsEnabled())
            jmsMessage = new JMSMessageConnected(debug, this);
        else
            jmsMessage = new JMSMessageUnconnected(debug, this);
        
        return jmsMessage;
    }
    
    /**
     * Create a new JMS consumer to receive messages from the current destination
     * @param messageSelector
     * @param subscriberName durable subscriber name for topics, may be empty
     * @return JMSConsumer
     * @throws JMSException 
     */
    public JMSConsumer createConsumer(String messageSelector, String subscriberName) throws JMSException {
        // A test case player takes precedence over a live connection, even when JMS is enabled.
        // Without a player, JMS must be enabled.
        if (getTestCasePlayer() == null) {
            if (!isJmsEnabled()) {
                throw new UnsupportedOperationException("Unable to receive JMS messages " + 
                        "without test case replay and with JMS disabled");
            }
            // Live JMS setup
            javax.jms.MessageConsumer messageConsumer = null;

            if (mode == MODE_TOPIC) {
                // A non-blank subscriber name creates a durable subscription that outlives this
                // consumer until unsubscribe(). The false argument still delivers the connection's
                // own published messages.
                if (subscriberName != null && subscriberName.trim().length() > 0) {
                    messageConsumer = ((TopicSession)getSession()).createDurableSubscriber(
                        (Topic)destination, subscriberName, messageSelector, false);
                } else {
                    messageConsumer = ((TopicSession)getSession()).createSubscriber(
                        (Topic)destination, messageSelector, false);
                }
            } else {
                messageConsumer = ((QueueSession)getSession()).createReceiver(
                        (Queue)destination, messageSelector);
            }
            return new JMSConsumerLive(debug, this, messageConsumer);
        } else {
            // Test Case Replay
            return new JMSConsumerReplay(debug, this);
        }
    }
    
    /**
     * Unsubscribe durable subscriber
     * @param subscriberName
     * @throws JMSException 
     */
    public void unsubscribe(String subscriberName) throws JMSException {
        // Does nothing in replay. Live, the topic session cast fails in queue mode.
        if (getTestCasePlayer() == null) {
            ((TopicSession)getSession()).unsubscribe(subscriberName);
        }
    }
    
    /**
     * Get the current TestCaseGenerator
     * @return TestCaseGenerator
     */
    public TestCaseGenerator getTestCaseGenerator() {
        return testCaseGenerator;
    }
    
    /**
     * Set the TestCaseGenerator, null turns off recording
     * @param testCaseGenerator
     */
    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator) {
        this.testCaseGenerator = testCaseGenerator;
    }
    
    /**
     * Get the current test case player
     * @return
     */
    public TestCasePlayer getTestCasePlayer() {
        return testCasePlayer;
    }
    
    /**
     * Set the test case player for replay
     * @param testCasePlayer
     */
    public void setTestCasePlayer(TestCasePlayer testCasePlayer) {
        this.testCasePlayer = testCasePlayer;
    }
    
    /**
     * Tell the JMS connection a request was made
     * @param message
     */
    protected void recordSend(String message) {
        // If in test case replay find response messages for the send
        if (getTestCasePlayer() != null) {
            // Each send replaces the pending reply list, so replies not yet read from the previous
            // send are dropped.
            responseIterator = replyMaker.responsesTo(message);
        }

        // If in test case capture add it as a request
        if (conversationGenerator != null) {
            conversationGenerator.request(message);
        }        
    }
    
    /**
     * Tell the JMS connection a message was received
     * @param message
     */
    protected void recordReceive(String message) {
        // If in test case capture add it as a response
        if (conversationGenerator != null) {
            conversationGenerator.response(message);
        }        
    }
    
    /**
     * Gets the next replay message from the list built from the last send
     * @return string message in test case replay
     * @throws IllegalStateException if not in test case replay or there are
     *   no messages waiting from replay (send wasn't made)
     */
    protected String nextReplayMessage() {
        if (responseIterator == null)
            throw new IllegalStateException("No waiting JMS messages from replay");
        
        // Returns null, rather than throwing, once the replies for the last send are used up.
        // Consumers treat this as a receive timeout.
        if (responseIterator.hasNext())
            return responseIterator.next();
        else
            return null;
    }
    
    /**
     * Checks connected, throws IllegalStateException if not
     * @throws IllegalStateException
     */
    protected void checkConnected() throws IllegalStateException {
        if (!isConnected()) {
            throw new IllegalStateException("JMS not connected.");
        }
    }
}
