package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileActivation run through its main against a telnet simulator on a free local port, and
 * replayed from its capture zip.
 */
public class FileActivationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A function.xml for FileActivation: a cisco PE on the port taking CLI lines from CONFIG. */
    public static File function(File dir, int port, String chassisType, String config) throws Exception {
        File function = new File(dir, "function.xml");
        Files.write(function.toPath(), ("<input><CALL><FUNCTION NAME=\"FileActivation\">"
                + "<RESOURCE NAME=\"PE\"><TARGET VALUE=\"127.0.0.1\"/><SERVERPORT VALUE=\"" + port + "\"/>"
                + "<RESPONSETIMEOUT VALUE=\"5000\"/>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"ROLE\">PE</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"CONNECTIONTYPE\">cli</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"CHASSIS_TYPE\">" + chassisType + "</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"TELNETUSERNAME\">operator</PARAM>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"TELNETPASSWORD\">secret</PARAM></RESOURCE>"
                + "<PARAM TYPE=\"java.lang.String\" NAME=\"CONFIG\">" + config + "</PARAM>"
                + "</FUNCTION></CALL></input>").getBytes(StandardCharsets.UTF_8));
        return function;
    }

    /**
     * The router below expects only "interface Loopback0" and "description lab" inside config
     * mode, so the % lines must not reach the device. The capture lines bracket what comes back in
     * the output.
     */
    public static final String CONFIG = "%rem loopback for the lab\n%capture on\ninterface Loopback0\ndescription lab\n%capture off\n";

    /** The router's side of a login, the CONFIG lines in config mode, commit and exit. */
    public static CodedReplyMaker router() {
        // Each reply echoes the request and then shows the next prompt, as the router's CLI does.
        return router("description lab", "description lab\r\nrouter(config-if)#");
    }

    /** The router's side of a login, interface Loopback0 and then the requests and replies given, end and exit. */
    private static CodedReplyMaker router(String... requestsAndReplies) {
        // Requests are added in the order the session sends them: username, password, configure
        // terminal, the interface, the given lines, end and exit.
        CodedReplyMaker device = new CodedReplyMaker("\r\nUser Access Verification\r\n\r\nUsername: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "\r\nrouter#");
        device.addRequest("configure terminal", "configure terminal\r\nrouter(config)#");
        device.addRequest("interface Loopback0", "interface Loopback0\r\nrouter(config-if)#");
        for (int i = 0; i < requestsAndReplies.length; i += 2)
            device.addRequest(requestsAndReplies[i], requestsAndReplies[i + 1]);
        device.addRequest("end", "end\r\nrouter#");
        device.addRequest("exit", "", false);
        return device;
    }

    @Test
    public void configLinesReachDeviceAndCaptureComesBack() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = router();
        TelnetSimulator simulator = Devices.simulator(device, port);

        Mains run = Mains.run(tmp.getRoot(), FileActivation.class, function(tmp.getRoot(), port, "cisco", CONFIG).getPath(), "dbLevel=1");

        // The simulator stops before the assertions, so a failed assertion leaves no listener on
        // the port.
        simulator.stop();
        assertEquals(run.out, 0, run.exitCode);
        device.firstException();
        device.checkFinished();
        assertTrue(run.out, run.out.contains("interface Loopback0\r\nrouter(config-if)#description lab\r\nrouter(config-if)#"));
    }

    @Test
    public void percentReplyIsAnErrorUnlessItIsAWarning() throws Exception {
        int port = Devices.freePort();
        TelnetSimulator simulator = Devices.simulator(router("description 50% off", "description 50% off\r\nrouter(config-if)#",
                "shutdown", "shutdown\r\n% Warning: loopback shut down\r\nrouter(config-if)#",
                "ip address 10.1.1.1 255.0.0.255", "ip address 10.1.1.1 255.0.0.255\r\n% Bad mask 0xFF0000FF for address 10.1.1.1\r\nrouter(config-if)#"), port);

        Mains run = Mains.run(tmp.getRoot(), FileActivation.class, function(tmp.getRoot(), port, "cisco",
                "interface Loopback0\ndescription 50% off\nshutdown\nip address 10.1.1.1 255.0.0.255\n").getPath(), "dbLevel=1");

        simulator.stop();
        assertEquals(run.out, 1, run.exitCode);
        assertTrue(run.out, run.out.contains("Line 4 \"ip address 10.1.1.1 255.0.0.255\" refused: ip address 10.1.1.1 255.0.0.255\r\n% Bad mask"));
    }

    @Test
    public void captureZipReplaysWithoutDevice() throws Exception {
        int port = Devices.freePort();
        TelnetSimulator simulator = Devices.simulator(router(), port);
        File function = function(tmp.getRoot(), port, "cisco", CONFIG);
        // CAPTURE_TEST_CASE=YES writes the zip into the working directory and keeps each telnet
        // request as a numbered entry. The first entry is the username followed by "\n".
        Mains capture = Mains.run(tmp.getRoot(), FileActivation.class, function.getPath(), "dbLevel=1", "CAPTURE_TEST_CASE=YES");
        simulator.stop();
        assertEquals(capture.out, 0, capture.exitCode);
        File zip = new File(tmp.getRoot(), "FileActivation-0-test-capture.zip");
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("telnet-capture.txt"));
            // ISO-8859-1 maps each byte to one character, so the request bytes are compared
            // unchanged.
            assertEquals("operator\n", new String(zipFile.getInputStream(zipFile.getEntry("telnet-capture-1/001-request.txt")).readAllBytes(), StandardCharsets.ISO_8859_1));
        }

        // The replay runs after the simulator has stopped, so its device output can only come from
        // the zip.
        Mains replay = Mains.run(tmp.getRoot(), FileActivation.class, zip.getPath(), "dbLevel=1");

        assertEquals(replay.out, 0, replay.exitCode);
        assertTrue(replay.out, replay.out.contains("interface Loopback0\r\nrouter(config-if)#description lab\r\nrouter(config-if)#"));
    }

    @Test
    public void backupOfCiscoReachesTheDatabaseStep() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = router();
        TelnetSimulator simulator = Devices.simulator(device, port);

        // %backup on cisco gets past the device session and fails at the database step, since no
        // database is set up here.
        Mains run = Mains.run(tmp.getRoot(), FileActivation.class, function(tmp.getRoot(), port, "cisco", "%backup\n").getPath(), "dbLevel=1");

        simulator.stop();
        assertEquals(run.out, 1, run.exitCode);
        assertTrue(run.out, run.out.contains("Backup instruction failed at line 1"));
        assertTrue(run.out, run.out.contains("Unable to obtain database connection"));
    }

    @Test
    public void unsupportedChassisHasNoBackup() throws Exception {
        int port = Devices.freePort();
        // This device only answers the login, so the failure comes from the solaris chassis type,
        // not from any command.
        CodedReplyMaker device = new CodedReplyMaker("login: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "$ ");
        TelnetSimulator simulator = Devices.simulator(device, port);

        Mains run = Mains.run(tmp.getRoot(), FileActivation.class, function(tmp.getRoot(), port, "solaris", "%backup\n").getPath(), "dbLevel=1");

        simulator.stop();
        assertEquals(run.out, 1, run.exitCode);
        assertTrue(run.out, run.out.contains("Unsupported Chassis type :solaris: for backup"));
    }
}
