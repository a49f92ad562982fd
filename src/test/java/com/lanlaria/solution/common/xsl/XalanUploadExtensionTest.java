package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;

import com.lanlaria.common.util.Base64Coder;
import com.lanlaria.solution.Broker;
import com.lanlaria.solution.common.testing.UploadListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XalanUploadExtensionTest {

    /**
     * Declares both upload and splitter as extension prefixes, so splitter tests share this head.
     */
    private static final String HEAD = "<xsl:stylesheet version=\"1.0\""
            + " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:upload=\"com.lanlaria.solution.common.xsl.xalan.XalanUploadExtension\""
            + " xmlns:splitter=\"com.lanlaria.solution.common.xsl.xalan.XalanSplitterExtension\""
            + " extension-element-prefixes=\"upload splitter\"><xsl:template match=\"/\">";
    private static final String TAIL = "</xsl:template></xsl:stylesheet>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Broker broker = new Broker();

    private List<String> uploads = new ArrayList<String>();

    private String run(String body, boolean jms) throws Exception {
        File xsl = folder.newFile();
        Files.write(xsl.toPath(), (HEAD + body + TAIL).getBytes(StandardCharsets.UTF_8));
        Parameter[] params = {
            new Parameter("JMS", "java.lang.String", jms ? "yes" : "no"),
            new Parameter("JMS_JNDI_URL", "java.lang.String", broker.url),
            new Parameter("JMS_JNDI_CTX_FACTORY", "java.lang.String", Broker.CTX_FACTORY),
            new Parameter("JMS_CONN_FACTORY", "java.lang.String", "ConnectionFactory"),
            new Parameter("JMS_TOPIC", "java.lang.String", "dynamicTopics/uploads"),
        };
        XslUtils xslUtils = new XslUtils(params, null, null, -1);
        // Called for every published upload, even with JMS off.
        xslUtils.setUploadListener(new UploadListener() {
            public void uploadPublished(String messageID, String upload) {
                uploads.add(messageID + ": " + upload);
            }
        });
        // The input gives in/@name = r1 to the stylesheets.
        return xslUtils.transform("<in name=\"r1\"/>", xsl.getPath());
    }

    @Test
    public void publishReachesTheTopic() throws Exception {
        // Subscribe before running: a topic only delivers to consumers that exist when the message
        // is published.
        MessageConsumer consumer = broker.consumer("uploads");
        run("<upload:publish message-id=\"m1\"><upload><device><object name=\"{in/@name}\"/></device></upload>"
                + "</upload:publish>", true);
        TextMessage message = (TextMessage) consumer.receive(5000);
        assertEquals("<upload><device><object name=\"r1\"/></device></upload>", message.getText().trim());
        assertEquals("IMSUpload", message.getJMSType());
        assertEquals("m1", message.getStringProperty("MESSAGE_ID"));
        assertEquals("0", message.getStringProperty("CALL_ID"));
        assertEquals(1, uploads.size());
    }

    @Test
    public void publishtransformSendsTheTidiedResultZipped() throws Exception {
        File second = folder.newFile("second.xsl");
        // The second stylesheet writes indented output. The published text has that whitespace
        // removed.
        Files.write(second.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><upload>\n  <device>\n    <object name=\"{in/@name}\"/>\n  </device>\n</upload>"
                + "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        MessageConsumer consumer = broker.consumer("uploads");
        run("<upload:publishtransform message-id=\"m2\" href=\"" + second.getPath() + "\"><in name=\"r2\"/>"
                + "</upload:publishtransform>", true);
        TextMessage message = (TextMessage) consumer.receive(5000);
        assertTrue(message.getBooleanProperty("ZIPPED"));
        // The text is Base64 of a zlib-compressed stream, decoded and inflated here.
        byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64Coder.decode(message.getText()))).readAllBytes();
        String tidied = new String(xml, StandardCharsets.UTF_8);
        // endsWith, since the tidied text may begin with an XML declaration.
        assertTrue(tidied, tidied.endsWith("<upload><device><object name=\"r2\"/></device></upload>"));
        // The listener gets the tidied text, not the compressed form.
        assertEquals("m2: " + tidied, uploads.get(0));
    }

    @Test
    public void delayedUploadsSharingAMergeIdAreSentOnce() throws Exception {
        MessageConsumer consumer = broker.consumer("uploads");
        // Two uploads share merge_id r1 and differ only in the attribute name. They arrive well
        // within the 5 s wait, so the 60 s delay does not hold them past the run.
        String upload = "<upload:publish message-id=\"m3\" delay-millis=\"60000\"><upload><searches/><device>"
                + "<object merge_id=\"r1\"><class>router</class><name>r1</name><attributes><attribute>"
                + "<name>%s</name><value>1</value></attribute></attributes></object></device></upload></upload:publish>";
        run(String.format(upload, "a") + String.format(upload, "b"), true);
        TextMessage message = (TextMessage) consumer.receive(5000);
        assertTrue(message.getText(), message.getText().contains("<name>a</name>"));
        assertTrue(message.getText(), message.getText().contains("<name>b</name>"));
        // Nothing more comes: both uploads went out as one merged message.
        assertNull(consumer.receive(500));
        assertEquals(1, uploads.size());
    }

    @Test
    public void withJmsOffTheUploadIsOnlyRecorded() throws Exception {
        MessageConsumer consumer = broker.consumer("uploads");
        // With JMS "no" nothing reaches the topic, yet the listener still records the upload.
        run("<upload:publish message-id=\"m4\"><upload/></upload:publish>", false);
        assertNull(consumer.receive(500));
        assertEquals(1, uploads.size());
    }

    @Test
    public void publishtransformWithoutHref() throws Exception {
        try {
            run("<upload:publishtransform message-id=\"m5\"><in/></upload:publishtransform>", false);
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"href\" attribute must be specified for upload:publishtransform"));
        }
    }

    @Test
    public void splitFilesArePublished() throws Exception {
        MessageConsumer consumer = broker.consumer("uploads");
        // file is an XPath expression, here giving r1.xml. That name starts the MESSAGE_ID.
        run("<splitter:write file=\"concat(in/@name, '.xml')\"><upload><device name=\"{in/@name}\"/></upload></splitter:write>", true);
        TextMessage message = (TextMessage) consumer.receive(5000);
        // The split file starts with an XML declaration, so the text ends just after "?>".
        assertTrue(message.getText(), message.getText().endsWith("?><upload><device name=\"r1\"/></upload>"));
        assertTrue(message.getStringProperty("MESSAGE_ID"), message.getStringProperty("MESSAGE_ID").startsWith("r1.xml-"));
    }

    @Test
    public void splitWithoutFile() throws Exception {
        try {
            run("<splitter:write><upload/></splitter:write>", true);
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"file\" attribute must be specified for splitter:write"));
        }
    }
}
