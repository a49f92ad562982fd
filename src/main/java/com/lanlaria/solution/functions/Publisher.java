package com.lanlaria.solution.functions;

import axiom.safe.exceptions.SafeException;
import axiom.safe.functionTemplates.UserFunction;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.common.util.Base64Coder;
import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.jms.JMSConnection;
import com.lanlaria.solution.common.jms.JMSMessage;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;

import java.io.IOException;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Publishes an upload (the XML object tree of a run) as a JMS text message of type MESSAGE_TYPE
 * through common/jms, when JMS is on. The JMS settings come from the call's parameters: the JNDI
 * provider URL in JMS_JNDI_URL and the other JMS_ parameters that JMSConnection reads. With JMS
 * off the upload is not sent; the callers record it in the capture and tell the upload listener.
 */
public class Publisher implements UserFunction {

    public static final String MESSAGE_DATA = "MESSAGE_DATA";
    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String CALL_ID = "CALL_ID";
    public static final String JMS_JNDI_URL = "JMS_JNDI_URL";

    private Debug db;
    private TestCaseGenerator testCaseGenerator;
    private JMSConnection jmsConnection;
    private ObjectTreeXMLAdapter xmlAdapter = new ObjectTreeXMLAdapter();
    private String status = "";
    private int progress = 0;

    public Publisher() {
        this(null);
    }

    public Publisher(Debug parentDebug) {
        db = DebugFactory.getDebug(parentDebug, getClass());
    }

    /**
     * Publishes MESSAGE_DATA with MESSAGE_ID for the call CALL_ID, through JMS when the JMS
     * parameter says yes.
     */
    public Object execute(Parameter[] params) throws SafeException {
        try {
            status = "Publishing";
            // JMS is off unless the call's "JMS" parameter says yes. CALL_ID may be absent and is
            // then passed on as null.
            publishUpload(CallUtils.getParameter(params, MESSAGE_DATA),
                    new Boolean(CallUtils.getYesNoParameter(params, "JMS", false)),
                    (String) CallUtils.getParameter(params, MESSAGE_ID),
                    (String) CallUtils.getParameter(params, CALL_ID, null), params);
            progress = 100;
            status = "Published";
            return null;
        } catch (Exception ex) {
            // Every failure, including a MESSAGE_DATA of an unsupported type, reaches the caller
            // as SafeException code 1 with the cause's text.
            throw new SafeException(1L, "Failed to publish upload: " + ex, ex);
        }
    }

    public void stop() {
    }

    public String getStatus() {
        return status;
    }

    public int progress() {
        return progress;
    }

    public TestCaseGenerator getTestCaseGenerator() {
        return testCaseGenerator;
    }

    public void setTestCaseGenerator(TestCaseGenerator testCaseGenerator) {
        this.testCaseGenerator = testCaseGenerator;
    }

    public ObjectTreeXMLAdapter getXMLAdapter() {
        return xmlAdapter;
    }

    public boolean isConnected() {
        return jmsConnection != null && jmsConnection.isConnected();
    }

    /**
     * Connects to the JMS server that the parameters name.
     */
    public void connect(Parameter[] params) throws NamingException, JMSException, IOException {
        // The JNDI provider URL comes from JMS_JNDI_URL and is null when that parameter is absent;
        // the port is -1.
        Resource resource = new Resource((String) CallUtils.getParameter(params, JMS_JNDI_URL, null), -1);
        resource.setName("JMS");
        // Only parameters named "JMS_..." go to the connection, JMS_JNDI_URL among them. Null
        // entries are skipped.
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null && params[i].getName().startsWith("JMS_"))
                resource.addParameter(params[i]);
        }
        jmsConnection = new JMSConnection(resource, db, true);
        jmsConnection.connect();
    }

    public void disconnect() {
        if (jmsConnection != null) {
            jmsConnection.disconnect();
            // Clearing the field makes isConnected() false, so the next publish opens a connection
            // of its own.
            jmsConnection = null;
        }
    }

    /**
     * Publishes the upload: XML text, an object tree, or zipped bytes (sent as base 64 text with
     * the message property ZIPPED). Without a connection, one is made for this upload alone.
     *
     * @param uploadID the call that made the upload
     */
    public void publishUpload(Object content, Boolean jms, String messageID, String uploadID, Parameter[] params)
            throws IOException, NamingException, JMSException {
        // With JMS off the content is neither converted nor checked, so any content passes.
        if (!jms.booleanValue()) {
            db.out("JMS off - upload " + messageID + " not sent", 3);
            return;
        }
        String text;
        // Content that is not a node or byte[] is cast to String; any other type throws
        // ClassCastException.
        if (content instanceof ObjectTreeNode)
            text = xmlAdapter.toEscapedXML((ObjectTreeNode) content);
        else if (content instanceof byte[])
            text = Base64Coder.encode((byte[]) content);
        else
            text = (String) content;

        // Only a connection opened here is closed here. One opened by connect() stays open for
        // later uploads.
        boolean connectHere = !isConnected();
        if (connectHere)
            connect(params);
        try {
            JMSMessage message = jmsConnection.createMessage();
            // When MESSAGE_TYPE is absent, the message type is "IMSUpload".
            message.setJMSType((String) CallUtils.getParameter(params, MESSAGE_TYPE, "IMSUpload"));
            message.setMessageProperty(MESSAGE_ID, messageID, "String");
            message.setMessageProperty(CALL_ID, uploadID, "String");
            // Only zipped content carries ZIPPED, so the receiver knows the text is base 64 to
            // decode.
            if (content instanceof byte[])
                message.setMessageProperty("ZIPPED", "true", "Boolean");
            message.sendMessage(text);
            db.out("Upload " + messageID + " published", 3);
        } finally {
            // This runs even when the send fails, so a failed upload leaves no connection behind.
            if (connectHere)
                disconnect();
        }
    }
}
