package com.lanlaria.solution.common.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CliProcessorTest {

    /**
     * The device echoes each command before its prompt, as a router does. The "configure terminal"
     * reply brings it to the "(config)#" prompt.
     */
    private static CodedReplyMaker routerInConfigMode() {
        CodedReplyMaker device = new CodedReplyMaker("Username: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "\r\nrouter#");
        device.addRequest("configure terminal", "configure terminal\r\nrouter(config)#");
        return device;
    }

    /** Sends the CLI script as FileActivation does; returns the %capture output. */
    private static String send(int port, String script, List<TestResult> results) throws Exception {
        Resource resource = SolutionsTelnetTest.resource("cisco", "PLAIN", port);
        // The caller wraps the resource, so the processor finds it through the calling function.
        CliProcessor cli = new CliProcessor((Debug) null, SolutionsTelnetTest.caller(new Parameter[0], resource), resource, 0);
        StringWriter capture = new StringWriter();
        try {
            cli.initTelnet(new Parameter[0], new CliProcessorEnvironment(results, capture));
            // In CONFIG mode the script runs inside configure terminal, and "end" leaves it; both
            // tests code an "end" request.
            cli.sendCommands(script, new Parameter[0], CliProcessor.CONFIG);
            cli.exitTelnet();
        } finally {
            // Closes the connection even when sendCommands or exitTelnet throws.
            cli.closeTelnet();
        }
        return capture.toString();
    }

    @Test
    public void directivesSteerTheLinesSentInConfigMode() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = routerInConfigMode();
        device.addRequest("show version | include uptime", "show version | include uptime\r\nrouter uptime is 5 days\r\nrouter(config)#");
        device.addRequest("interface Loopback0", "interface Loopback0\r\nrouter(config-if)#");
        device.addRequest("end", "end\r\nrouter#");
        device.addRequest("exit", "", false);
        TelnetSimulator simulator = Devices.simulator(device, port);
        List<TestResult> results = new ArrayList<TestResult>();

        // The device knows no %rem line, so that line must not be sent. %test records exactly one
        // result. Only the reply to the line between %capture on and off is captured.
        String capture = send(port, "%rem only when the router is up\n%test prompt show version | include uptime\n"
                + "%begin loopback\n%capture on\ninterface Loopback0\n%capture off\n%end loopback\n", results);

        // The simulator is stopped before the device is checked, so no request arrives after the
        // check.
        simulator.stop();
        device.firstException();
        device.checkFinished();
        assertEquals("interface Loopback0\r\nrouter(config-if)#", capture);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isPassed());
    }

    @Test
    public void refusedLineAbortsConfigMode() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = routerInConfigMode();
        // The device also expects "end": config mode is left even though the line was refused.
        device.addRequest("interface Lopback0", "interface Lopback0\r\n          ^\r\n% Invalid input detected at '^' marker.\r\n\r\nrouter(config)#");
        device.addRequest("end", "end\r\nrouter#");
        TelnetSimulator simulator = Devices.simulator(device, port);
        try {
            // Null results: this script has no %test line.
            send(port, "interface Lopback0\n", null);
            fail("a refused line passed");
        } catch (SolutionsTelnetException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Line 1 \"interface Lopback0\" refused"));
        }
        simulator.stop();
        device.firstException();
        device.checkFinished();
    }
}
