package com.lanlaria.solution.common.xsl;

import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.jms.JMSConnection;
import com.lanlaria.solution.common.jms.JMSConsumer;
import com.lanlaria.solution.common.jms.JMSMessage;
import com.lanlaria.solution.common.safe.CallUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * Extension for JMS tags. Connections named by a resource attribute are cached in jmsConnections
 * and reused across tags until close() or disconnect. Connections built from an inline jndi_url
 * live only for a single tag call. The connectingJMS, jmsMessage and jmsConsumer fields mark which
 * enclosing tag is active. The child tags check these fields, and each enclosing tag rejects a
 * nested copy of itself.
 */
public class XalanJMSExtension extends XalanProtocolBase {
    /** Connections opened by jms:connect, keyed by resource name. Retained until close() */
    private Map<String, JMSConnection> jmsConnections = new HashMap<String, JMSConnection>();
    /** Connection being created by jms:connect once the resource is specified */
    private JMSConnection connectingJMS = null;
    private JMSMessage jmsMessage = null;
    private final Object consumerLock = new Object();
    private JMSConsumer jmsConsumer = null;

    /**
     * Constructor
     *
     * @param xslUtils
     */
    public XalanJMSExtension(XslUtils xslUtils) {
        super(xslUtils);
    }

    /**
     * The connect tag - set up the JMS connection
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void connect(XSLProcessorContext context,
                        ElemExtensionCall extElem) throws TransformerException {
        String resourceName;

        // A non-null connectingJMS means we are already inside a <jms:connect> body. Nesting one
        // inside another would overwrite the connection that the inner jms:context calls
        // configure.
        if (connectingJMS != null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "Nested <" + extElem.getTagName() + "> tags not valid.", extElem);
        }

        // We do this first so we can remove this connection from the map in case of an exception
        resourceName = getMandatoryStringAttribute(context, extElem, "resource");

        try {
            // getJMSConnection is called with connect=false, so the body's jms:context properties
            // can be applied before connect() below. If the connection is already cached, the
            // existing one is returned, and the body and connect() still run against it.
            this.connectingJMS = getJMSConnection(context, extElem, false);
            // Make calls to jms:context to set up Initial Context Properties
            evaluateBody(context, extElem);
            this.connectingJMS.connect();
        } catch (TransformerException transEx) {
            // getJMSConnection has already cached the new connection under resourceName. It must
            // be removed on failure, otherwise later tags would reuse a half-configured
            // connection.
            this.jmsConnections.remove(resourceName);
            throw transEx;
        } catch (Exception ex) {
            this.jmsConnections.remove(resourceName);
            throw standardException(extElem, ex);
        } finally {
            // This is cleared in every case so that a jms:context placed after this tag is
            // rejected, and so that a following jms:connect is not seen as nested.
            this.connectingJMS = null;
        }
    }

    /**
     * The context tag - specify an Initial Context property for JNDI lookups
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void context(XSLProcessorContext context,
                        ElemExtensionCall extElem) throws TransformerException {
        if (this.connectingJMS == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <jms:connect>", extElem);
        }

        String name = getMandatoryStringAttribute(context, extElem, "name");
        String value = evaluateBodyOrSelect(context, extElem, "text");
        try {
            this.connectingJMS.setInitialContextProperty(name, value);
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    /**
     * The message tag
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void message(XSLProcessorContext context,
                        ElemExtensionCall extElem) throws TransformerException {
        String correlationID;
        String deliveryMode;
        int i;
        String expiration;
        long l;
        String messageID;
        String priority;
        String redelivered;
        boolean b;
        String replyTo;
        String timestamp;
        String type;
        String content;
        String body;

        JMSConnection jmsConnection = null;

        // A non-null jmsMessage means we are inside a <jms:message> body. The property tag relies
        // on this field, so messages cannot be nested.
        if (this.jmsMessage != null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "Nested <" + extElem.getTagName() + "> tags not valid.", extElem);
        }

        try {
            // With connect=true, a new resource connects straight away. A cached connection is
            // reused, then started here and stopped again by dropJMSConnection in the finally
            // block.
            jmsConnection = getJMSConnection(context, extElem, true);
            jmsConnection.start();
            this.jmsMessage = jmsConnection.createMessage();

            // Now for all the possible metadata.
            correlationID = getStringAttribute(context, extElem, "correlation_id");

            if (correlationID != null) {
                this.jmsMessage.setJMSCorrelationID(correlationID);
            }

            deliveryMode = getStringAttribute(context, extElem, "delivery_mode");

            if (deliveryMode != null) {
                try {
                    // The numeric attributes are parsed with Integer.parseInt and Long.parseLong,
                    // so a value like "2.0" or one with spaces is rejected with an
                    // attribute-specific error.
                    i = Integer.parseInt(deliveryMode);
                    this.jmsMessage.setJMSDeliveryMode(i);
                } catch (NumberFormatException numEx) {
                    throw new SolutionsTransformerException(getXslUtils(), "Invalid delivery mode specified: " + deliveryMode, extElem);
                }
            }

            // The destination attribute is read but not applied to the message
            getStringAttribute(context, extElem, "destination");

            expiration = getStringAttribute(context, extElem, "expiration");

            if (expiration != null) {
                try {
                    l = Long.parseLong(expiration);
                    this.jmsMessage.setJMSExpiration(l);
                } catch (NumberFormatException numEx) {
                    throw new SolutionsTransformerException(getXslUtils(), "Invalid expiration specified: " + expiration, extElem);
                }
            }

            messageID = getStringAttribute(context, extElem, "message_id");

            if (messageID != null) {
                this.jmsMessage.setJMSMessageID(messageID);
            }

            priority = getStringAttribute(context, extElem, "priority");

            if (priority != null) {
                try {
                    i = Integer.parseInt(priority);
                    this.jmsMessage.setJMSPriority(i);
                } catch (NumberFormatException numEx) {
                    throw new SolutionsTransformerException(getXslUtils(), "Invalid priority specified: " + priority, extElem);
                }
            }

            redelivered = getStringAttribute(context, extElem, "redelivered");

            if (redelivered != null) {
                // Only the exact, case-sensitive string "true" sets redelivered. Any other value
                // that is present, including "TRUE", sets it to false.
                b = "true".equals(redelivered);
                this.jmsMessage.setJMSRedelivered(b);
            }

            replyTo = getStringAttribute(context, extElem, "reply_to");

            if (replyTo != null) {
                this.jmsMessage.setJMSReplyTo(replyTo);
            }

            timestamp = getStringAttribute(context, extElem, "timestamp");

            if (timestamp != null) {
                try {
                    l = Long.parseLong(timestamp);
                    this.jmsMessage.setJMSTimestamp(l);
                } catch (NumberFormatException numEx) {
                    throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() + " timestamp=\"" + timestamp + "\"> - invalid timestamp." + timestamp, extElem);
                }
            }

            type = getStringAttribute(context, extElem, "type");

            if (type != null) {
                this.jmsMessage.setJMSType(type);
            }

            // Do we have a content?
            content = evaluateStringAttribute(context, extElem, "select");
            // The body is always evaluated, so that jms:property children run and attach their
            // properties. The body text is used as the content only when select is missing or
            // blank.
            body = evaluateBodyAsString(context, extElem, "xml");

            if ((content == null) || (content.trim().length() == 0)) {
                content = body;
            }

            // jmsMessage stays set until after the send so that any property tags in the body have
            // already been applied. The finally block then clears it, even when the send fails.
            this.jmsMessage.sendMessage(content);
        } catch (TransformerException transEx) {
            throw transEx;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        } finally {
            this.jmsMessage = null;

            if (jmsConnection != null) {
                dropJMSConnection(context, extElem, jmsConnection);
            }
        }
    }

    /**
     * The property tag.
     *
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void property(XSLProcessorContext context,
                         ElemExtensionCall extElem) throws TransformerException {
        String name;
        String type;
        String value;

        // Properties can only be attached while a message tag is building its message.
        if (this.jmsMessage == null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "<" + extElem.getTagName() + "> - not valid outside <jms:message>", extElem);
        }

        name = getMandatoryStringAttribute(context, extElem, "name");
        // The type defaults to "String". The value may be null when the attribute is left out.
        type = getStringAttribute(context, extElem, "type", "String");
        value = getStringAttribute(context, extElem, "value");

        try {
            this.jmsMessage.setMessageProperty(name, value, type);
        } catch (JMSException jmsex) {
            throw standardException(extElem, jmsex);
        }
    }

    /**
     * The receiveevents tag
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void receiveevents(XSLProcessorContext context,
                              ElemExtensionCall extElem) throws TransformerException {
        String messageSelector;
        String durableName;
        long timeout;
        String output;
        boolean xml;

        JMSConnection jmsConnection = null;

        if (this.jmsConsumer != null) {
            throw new SolutionsTransformerException(getXslUtils(),
                    "Nested <" + extElem.getTagName() + "> tags not valid.", extElem);
        }

        // Get attributes
        messageSelector = getStringAttribute(context, extElem, "message-selector");
        durableName = getStringAttribute(context, extElem, "durable-name");
        // The timeout is passed to JMSConsumer.receive. The default of 0 is whatever that call
        // treats a zero timeout as.
        timeout = getLongAttribute(context, extElem, "timeout-millis", 0);
        output = getStringAttribute(context, extElem, "output");
        // Messages are handed on as XML only when output="xml", compared without regard to case.
        // Any other value or a missing output gives the non-XML form.
        xml = "xml".equalsIgnoreCase(output);

        try {
            jmsConnection = getJMSConnection(context, extElem, true);

            // Sync around setting and unsetting jmsConsumer
            synchronized (this.consumerLock) {
                if (getXslUtils().stopped()) {
                    // An early return still runs the finally block, which releases the connection.
                    return;
                }

                this.jmsConsumer = jmsConnection.createConsumer(messageSelector, durableName);
            }

            this.jmsConsumer.setCaller("<" + extElem.getTagName() + ">");
            jmsConnection.start();

            debug("<" + extElem.getTagName() + ">: listening.  Timeout = " + timeout + "ms", 5);

            CustomTagEvent event;
            do {
                event = null;
                // jmsConsumer is read here without the lock. stop() closes it but does not null
                // it, and only the finally block below sets it to null.
                JMSMessage message = this.jmsConsumer.receive(timeout);
                if (message != null) {
                    Source eventSource = message.getMessageSource(xml);
                    event = new CustomTagEvent(this, eventSource);
                    getXslUtils().customTagEvent(event);
                } else {
                    debug("<" + extElem.getTagName() + ">: no message received", 5);
                }

                // Exit if the transformation has been stopped
                // Exit if exit requested
                // Exit if no message received
            } while ((event != null) && !event.isExitRequested() && !getXslUtils().stopped());
        } catch (TransformerException transEx) {
            throw transEx;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        } finally {
            // The consumer is closed under the lock so that this cannot overlap with stop()
            // closing the same consumer. A close failure is only logged, so that it does not hide
            // the original exception or the return.
            synchronized (this.consumerLock) {
                if (this.jmsConsumer != null) {
                    try {
                        this.jmsConsumer.close();
                    } catch (Exception ex) {
                        Logger.log("<" + extElem.getTagName() + "> - failed to close message consumer:");
                        Logger.log(ex);
                    }
                }

                // Clearing the field lets a later receiveevents run. Otherwise it would be
                // rejected as nested.
                this.jmsConsumer = null;
            }

            if (jmsConnection != null) {
                dropJMSConnection(context, extElem, jmsConnection);
            }
        }
    }

    /**
     * The unsubscribe tag
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void unsubscribe(XSLProcessorContext context,
                            ElemExtensionCall extElem) throws TransformerException {
        JMSConnection jmsConnection = null;

        String durableName = getMandatoryStringAttribute(context, extElem, "durable-name");
        try {
            jmsConnection = getJMSConnection(context, extElem, true);
            jmsConnection.unsubscribe(durableName);
        } catch (TransformerException transEx) {
            throw transEx;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        } finally {
            if (jmsConnection != null) {
                dropJMSConnection(context, extElem, jmsConnection);
            }
        }
        return;
    }

    /**
     * The disconnect tag
     *
     * @param context
     * @param extElem
     * @throws javax.xml.transform.TransformerException
     *
     */
    public void disconnect(XSLProcessorContext context,
                           ElemExtensionCall extElem) throws TransformerException {
        String resourceName;

        resourceName = getMandatoryStringAttribute(context, extElem, "resource");

        try {
            JMSConnection jmsConnection = jmsConnections.get(resourceName);

            if (jmsConnection != null) {
                jmsConnection.disconnect();
                // The entry is removed only after disconnect() succeeds. If disconnect() throws,
                // the entry stays cached, and close() will try to disconnect it again.
                jmsConnections.remove(resourceName);
            }
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    /**
     * Gets the JMSConnection to use for the call.  Specified tags are:
     * <ul>
     *  <li><b>resource</b>   - A <code>Resource</code> object defining how to connect to the Tibco EMS or other JMS messaging middleware server.  Sometimes this is called the <code>context</code> in JMS API Terminology.</li>
     *  <li><b>jndi_url</b>   - The <code>url</code> the initial context should connect to</li>
     *  <li><b>jndi_init_ctx_factory</b> - The initial context factory class name</li>
     *  <li><b>conn_factory</b> - The name of a connection factory (Tibco-specific name).  Used with Tibco EMS.</li>
     *  <li><b>client_id</b>    - The client_id for this connection.  Used with Tibco EMS.</li>
     *  <li><b>topic</b>         - The topic to consume from.  This will be used as the argument for session.createTopic(clientTopic).</li>
     *  <li><b>queue</b>         - The queue to consume from.  This will be used as the argument for session.createQueue(clientQueue).</li>
     *  <li><b>username</b>      - The username used for the connection to the topic.</li>
     *  <li><b>password</b>      - The password for the supplied username.</li>
     *  <li><b>principal</b>     - The JNDI resource lookup principal for the supplied username.</li>
     *  <li><b>credentials</b>   - The JNDI resource lookup credentials for the supplied username.</li>
     *  <li><b>jms</b>           - The JMS tab to use.</li>
     * </ul>
     *
     * @param context
     * @param extElem
     * @param connect connect if new resource
     * @return A JMS connection object (<code>JMSConnection</code>)
     * @throws javax.jms.JMSException
     * @throws javax.naming.NamingException
     * @throws javax.xml.transform.TransformerException
     *
     */
    private JMSConnection getJMSConnection(XSLProcessorContext context, ElemExtensionCall extElem, boolean connect) throws
            JMSException, NamingException, IOException, TransformerException {
        String resourceName;
        String providerURL;
        Resource resource = null;
        JMSConnection jmsConnection = null;
        String jmsTopicLookupName;
        boolean topicSpecified;
        String jmsQueueLookupName;
        boolean queueSpecified;
        boolean jmsEnabled;

        // If a resource is specified see if we have a JMS connection already and return that if found.
        // When creating a new connection, get the Resource object and let in-line attributes
        // override its values
        resourceName = getStringAttribute(context, extElem, "resource");

        // A blank resource attribute counts as absent, so the connection is built from jndi_url
        // instead and is never cached.
        if (resourceName != null && resourceName.trim().length() > 0) {
            jmsConnection = jmsConnections.get(resourceName);

            if (jmsConnection == null) {
                // Get resource details
                resource = getXslUtils().getResource(resourceName);
                // The jndi_url attribute replaces the resource's name as the provider URL, but
                // only when the connection is first created. A cached connection keeps whatever
                // URL it was first built with.
                prepareResource(resource);
                providerURL = getStringAttribute(context, extElem, "jndi_url");

                if ((providerURL != null) && (providerURL.trim().length() > 0)) {
                    resource.setResourceName(providerURL);
                }
            }

        } else {
            // Create a new pseudo-resource from the XSL tag based on the JNDI url
            resource = new Resource(getMandatoryStringAttribute(context, extElem, "jndi_url"), -1);
            resource.setName("JMS");
        }

        // Now overriding resource parameters
        if (jmsConnection == null) {
            overrideResourceParameter(resource, "JMS_JNDI_CTX_FACTORY", context, extElem, "jndi_init_ctx_factory", true);
            overrideResourceParameter(resource, "JMS_CONN_FACTORY", context, extElem, "conn_factory", true);
            // Client ID is for Durable Subscribers - not needed for Queues or NonDurable Subscribers
            overrideResourceParameter(resource, "JMS_CLIENT_ID", context, extElem, "client_id", false);
            overrideResourceParameter(resource, "JMS_TOPIC", context, extElem, "topic", false);
            overrideResourceParameter(resource, "JMS_QUEUE", context, extElem, "queue", false);
            overrideResourceParameter(resource, "USERNAME", context, extElem, "username", false);
            overrideResourceParameter(resource, "PASSWORD", context, extElem, "password", false);
            overrideResourceParameter(resource, "JMS_SECURITY_PRINCIPAL", context, extElem, "principal", false);
            overrideResourceParameter(resource, "JMS_SECURITY_CREDENTIALS", context, extElem, "credentials", false);

            jmsTopicLookupName = (String) CallUtils.getResourceParameter(resource, "JMS_TOPIC", null);
            topicSpecified = (jmsTopicLookupName != null) && (jmsTopicLookupName.trim().length() > 0);

            jmsQueueLookupName = (String) CallUtils.getResourceParameter(resource, "JMS_QUEUE", null);
            queueSpecified = (jmsQueueLookupName != null) && (jmsQueueLookupName.trim().length() > 0);

            // Exactly one destination is allowed. Having both a topic and a queue, or neither,
            // after the overrides are applied is an error.
            if (((!topicSpecified) && (!queueSpecified)) || (topicSpecified && queueSpecified)) {
                throw new SolutionsTransformerException(getXslUtils(), "Either topic or queue attribute must be present for " + extElem.getTagName(), extElem);
            }

            jmsEnabled = XalanUploadExtension.getJMSAttribute(this, context, extElem);

            jmsConnection = new JMSConnection(resource, getDebug(), jmsEnabled);
            jmsConnection.setTestCaseGenerator(getXslUtils().getTestCaseGenerator());
            jmsConnection.setTestCasePlayer(getXslUtils().getTestCasePlayer());
            // connect() is deferred when false so that the caller can add initial-context
            // properties first.
            if (connect) jmsConnection.connect();

            // Only named resources are cached. An inline connection belongs to the single tag call
            // and is released by dropJMSConnection.
            if ((resourceName != null) && (resourceName.trim().length() > 0)) {
                jmsConnections.put(resourceName, jmsConnection);
            }
        }
        return jmsConnection;
    }

    /**
     * Overrides the specified resource parameter with the value of the argument if it's specified.
     * If mandatory and not specified throws an exception.
     *
     * @param resource
     * @param parameterName
     * @param context
     * @param extElem
     * @param attName
     * @param mandatory
     * @throws javax.xml.transform.TransformerException
     *
     */
    private void overrideResourceParameter(Resource resource, String parameterName, XSLProcessorContext context, ElemExtensionCall extElem, String attName, boolean mandatory) throws TransformerException {
        String val;

        val = getStringAttribute(context, extElem, attName);

        // A blank attribute is treated as absent, and the value already on the resource stays. For
        // a mandatory parameter, the resource must then hold a non-blank value.
        if ((val != null) && (val.trim().length() > 0)) {
            CallUtils.setResourceParameter(resource, parameterName, String.class.getName(), val);
        } else if (mandatory) {
            val = (String) CallUtils.getResourceParameter(resource, parameterName, null);

            if ((val == null) || (val.trim().length() == 0)) {
                throw new SolutionsTransformerException(getXslUtils(),
                        "\"" + attName + "\" attribute must be specified for " + extElem.getTagName() + " - or resource parameter \"" + parameterName + "\")",
                        extElem);
            }
        }
    }

    private void dropJMSConnection(XSLProcessorContext context, ElemExtensionCall extElem, JMSConnection jmsConnection) throws TransformerException {
        String resourceName = getStringAttribute(context, extElem, "resource");
        // This uses the same blank-resource test as getJMSConnection to decide ownership. An
        // inline connection belongs to this tag call and is disconnected, while a cached one is
        // only stopped so it can be reused.
        if (resourceName == null || resourceName.trim().length() == 0) {
            // No predefined resource, so throw it away
            jmsConnection.disconnect();
        } else {
            // Stop delivery; the connection stays open until close()
            try {
                jmsConnection.stop();
            } catch (JMSException ex) {
                // A stop failure is logged instead of thrown, so that it does not replace an
                // exception already thrown from the caller's try block.
                Logger.log(ex);
            }
        }
    }

    @Override
    public void close() throws TransformerException {
        // Shutdown any connections
        Iterator<Map.Entry<String,JMSConnection>> iter = this.jmsConnections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,JMSConnection> entry = iter.next();
            JMSConnection jmsConnection = entry.getValue();

            try {
                jmsConnection.disconnect();
            } catch (Exception ex) {
                Logger.log(ex);
            }

            iter.remove();
        }

        super.close();
    }

    /**
     * Stops the receiving by closing the consumer.  Then calls super.stop().
     * @throws javax.xml.transform.TransformerException
     */
    @Override
    public void stop() throws TransformerException {
        // Only the consumer is closed here. The receiveevents loop then ends on its own, through a
        // null receive or the stopped() check, and its finally block releases the connection.
        synchronized (this.consumerLock) {
            if (this.jmsConsumer != null) {
                try {
                    // Closing the consumer prevents new messages from arriving even if the call to receive() is in progress
                    this.jmsConsumer.close();
                } catch (JMSException ex) {
                    // A close failure is rethrown here, which skips super.stop().
                    throw new SolutionsTransformerException(getXslUtils(), null, ex);
                }
            }
        }

        super.stop();
    }
}
