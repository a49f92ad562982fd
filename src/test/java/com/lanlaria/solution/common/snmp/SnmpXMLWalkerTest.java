package com.lanlaria.solution.common.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Resource;

import com.lanlaria.net.snmpv3.SnmpSafeException;
import com.lanlaria.net.snmpv3.TestAgent;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Walks into the &lt;device&gt; tree as SnmpXMLWalker's main does, and the errors that
 * SolutionsSnmp makes more specific on the way.
 */
public class SnmpXMLWalkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestAgent agent;

    @Before
    public void startAgent() throws Exception {
        // The agent keeps its files in the temporary folder. It is stopped after each test.
        agent = new TestAgent(folder.getRoot());
    }

    @After
    public void stopAgent() {
        agent.stop();
    }

    @Test
    public void walksATableAndAColumnIntoTheDeviceTree() throws Exception {
        SnmpXMLWalker walker = new SnmpXMLWalker(agent.resource("V2C"), null, -1);
        walker.setIncludeOids(true);
        walker.walk("ifTable");
        walker.walk("ifPhysAddress", false, true);
        // Whitespace between tags is dropped, so the assertions do not depend on indentation.
        String xml = new ObjectTreeXMLAdapter().toEscapedXML(walker.getRoot()).replaceAll(">\\s+<", "><");

        assertTrue(xml, xml.startsWith("<device><iso><org><dod><internet><mgmt><mib-2><interfaces><ifTable>"
                + "<ifEntry row=\"1\" ifIndex=\"1\"><ifIndex oid=\"1.3.6.1.2.1.2.2.1.1.1\"><value>1</value></ifIndex>"
                + "<ifDescr oid=\"1.3.6.1.2.1.2.2.1.2.1\"><value>eth0</value></ifDescr>"));
        assertTrue(xml, xml.contains("<ifAdminStatus oid=\"1.3.6.1.2.1.2.2.1.7.5\"><value>1</value><valueName>up</valueName></ifAdminStatus>"));
        // the second walk, without values, adds the hex form to the rows of the first
        assertTrue(xml, xml.contains("<ifPhysAddress oid=\"1.3.6.1.2.1.2.2.1.6.5\"><value>+&lt;M</value><hex>00:1A:2B:3C:4D:05</hex></ifPhysAddress>"));
        // Splitting on "<ifEntry " gives one piece more than there are rows. Three pieces means
        // two rows, so the second walk merged into the first walk's rows and added none.
        assertEquals(2, xml.split("<ifEntry ").length - 1);
    }

    @Test
    public void missingMibsAndAnAgentThatDoesNotAnswerAreToldApart() throws Exception {
        Resource resource = agent.resource("V2C");
        // Parameter 3 points at a MIB file that does not exist. The error must be an unresolved
        // MIB, not connectivity.
        resource.getParameters().get(3).setData("mibs/NO-SUCH-MIB.my");
        try {
            new SnmpXMLWalker(resource, null, -1).walk("ifTable");
            fail();
        } catch (SolutionsSnmpException ex) {
            assertEquals(SolutionsSnmpException.SNMP_MIB_NOT_RESOLVED, ex.getErrorCode());
        }

        resource = agent.resource("V2C");
        // 200 ms keeps the wait for a silent agent short.
        resource.setResponseTimeOut(200);
        // Parameter 1 gets a community the agent does not know. The request times out and is
        // reported as connectivity, with the community hint.
        resource.getParameters().get(1).setData("nobody");
        try {
            new SnmpXMLWalker(resource, null, -1).walk("ifTable");
            fail();
        } catch (SolutionsSnmpException ex) {
            assertEquals(SolutionsSnmpException.SNMP_CONNECTIVITY_ERROR, ex.getErrorCode());
            assertTrue(ex.getMessage(), ex.getMessage().contains("Incorrect community string"));
        }
    }
}
