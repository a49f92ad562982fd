/*
 * Checks the telnet extension end to end by running XslProcessor as a separate program against a
 * telnet simulator. Each test scripts a simulated device login, with CodedReplyMaker pairing each
 * expected request with its reply, and starts a TelnetSimulator on a free port. It then writes a
 * stylesheet and a function.xml that points resource PE at that port, runs the program through
 * Mains.run in the temporary folder, stops the simulator and checks the exit code, the device
 * script and the printed output.
 */
package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.functions.XslProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XalanTelnetExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A function.xml for XslProcessor with a cisco PE on the port, and the stylesheet body. */
    private File function(int port, String templateBody) throws Exception {
        // Text output keeps the result to command output and literal text, and the telnet prefix
        // is declared as an extension element so its elements call the extension.
        Files.write(new File(tmp.getRoot(), "style.xsl").toPath(), ("<xsl:stylesheet version=\"1.0\""
                + " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:telnet=\"com.lanlaria.solution.common.xsl.xalan.XalanTelnetExtension\""
                + " extension-element-prefixes=\"telnet\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">" + templateBody + "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        File function = new File(tmp.getRoot(), "function.xml");
        // XSL_FILE names style.xsl relatively; it sits in the same folder that Mains.run is given.
        Files.write(function.toPath(), ("<input><CALL><FUNCTION NAME=\"XslProcessor\">"
                + "<RESOURCE NAME=\"PE\"><TARGET VALUE=\"127.0.0.1\"/><SERVERPORT VALUE=\"" + port + "\"/>"
                + "<RESPONSETIMEOUT VALUE=\"5000\"/>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"CHASSIS_TYPE\">cisco</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"TELNETUSERNAME\">operator</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"TELNETPASSWORD\">secret</PARAM></RESOURCE>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"XSL_FILE\">style.xsl</PARAM>"
                + "</FUNCTION></CALL></input>").getBytes(StandardCharsets.UTF_8));
        return function;
    }

    static CodedReplyMaker ciscoLogin() {
        // The banner ends in the username prompt; the two requests then answer the user name with
        // the password prompt and the password with the router# prompt.
        CodedReplyMaker device = new CodedReplyMaker("\r\nUser Access Verification\r\n\r\nUsername: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "\r\nrouter#");
        return device;
    }

    @Test
    public void stylesheetConnectsCommandsConfiguresAndDisconnects() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = ciscoLogin();
        // The reply starts with the echoed command, as a device sends it, before the output line
        // and the next prompt.
        device.addRequest("show clock", "show clock\r\n10:00:00.000 UTC Mon Jan 1 2024\r\nrouter#");
        // The stylesheet never sends configure terminal or end itself, so the cli element is
        // expected to wrap its lines in them.
        device.addRequest("configure terminal", "configure terminal\r\nEnter configuration commands, one per line.\r\nrouter(config)#");
        device.addRequest("interface Loopback0", "interface Loopback0\r\nrouter(config-if)#");
        device.addRequest("description test", "description test\r\nrouter(config-if)#");
        device.addRequest("end", "end\r\nrouter#");
        TelnetSimulator simulator = Devices.simulator(device, port);
        File function = function(port, "<telnet:connect resource=\"PE\"/>"
                + "<telnet:setproperty resource=\"PE\" name=\"site\">lab-1</telnet:setproperty>"
                + "[<telnet:command resource=\"PE\">show clock</telnet:command>]"
                + "<telnet:cli resource=\"PE\">interface Loopback0\ndescription test\n</telnet:cli>"
                + "<telnet:disconnect resource=\"PE\"/>");

        // The run output is expected to include the script-property message at this debug level.
        Mains run = Mains.run(tmp.getRoot(), XslProcessor.class, function.getPath(), "dbLevel=5");

        simulator.stop();
        assertEquals(run.out, 0, run.exitCode);
        device.firstException();
        device.checkFinished();
        // The brackets in the stylesheet show that the command result is just the output line,
        // without the echoed command or the prompt.
        assertTrue(run.out, run.out.contains("[10:00:00.000 UTC Mon Jan 1 2024]"));
        assertTrue(run.out, run.out.contains("Setting script property \"site\" to \"lab-1\""));
    }

    @Test
    public void refusedCommandFailsTheTransform() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = ciscoLogin();
        // The reply carries the device's invalid-input marker, which is expected to make the
        // command fail and the program exit with 1.
        device.addRequest("show clok", "show clok\r\n         ^\r\n% Invalid input detected at '^' marker.\r\n\r\nrouter#");
        TelnetSimulator simulator = Devices.simulator(device, port);
        File function = function(port, "<telnet:command resource=\"PE\">show clok</telnet:command>");

        Mains run = Mains.run(tmp.getRoot(), XslProcessor.class, function.getPath(), "dbLevel=1");

        simulator.stop();
        device.firstException();
        assertEquals(run.out, 1, run.exitCode);
        assertTrue(run.out, run.out.contains("\"show clok\" refused"));
    }

    @Test
    public void cliOnTheSessionOfAnEarlierElementIsStillCalledFromXsl() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = ciscoLogin();
        device.addRequest("show clock", "show clock\r\n10:00:00.000 UTC Mon Jan 1 2024\r\nrouter#");
        TelnetSimulator simulator = Devices.simulator(device, port);
        // The first command succeeds on the session; the %begin block in the cli element then
        // fails because such blocks are refused when called from XSL.
        File function = function(port, "<telnet:command resource=\"PE\">show clock</telnet:command>"
                + "<telnet:cli resource=\"PE\">%begin\nshow version\n%end\n</telnet:cli>");

        Mains run = Mains.run(tmp.getRoot(), XslProcessor.class, function.getPath(), "dbLevel=1");

        simulator.stop();
        assertEquals(run.out, 1, run.exitCode);
        assertTrue(run.out, run.out.contains("%BEGIN/%FINALLY/%END not supported from XSL"));
    }
}
