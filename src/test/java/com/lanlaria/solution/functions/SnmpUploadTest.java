package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.net.snmpv3.TestAgent;
import com.lanlaria.solution.Broker;
import com.lanlaria.solution.Mains;

import java.io.File;
import java.nio.file.Files;

import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SnmpUpload run as the host runs it (the call's resources handed to the function), publishing to
 * an embedded broker; and its main, which transforms saved walks again.
 */
public class SnmpUploadTest {

    /**
     * The upload expected below is built from this: the device attribute from sysDescr, then one
     * port per ifEntry, named by ifDescr, with the ifAdminStatus valueName as its text.
     */
    private static final String UPLOAD_XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
            + "  <xsl:template match=\"/\"><upload device=\"{//sysDescr/value}\">\n"
            + "    <xsl:for-each select=\"//ifEntry\"><port name=\"{ifDescr/value}\"><xsl:value-of select=\"ifAdminStatus/valueName\"/></port></xsl:for-each>\n"
            + "  </upload></xsl:template>\n"
            + "</xsl:stylesheet>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestAgent agent;
    @Rule
    public Broker broker = new Broker();

    @Before
    public void start() throws Exception {
        agent = new TestAgent(folder.getRoot());
    }

    @After
    public void stop() throws Exception {
        agent.stop();
    }

    /**
     * SnmpUpload with the resources that the host hands a call.
     */
    static class HostedSnmpUpload extends SnmpUpload {
        private final Resource[] resources;

        HostedSnmpUpload(Resource... resources) {
            this.resources = resources;
        }

        public Resource getResource(int index) throws ResourceException {
            if (index >= resources.length) {
                throw new ResourceException(2L, "Resource not found: " + index, null, null);
            }
            return resources[index];
        }
    }

    /**
     * Five fixed JMS parameters come first, then one parameter per name/value pair in more, so
     * more must have an even length. Four extra strings give seven parameters.
     */
    static Parameter[] jmsParameters(String url, String... more) {
        Parameter[] params = new Parameter[5 + more.length / 2];
        params[0] = new Parameter("JMS", "java.lang.String", "Y");
        params[1] = new Parameter("JMS_JNDI_URL", "java.lang.String", url);
        params[2] = new Parameter("JMS_JNDI_CTX_FACTORY", "java.lang.String", Broker.CTX_FACTORY);
        params[3] = new Parameter("JMS_CONN_FACTORY", "java.lang.String", "ConnectionFactory");
        params[4] = new Parameter("JMS_TOPIC", "java.lang.String", "dynamicTopics/uploads");
        for (int i = 0; i < more.length; i += 2) {
            params[5 + i / 2] = new Parameter(more[i], "java.lang.String", more[i + 1]);
        }
        return params;
    }

    @Test
    public void walksTransformsAndPublishes() throws Exception {
        File xsl = folder.newFile("upload.xsl");
        Files.writeString(xsl.toPath(), UPLOAD_XSL);
        Resource database = new Resource();
        database.setName("DATABASE");
        // The consumer is opened before execute because a topic does not keep a message for a
        // subscriber that joins after it is published.
        MessageConsumer consumer = broker.consumer("uploads");

        // The database resource is index 0 of getResource and the agent's resource is index 1.
        new HostedSnmpUpload(database, agent.resource("V2C")).execute(jmsParameters(broker.url, "TREES", "system:ifTable", "XSL", xsl.getPath()));

        // Waits at most 10 seconds for the published upload.
        TextMessage message = (TextMessage) consumer.receive(10000);
        assertEquals("IMSUpload", message.getJMSType());
        // The message ID must start with the agent's address. The actual ID is shown when this
        // fails.
        assertTrue(message.getStringProperty("MESSAGE_ID"), message.getStringProperty("MESSAGE_ID").startsWith("127.0.0.1"));
        // Whitespace between tags is dropped so the comparison does not depend on the stylesheet's
        // indentation.
        String upload = message.getText().replaceAll(">\\s+<", "><");
        // endsWith allows for anything the transform puts before the upload element. Both ports
        // come from the test agent.
        assertTrue(upload, upload.endsWith("<upload device=\"Test agent\"><port name=\"eth0\">up</port><port name=\"eth5\">up</port></upload>"));
    }

    @Test
    public void mainTransformsASavedWalkAgain() throws Exception {
        // main runs in this folder and takes the stylesheet under this name.
        Files.writeString(new File(folder.getRoot(), "ciscoSnmp.xsl").toPath(), UPLOAD_XSL);
        // The saved walk's name carries the host address, and the result is written to
        // "10.0.10.2.xml". A walk holding one ifEntry whose admin status is down gives a single
        // port, "ge-0/0/3" down.
        Files.writeString(new File(folder.getRoot(), "10.0.10.2 walk.xml").toPath(),
                "<device><ifTable><ifEntry ifIndex=\"3\"><ifDescr><value>ge-0/0/3</value></ifDescr>"
                + "<ifAdminStatus><value>2</value><valueName>down</valueName></ifAdminStatus></ifEntry></ifTable></device>");

        Mains run = Mains.run(folder.getRoot(), SnmpUpload.class);

        assertTrue(run.out, run.out.contains("file=" + new File(folder.getRoot(), "10.0.10.2.xml").getAbsolutePath()));
        String upload = Files.readString(new File(folder.getRoot(), "10.0.10.2.xml").toPath());
        assertTrue(upload, upload.contains("<port name=\"ge-0/0/3\">down</port>"));
        // the next host's walk was not saved here
        assertTrue(run.out, run.out.contains("10.0.10.13 walk.xml"));
    }
}
