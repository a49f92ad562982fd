package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import axiom.safe.exceptions.ResourceException;
import axiom.safe.objects.Resource;

import com.lanlaria.net.snmpv3.TestAgent;
import com.lanlaria.solution.Broker;
import com.lanlaria.solution.Mains;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SnmpAttributeUpload run as the host runs it, publishing to an embedded broker; and its main,
 * pointed at the test agent.
 */
public class SnmpAttributeUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestAgent agent;
    @Rule
    public Broker broker = new Broker();

    @Before
    public void start() throws Exception {
        // A fresh agent runs in the temporary folder for each test and is stopped after it.
        agent = new TestAgent(folder.getRoot());
    }

    @After
    public void stop() throws Exception {
        agent.stop();
    }

    /**
     * SnmpAttributeUpload with the resources that the host hands a call.
     */
    static class HostedSnmpAttributeUpload extends SnmpAttributeUpload {
        private final Resource[] resources;

        HostedSnmpAttributeUpload(Resource... resources) {
            this.resources = resources;
        }

        public Resource getResource(int index) throws ResourceException {
            if (index >= resources.length) {
                throw new ResourceException(2L, "Resource not found: " + index, null, null);
            }
            return resources[index];
        }
    }

    private static String input(String oid) {
        // The outer object asks for the OID passed in, and the nested one asks for sysDescr
        // (1.3.6.1.2.1.1.1.0). Both VALUE attributes are left empty for the upload to fill.
        return "<download type=\"activate\"><device><object><name><![CDATA[SNMP attributes]]></name>"
                + "<class><![CDATA[SNMP ATTRIBUTES]]></class><attributes>"
                + "<attribute><name><![CDATA[(E2E) SNMP OID]]></name><value><![CDATA[" + oid + "]]></value></attribute>"
                + "<attribute><name><![CDATA[(E2E) SNMP VALUE]]></name><value><![CDATA[]]></value></attribute>"
                + "</attributes><object><name><![CDATA[description]]></name><class><![CDATA[SNMP ATTRIBUTE]]></class><attributes>"
                + "<attribute><name><![CDATA[SNMP OID]]></name><value><![CDATA[1.3.6.1.2.1.1.1.0]]></value></attribute>"
                + "<attribute><name><![CDATA[SNMP VALUE]]></name><value><![CDATA[]]></value></attribute>"
                + "</attributes></object></object></device></download>";
    }

    @Test
    public void readsTheAttributesAndPublishes() throws Exception {
        MessageConsumer consumer = broker.consumer("uploads");

        new HostedSnmpAttributeUpload(agent.resource("V2C")).execute(
                SnmpUploadTest.jmsParameters(broker.url, "XML_INPUT", input("ifAdminStatus.5")));

        // receive waits up to 10 s; if no message arrives, the next line fails on null.
        TextMessage message = (TextMessage) consumer.receive(10000);
        assertEquals("IMSUpload", message.getJMSType());
        // Whitespace between tags is dropped so the checks do not depend on indentation.
        String upload = message.getText().replaceAll(">\\s+<", "><");
        assertTrue(upload, upload.contains("<attribute><name>(E2E) SNMP OID</name><value>ifAdminStatus.5</value></attribute>"
                + "<attribute><name>(E2E) SNMP VALUE</name><value>up</value></attribute>"));
        assertTrue(upload, upload.contains("<attribute><name>SNMP VALUE</name><value>Test agent</value></attribute>"));
    }

    @Test
    public void mainReadsItsSampleFromTheAgentGiven() throws Exception {
        // main loads these MIBs from the working directory. CISCO-V2.zip is absent on purpose, and
        // the run reports it and carries on.
        for (String mib : new String[] {"RFC1155-SMI.mib", "RFC1213-MIB.my"}) {
            try (InputStream in = getClass().getResourceAsStream("/mibs/" + mib)) {
                Files.copy(in, new File(folder.getRoot(), mib).toPath());
            }
        }

        Mains run = Mains.run(folder.getRoot(), SnmpAttributeUpload.class, "127.0.0.1", String.valueOf(agent.getPort()));

        assertTrue(run.out, run.out.contains("MIB file not found: CISCO-V2.zip"));
        // main writes its upload to "<host> SnmpAttribute.xml" in the working directory, with each
        // VALUE ahead of its OID.
        String upload = Files.readString(new File(folder.getRoot(), "127.0.0.1 SnmpAttribute.xml").toPath()).replaceAll(">\\s+<", "><");
        assertTrue(upload, upload.contains("<name>(E2E) SNMP VALUE</name><value>Test agent</value></attribute>"
                + "<attribute><name>(E2E) SNMP OID</name><value>1.3.6.1.2.1.1.1.0</value>"));
        assertTrue(upload, upload.contains("<name>(E2E) SNMP VALUE</name><value>up</value></attribute>"
                + "<attribute><name>(E2E) SNMP OID</name><value>ifAdminStatus.5</value>"));
    }
}
