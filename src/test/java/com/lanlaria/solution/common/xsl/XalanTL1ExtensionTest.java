package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.common.tl1.SolutionsTL1Gateway;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * tl1:command run from a stylesheet by XslUtils, against a TL1 element simulated on 127.0.0.1.
 */
public class XalanTL1ExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CodedReplyMaker element = new CodedReplyMaker("");
    private TelnetSimulator simulator;

    @After
    public void stopElement() throws Exception {
        // Null when the test failed before the element was started.
        if (simulator != null)
            simulator.stop();
    }

    /**
     * A TL1 response message as the element sends it.
     */
    public static String response(String ctag, String completionCode, String... lines) {
        // Layout: blank lines, a header of TID, date and time, then "M  <ctag> <code>", indented
        // lines and a closing ';'. The header fields come back as the tid, date and time
        // attributes.
        StringBuilder text = new StringBuilder("\r\n\n   NE1 24-05-06 10:11:12\r\nM  " + ctag + " " + completionCode + "\r\n");
        for (String line : lines)
            text.append("   ").append(line).append("\r\n");
        return text.append(";").toString();
    }

    /**
     * A free port of 127.0.0.1.
     */
    public static int freePort() throws Exception {
        // Port 0 lets the system choose a port. The socket is closed on return, so the element can
        // then bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the element on the port as a TL1 element: requests end with ';'.
     */
    public static TelnetSimulator startElement(CodedReplyMaker element, int port) throws Exception {
        TelnetSimulator simulator = new TelnetSimulator(element, port, null);
        // TL1 requests end at ';' rather than at a line ending, so each command is read up to its
        // terminator.
        simulator.setLineEndings(";");
        simulator.start();
        return simulator;
    }

    private Resource resource(String name, String target, int port) {
        Resource resource = new Resource(target, port);
        resource.setName(name);
        // Short connect timeout, so a refused connection fails quickly.
        resource.setConnectTimeOut(100);
        // These credentials go out in ACT-USER and CANC-USER, e.g. "ACT-USER::admin:act::secret".
        resource.addParameter(new Parameter("USERNAME", "java.lang.String", "admin"));
        resource.addParameter(new Parameter("PASSWORD", "java.lang.String", "secret"));
        return resource;
    }

    private String transform(String commands, Resource... resources) throws Exception {
        File xsl = tmp.newFile();
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"
            + "    xmlns:tl1=\"com.lanlaria.solution.common.xsl.xalan.XalanTL1Extension\" extension-element-prefixes=\"tl1\">\n"
            + "  <xsl:template match=\"/\"><result>" + commands + "</result></xsl:template>\n"
            + "</xsl:stylesheet>\n");
        XslUtils xslUtils = new XslUtils(null, null, null, -1);
        for (Resource resource : resources)
            xslUtils.addResource(resource.getName(), resource);
        return xslUtils.transform("<input/>", xsl.getPath());
    }

    private void checkElement() {
        // Called after the transform, so it covers the whole session: login, command and logout.
        element.firstException();
        element.checkFinished();
    }

    @Test
    public void commandToElementGoesOutAsTL1AndComesBackAsXml() throws Exception {
        // Without a gateway the TID field stays empty: "ACT-USER::admin".
        element.addRequest("ACT-USER::admin:act::secret", response("act", "COMPLD"));
        // Three replies to one command: an in-progress acknowledgement, an autonomous alarm
        // report, then the final COMPLD response. The expected result comes only from the last
        // one, ctag 7.
        element.addRequest("RTRV-EQPT::SLOT-1:7", new String[] {
            "IP 7\r\n<",
            "\r\n\n   NE1 24-05-06 10:11:12\r\n*C 41 REPT ALM EQPT\r\n   \"SLOT-2:CR,LOS\"\r\n;",
            response("7", "COMPLD", "\"SLOT-1:OC48:PST=IS-NR,DESC=\\\"to site 4\\\"\"", "/* one slot */")});
        element.addRequest("CANC-USER::admin:canc", response("canc", "COMPLD"));
        int port = freePort();
        simulator = startElement(element, port);

        String result = transform("<tl1:command resource=\"NE1\">RTRV-EQPT::SLOT-1:7;</tl1:command>",
            resource("NE1", "127.0.0.1", port));

        checkElement();
        assertTrue(result, result.contains("<tl1-response command=\"RTRV-EQPT::SLOT-1:7;\" completion-code=\"COMPLD\""
            + " ctag=\"7\" date=\"24-05-06\" tid=\"NE1\" time=\"10:11:12\"><line><block><param>SLOT-1</param></block>"
            + "<block><param>OC48</param></block><block><param name=\"PST\">IS-NR</param>"
            + "<param name=\"DESC\">to site 4</param></block></line></tl1-response>"));
    }

    @Test
    public void xmlCommandThroughGatewayIsRetriedOnSarbDenial() throws Exception {
        SolutionsTL1Gateway.forceTestMode();
        // Through the gateway the TID NE1 is put into each command. NE1's target is its TID, and
        // port -1 because it is reached through GNE.
        element.addRequest("ACT-USER:NE1:admin:act::secret", response("act", "COMPLD"));
        // The same command is expected twice: the SARB denial is retried, and the second try
        // completes.
        element.addRequest("ENT-T1:NE1:T1-1-1:12::SF,DESC=\"to site 4\"", response("12", "DENY", "SARB", "/* busy */"));
        element.addRequest("ENT-T1:NE1:T1-1-1:12::SF,DESC=\"to site 4\"", response("12", "COMPLD"));
        element.addRequest("CANC-USER:NE1:admin:canc", response("canc", "COMPLD"));
        int port = freePort();
        simulator = startElement(element, port);

        // method="xml" builds the TL1 text from the verb, aid, ctag and param blocks.
        String result = transform("<tl1:command resource=\"NE1\" gateway-resource=\"GNE\" connection-sharing=\"yes\""
            + " method=\"xml\"><command verb=\"ENT-T1\" aid=\"T1-1-1\" ctag=\"12\"><block><param>SF</param>"
            + "<param name=\"DESC\">to site 4</param></block></command></tl1:command>",
            resource("NE1", "NE1", -1), resource("GNE", "127.0.0.1", port));

        checkElement();
        SolutionsTL1Gateway.testAllClosed();
        // The command attribute shows the command without the TID and with quotes escaped as
        // &quot;.
        assertTrue(result, result.contains("<tl1-response command=\"ENT-T1::T1-1-1:12::SF,DESC=&quot;to site 4&quot;;\""
            + " completion-code=\"COMPLD\" ctag=\"12\""));
    }

    @Test
    public void denialFailsNamingItsErrorCode() throws Exception {
        element.addRequest("ACT-USER::admin:act::secret", response("act", "COMPLD"));
        element.addRequest("DLT-T1::T1-1-9:13", response("13", "DENY", "IIAC", "/* Invalid AID */"));
        element.addRequest("CANC-USER::admin:canc", response("canc", "COMPLD"));
        int port = freePort();
        simulator = startElement(element, port);

        try {
            transform("<tl1:command resource=\"NE1\">DLT-T1::T1-1-9:13;</tl1:command>", resource("NE1", "127.0.0.1", port));
            fail("denied");
        }
        catch (SafeException ex) {
            // The message carries the completion code, the error code and the command.
            assertTrue(ex.getMessage(), ex.getMessage().contains("DENY IIAC - DLT-T1::T1-1-9:13;"));
        }
        checkElement();
    }

    @Test
    public void commandForAnotherDeviceIsRefused() throws Exception {
        SolutionsTL1Gateway.forceTestMode();
        element.addRequest("ACT-USER:NE1:admin:act::secret", response("act", "COMPLD"));
        element.addRequest("CANC-USER:NE1:admin:canc", response("canc", "COMPLD"));
        int port = freePort();
        simulator = startElement(element, port);

        try {
            // The command names NE9 while the resource is NE1, so it is refused before sending.
            // The element only sees login and logout.
            transform("<tl1:command resource=\"NE1\" gateway-resource=\"GNE\">RTRV-HDR:NE9::1;</tl1:command>",
                resource("NE1", "NE1", -1), resource("GNE", "127.0.0.1", port));
            fail("sent to NE9");
        }
        catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(
                "Attempt to send a command setup for another device(NE9) to this device (NE1)"));
        }
        checkElement();
    }
}
