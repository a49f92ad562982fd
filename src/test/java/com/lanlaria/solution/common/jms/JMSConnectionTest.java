package com.lanlaria.solution.common.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanlaria.solution.Broker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JMSConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Broker broker = new Broker();

    /** Connects as JMSMessageConnected.main does, to the embedded broker. */
    private JMSMessage connect(JMSConnection jms) throws Exception {
        jms.connect(Broker.CTX_FACTORY, broker.url, "ConnectionFactory", "dynamicTopics/uploads", JMSConnection.MODE_TOPIC);
        return jms.createMessage();
    }

    @Test
    public void publishesAFilesContent() throws Exception {
        File upload = folder.newFile("upload.xml");
        Files.write(upload.toPath(), "<upload><device/></upload>".getBytes(StandardCharsets.UTF_8));
        // The consumer subscribes before the send. A message published to a topic reaches only the
        // subscribers present at that time.
        MessageConsumer consumer = broker.consumer("uploads");
        JMSConnection jms = new JMSConnection(null, null, true);
        JMSMessage message = connect(jms);
        message.setMessageProperty("upload_id", "-999", "string");
        message.setMessageProperty("double_prop", "2.2", "double");
        message.setJMSType("IMSUpload");
        message.sendMessage(new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8));
        jms.disconnect();

        // receive waits up to 5 seconds and returns null on timeout. getText then fails with a
        // NullPointerException instead of an assertion.
        TextMessage received = (TextMessage) consumer.receive(5000);
        assertEquals("<upload><device/></upload>", received.getText());
        assertEquals("IMSUpload", received.getJMSType());
        assertEquals("-999", received.getStringProperty("upload_id"));
        // A delta of 0 is enough, since "2.2" parses to the same double as the literal.
        assertEquals(2.2, received.getDoubleProperty("double_prop"), 0);
    }

    @Test
    public void propertyOfAnUnknownType() throws Exception {
        JMSConnection jms = new JMSConnection(null, null, true);
        try {
            // "string" and "double" pass in the test above. "long" is refused with a JMSException.
            connect(jms).setMessageProperty("size", "3", "long");
            fail();
        } catch (JMSException ex) {
            assertEquals("Invalid type: long", ex.getMessage());
        } finally {
            // Disconnects whether or not the property was refused.
            jms.disconnect();
        }
    }
}
