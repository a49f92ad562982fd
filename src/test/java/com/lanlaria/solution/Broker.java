package com.lanlaria.solution;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.junit.rules.ExternalResource;

/**
 * An embedded ActiveMQ broker on 127.0.0.1 for the length of a test, with a consumer of a topic.
 */
public class Broker extends ExternalResource {

    public static final String CTX_FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

    private BrokerService broker;
    private Connection connection;
    public String url;

    protected void before() throws Exception {
        broker = new BrokerService();
        // With no persistence and no JMX, nothing is written to disk or registered between tests.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 picks a free port. The publishable connect string carries the port that was
        // actually bound.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        connection = new ActiveMQConnectionFactory(url).createConnection();
        // The connection is started, so consumers receive messages.
        connection.start();
    }

    protected void after() {
        stop();
    }

    /** Stops the broker, at the latest when the test ends. */
    public void stop() {
        try {
            connection.close();
            broker.stop();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The number of durable topic subscriptions that the broker holds. */
    public int durableSubscriptions() throws Exception {
        RegionBroker regions = (RegionBroker) broker.getRegionBroker();
        // The cast assumes the default region broker of BrokerService.
        return ((TopicRegion) regions.getTopicRegion()).getDurableSubscriptions().size();
    }

    /** A consumer of the topic, made before anything is published to it. */
    public MessageConsumer consumer(String topic) throws JMSException {
        // A non-durable topic consumer gets only messages published after it exists.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createConsumer(session.createTopic(topic));
    }
}
