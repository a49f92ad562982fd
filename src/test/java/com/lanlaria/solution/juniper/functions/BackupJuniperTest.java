package com.lanlaria.solution.juniper.functions;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetTest;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.functions.FileActivation;

import org.junit.Test;

public class BackupJuniperTest {

    @Test
    public void backupReadsTheConfigurationThenNeedsTheDatabase() throws Exception {
        int port = Devices.freePort();
        // Scripted Junos login: the user and password, an empty line that brings the CLI prompt,
        // then the configuration with no paging.
        CodedReplyMaker device = new CodedReplyMaker("login: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "\r\nr1$ ");
        device.addRequest("", "\r\nops@r1> ");
        device.addRequest("show configuration | no-more", "show configuration | no-more\r\n## Last commit: 2024-01-01 by ops\r\nversion 12.3R1;\r\n\r\nops@r1> ");
        TelnetSimulator simulator = Devices.simulator(device, port);
        // logged in as the default personality file's "solaris" host
        Resource resource = SolutionsTelnetTest.resource("solaris", "PLAIN", port);
        FileActivation caller = SolutionsTelnetTest.caller(new Parameter[0], resource);
        // The cast picks the constructor that takes a Debug.
        SolutionsTelnet telnet = new SolutionsTelnet(resource, caller, new Parameter[0], (Debug) null);
        try {
            telnet.connectAndLogin();
            // No database resource is handed to the call, so storing the configuration has to fail
            // after it is read.
            new BackupJuniper(caller).backupFrom(telnet, resource, new Parameter[0], null);
            fail("stored a backup without a database");
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Unable to obtain database connection"));
        } finally {
            telnet.disconnect();
            simulator.stop();
        }
        // These checks run after the simulator stops, so they see the whole exchange.
        device.firstException();
        device.checkFinished();
    }
}
