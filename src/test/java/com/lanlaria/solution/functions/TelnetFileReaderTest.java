package com.lanlaria.solution.functions;

import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;

import java.net.ServerSocket;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelnetFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scripted host: banner and login prompt, password, then the quoted more command (echoed back)
     * and exit.
     */
    private static CodedReplyMaker host() {
        CodedReplyMaker device = new CodedReplyMaker("SunOS 5.10\r\n\r\nlogin: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "Last login: Mon Jan  1 10:00:00\r\n$ ");
        // The reply has two lines, but the expected output has them run together with no break.
        device.addRequest("more '/etc/motd'", "more '/etc/motd'\r\nWelcome to box1\r\nAuthorized use only\r\n$ ");
        device.addRequest("exit", "", false);
        return device;
    }

    @Test
    public void mainReadsFileFromHostOnPort23() throws Exception {
        // Port 23 needs the right to bind it (root here); elsewhere this run can't be made
        try (ServerSocket probe = new ServerSocket(23)) {
        } catch (java.io.IOException ex) {
            // A refused bind skips the test instead of failing it. The probe socket is closed
            // before the simulator binds the port.
            Assume.assumeNoException(ex);
        }
        CodedReplyMaker device = host();
        TelnetSimulator simulator = Devices.simulator(device, 23);

        // No port argument is given, so the reader connects on 23.
        Mains run = Mains.run(tmp.getRoot(), TelnetFileReader.class, "127.0.0.1", "operator", "secret", "/etc/motd");

        simulator.stop();
        device.firstException();
        device.checkFinished();
        assertTrue(run.out, run.out.contains("\nWelcome to box1Authorized use only\n"));
    }
}
