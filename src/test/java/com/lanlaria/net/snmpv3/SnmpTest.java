package com.lanlaria.net.snmpv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SNMP requests against the test agent: the walk's requests for each version, V3
 * authentication, typed sets, and the errors that callers tell apart.
 */
public class SnmpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestAgent agent;

    @Before
    public void startAgent() throws Exception {
        agent = new TestAgent(folder.getRoot());
    }

    @After
    public void stopAgent() {
        agent.stop();
    }

    private static String values(List<SnmpVariable> walk) {
        StringBuilder buf = new StringBuilder();
        for (SnmpVariable var : walk) {
            buf.append(var.getOID().substring("1.3.6.1.2.1.2.2.1.".length())).append('=').append(var.getAsName()).append(' ');
        }
        return buf.toString().trim();
    }

    @Test
    public void walkStaysInsideItsSubtreeWithGetNextAndWithGetBulkInSteps() throws Exception {
        Snmp v1 = new Snmp(agent.resource("V1"), -1);
        assertEquals("7.1=up 7.5=up", values(v1.walk("ifAdminStatus")));
        v1.close();

        Resource resource = agent.resource("V2C");
        resource.addParameter(new Parameter("MAX_REPETITIONS", "java.lang.Integer", Integer.valueOf(3)));
        Snmp v2c = new Snmp(resource, -1);
        assertEquals("2.1=eth0 2.5=eth5", values(v2c.walk("ifDescr")));
        assertEquals("1.1=1 1.5=5 2.1=eth0 2.5=eth5 6.1=\u0000\u001a+<M\u0001 6.5=\u0000\u001a+<M\u0005 7.1=up 7.5=up 10.1=1200 10.5=5500",
                values(v2c.walk("ifTable")));
        assertEquals(10, v2c.walk(".1.3.6.1.2.1.2.2").size());
        v2c.close();
    }

    @Test
    public void v3AuthenticatesItsUser() throws Exception {
        Resource resource = agent.resource("V3");
        resource.addParameter(new Parameter("USERNAME", "java.lang.String", TestAgent.USER));
        resource.addParameter(new Parameter("AUTH_PROTOCOL", "java.lang.String", "SHA"));
        resource.addParameter(new Parameter("AUTH_PASSWORD", "java.lang.String", TestAgent.PASSWORD));
        Snmp snmp = new Snmp(resource, -1);
        assertEquals(TestAgent.SYS_DESCR, snmp.getVariable("sysDescr.0").getAsString());
        assertEquals(Integer.valueOf(2), snmp.set("ifAdminStatus.1", "down", 2));
        snmp.close();

        resource.getParameters().remove(resource.getParameters().size() - 3);
        try {
            new Snmp(resource, -1);
            fail();
        } catch (SnmpSafeException ex) {
            assertEquals("SNMP V3 needs the USERNAME resource parameter", ex.getMessage());
        }
    }

    @Test
    public void setsTypedValuesAndTheirMibTypes() throws Exception {
        Snmp snmp = new Snmp(agent.resource("V2C"), -1);
        assertEquals("ops", snmp.set("sysContact.0", "ops", 4));
        assertEquals("desk", snmp.set("sysName.0", "desk"));
        assertEquals("ops", snmp.getVariable("1.3.6.1.2.1.1.4.0").getData());
        assertEquals(Integer.valueOf(3), snmp.set("ifAdminStatus.5", Integer.valueOf(3)));
        assertEquals("testing", snmp.getVariable("ifAdminStatus.5").getAsName());
        assertEquals(Integer.valueOf(3), snmp.getVariable("ifAdminStatus.5").getData());
        assertEquals(Long.valueOf(1200), snmp.getVariable("ifInOctets.1").getData());
        assertEquals(65, snmp.getVariable("ifInOctets.1").getType());
        try {
            snmp.set("ifAdminStatus.5", "sideways");
            fail();
        } catch (SnmpSafeException ex) {
            assertEquals(SnmpSafeException.BAD_VALUE, ex.getErrorCode());
        }
        snmp.close();
    }

    @Test
    public void failuresCarryWhatCallersLookFor() throws Exception {
        Snmp snmp = new Snmp(agent.resource("V2C"), -1);
        try {
            snmp.getVariable("ifAdminStatus.9");
            fail();
        } catch (SnmpSafeException ex) {
            assertEquals(SnmpSafeException.NO_SUCH_OBJECT, ex.getErrorCode());
        }
        try {
            snmp.set("sysDescr.0", "read only");
            fail();
        } catch (SnmpSafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Not writable"));
        }
        snmp.close();
    }
}
