package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.Broker;
import com.lanlaria.solution.Mains;
import com.lanlaria.solution.functions.XslProcessor;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jms namespace against the broker rule: sending, receiving through an event handler, and
 * replay from a capture with the broker stopped.
 */
public class XalanJMSExtensionTest {

    private static final String HEAD = "<xsl:stylesheet version=\"1.0\""
            + " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:jms=\"com.lanlaria.solution.common.xsl.xalan.XalanJMSExtension\""
            + " xmlns:event=\"com.lanlaria.solution.common.xsl.xalan.XalanEventExtension\""
            + " xmlns:utils=\"com.lanlaria.solution.common.xsl.xalan.XalanUtilsExtension\""
            + " extension-element-prefixes=\"jms event utils\"><xsl:template match=\"/\">";
    private static final String TAIL = "</xsl:template></xsl:stylesheet>";
    /** Logs the property "kind" and the text of each message received, and ends the listening. */
    private static final String HANDLER = "<utils:log>got <xsl:value-of select=\"event/jms/property[@name='kind']\"/>:"
            + "<xsl:value-of select=\"event/jms/message\"/></utils:log><event:exit/>";
    /** A durable subscription, a message to it, the message received, the subscription dropped. */
    private static final String EVENTS = "<jms:connect resource=\"JMS\" topic=\"news\" jms=\"not-replay\">"
            + "<jms:context name=\"topic.news\">events</jms:context></jms:connect>"
            + "<event:listen handler=\"%1$s\"><jms:receiveevents resource=\"JMS\" durable-name=\"d1\""
            + " timeout-millis=\"200\" jms=\"not-replay\"/></event:listen>"
            + "<jms:message resource=\"JMS\" type=\"Note\" jms=\"not-replay\"><jms:property name=\"kind\" value=\"alert\"/>"
            + "hello</jms:message>"
            + "<event:listen handler=\"%1$s\"><jms:receiveevents resource=\"JMS\" durable-name=\"d1\""
            + " timeout-millis=\"5000\" jms=\"not-replay\"/></event:listen>"
            + "<jms:unsubscribe resource=\"JMS\" durable-name=\"d1\" jms=\"not-replay\"/><jms:disconnect resource=\"JMS\"/>";
    /**
     * Same three settings that run() puts on its Resource, so the captured run connects the same
     * way as the direct tests.
     */
    private static final String JMS_SETTINGS = "<PARAM TYPE=\"java.lang.String\" NAME=\"JMS_JNDI_CTX_FACTORY\">" + Broker.CTX_FACTORY
            + "</PARAM><PARAM TYPE=\"java.lang.String\" NAME=\"JMS_CONN_FACTORY\">ConnectionFactory</PARAM>"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"JMS_CLIENT_ID\">client-1</PARAM>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Broker broker = new Broker();

    private StringWriter log = new StringWriter();

    @After
    public void resetLog() {
        // Undoes the setWriter made in run(), so a later test does not log into this test's
        // StringWriter.
        Logger.setWriter(null);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String run(String body) throws Exception {
        // The resource name has to match resource="JMS" on every jms element, or the stylesheet
        // finds no connection.
        Resource resource = new Resource(broker.url, -1);
        resource.setName("JMS");
        resource.addParameter(new Parameter("JMS_JNDI_CTX_FACTORY", "java.lang.String", Broker.CTX_FACTORY));
        resource.addParameter(new Parameter("JMS_CONN_FACTORY", "java.lang.String", "ConnectionFactory"));
        resource.addParameter(new Parameter("JMS_CLIENT_ID", "java.lang.String", "client-1"));
        XslUtils xslUtils = new XslUtils(new Parameter[0], null, null, -1);
        xslUtils.addResource("JMS", resource);
        Logger.setWriter(log);
        // main.xsl is rewritten on every call, so each run sees only its own body.
        return xslUtils.transform("<in/>", write("main.xsl", HEAD + body + TAIL).getPath());
    }

    @Test
    public void receivedMessagesGoToTheEventHandler() throws Exception {
        File handler = write("handler.xsl", HEAD + HANDLER + TAIL);
        run(String.format(EVENTS, handler.getPath()));
        assertEquals("got alert:hello", log.toString().trim());
        // The unsubscribe at the end of EVENTS must leave the broker with no durable subscription.
        assertEquals(0, broker.durableSubscriptions());
    }

    @Test
    public void priorityDeliveryModeAndExpirationGoWithTheMessage() throws Exception {
        // The consumer is opened before run(), so it already exists when the two messages are
        // sent.
        MessageConsumer consumer = broker.consumer("events");
        long expiration = System.currentTimeMillis() + 600000;
        run("<jms:connect resource=\"JMS\" topic=\"news\" jms=\"not-replay\"><jms:context name=\"topic.news\">events</jms:context></jms:connect>"
                + "<jms:message resource=\"JMS\" priority=\"9\" delivery_mode=\"1\" expiration=\"" + expiration + "\">urgent</jms:message>"
                + "<jms:message resource=\"JMS\">plain</jms:message><jms:disconnect resource=\"JMS\"/>");

        Message urgent = consumer.receive(5000);
        Message plain = consumer.receive(5000);
        assertEquals("urgent 9 1", ((TextMessage) urgent).getText() + " " + urgent.getJMSPriority() + " " + urgent.getJMSDeliveryMode());
        // Allows up to a second between the expiration given and the one read back.
        assertTrue(urgent.getJMSExpiration() + " " + expiration, Math.abs(urgent.getJMSExpiration() - expiration) < 1000);
        // A message with no attributes gets the JMS defaults: priority 4, delivery mode 2
        // (persistent) and expiration 0 (never expires).
        assertEquals("plain 4 2 0", ((TextMessage) plain).getText() + " " + plain.getJMSPriority() + " " + plain.getJMSDeliveryMode()
                + " " + plain.getJMSExpiration());
    }

    @Test
    public void receiveeventsReplaysFromACaptureWithNoBroker() throws Exception {
        write("handler.xsl", HEAD + HANDLER + TAIL);
        // Relative file names, because the capture and the replay both run with the temporary
        // folder as their root.
        write("main.xsl", HEAD + String.format(EVENTS, "handler.xsl") + TAIL);
        write("function.xml", "<input><CALL><FUNCTION NAME=\"XslProcessor\"><RESOURCE NAME=\"JMS\"><TARGET VALUE=\""
                + broker.url + "\"/>" + JMS_SETTINGS + "</RESOURCE>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"XSL_FILE\">main.xsl</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"CAPTURE_TEST_CASE\">yes</PARAM></FUNCTION></CALL></input>");
        Mains capture = Mains.run(folder.getRoot(), XslProcessor.class, "function.xml");
        assertTrue(capture.out, capture.out.contains("got alert:hello"));
        // Stopping the broker here proves the replay reads the capture and never connects.
        broker.stop();

        // The zip name is the one the capture run above is expected to have written into the
        // folder.
        Mains replay = Mains.run(folder.getRoot(), XslProcessor.class, "XslProcessor-0-test-capture.zip");
        assertEquals(replay.out, 0, replay.exitCode);
        assertTrue(replay.out, replay.out.contains("got alert:hello"));
    }

    @Test
    public void propertyOutsideMessage() throws Exception {
        try {
            run("<jms:property name=\"kind\" value=\"alert\"/>");
            fail();
        } catch (SafeException ex) {
            // A property is only valid inside a message element.
            assertTrue(ex.getMessage(), ex.getMessage().contains("<jms:property> - not valid outside <jms:message>"));
        }
    }
}
