package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertTrue;

import com.lanlaria.net.snmpv3.TestAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The snmp namespace from a stylesheet: walk, oid, get, set and close against the test agent.
 */
public class XalanSnmpExtensionTest {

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

    private String transform(String body) throws Exception {
        File xsl = folder.newFile();
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"
                + "    xmlns:snmp=\"com.lanlaria.solution.common.xsl.xalan.XalanSnmpExtension\" extension-element-prefixes=\"snmp\">\n"
                + "  <xsl:template match=\"/\"><result>" + body + "</result></xsl:template>\n"
                + "</xsl:stylesheet>\n");
        // Only the AGENT resource is added; the stylesheet gets no parameters.
        XslUtils xslUtils = new XslUtils(null, null, null, -1);
        xslUtils.addResource("AGENT", agent.resource("V2C"));
        // Whitespace between tags is removed, so the assertions can compare compact markup.
        return xslUtils.transform("<input/>", xsl.getPath()).replaceAll(">\\s+<", "><");
    }

    @Test
    public void walksGetsSetsAndCloses() throws Exception {
        String result = transform(
                "<walk><snmp:walk resource=\"AGENT\"><snmp:oid>ifDescr</snmp:oid><snmp:oid>ifAdminStatus</snmp:oid></snmp:walk></walk>"
                + "<descr><snmp:get resource=\"AGENT\" oid=\"sysDescr.0\"/></descr>"
                + "<contact><snmp:set resource=\"AGENT\" oid=\"sysContact.0\" type=\"STRING\">ops desk</snmp:set>"
                + "/<snmp:get resource=\"AGENT\">sysContact.0</snmp:get></contact>"
                + "<status><snmp:set resource=\"AGENT\" oid=\"ifAdminStatus.5\">down</snmp:set>"
                + "/<snmp:get resource=\"AGENT\" oid=\"ifAdminStatus.5\"/>"
                + "/<snmp:get resource=\"AGENT\" oid=\"ifAdminStatus.5\" return-name=\"no\"/></status>"
                + "<snmp:close resource=\"AGENT\"/>");
        // A walk nests each row under the full OID path of its table. Enumerated columns carry
        // both the number and its name, as in 1 and up.
        assertTrue(result, result.contains("<walk><device><iso><org><dod><internet><mgmt><mib-2><interfaces><ifTable>"
                + "<ifEntry ifIndex=\"1\" row=\"1\"><ifDescr><value>eth0</value></ifDescr>"
                + "<ifAdminStatus><value>1</value><valueName>up</valueName></ifAdminStatus></ifEntry>"
                + "<ifEntry ifIndex=\"5\" row=\"5\">"));
        // The set output ("ops desk", 2) is followed by the get output. The OID can be given as an
        // attribute or as element text. ifAdminStatus.5 reads back as "down" by default and as 2
        // with return-name="no".
        assertTrue(result, result.endsWith("<descr>Test agent</descr><contact>ops desk/ops desk</contact><status>2/down/2</status></result>"));
    }
}
