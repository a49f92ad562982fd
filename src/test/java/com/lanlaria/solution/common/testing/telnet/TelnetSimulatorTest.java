package com.lanlaria.solution.common.testing.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.utils.Debug;

import com.lanlaria.solution.Devices;
import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.functions.FileActivation;
import com.lanlaria.solution.functions.FileActivationTest;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelnetSimulatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A capture zip of FileActivation sending FileActivationTest.CONFIG to a router. */
    private File capture() throws Exception {
        int port = Devices.freePort();
        TelnetSimulator simulator = Devices.simulator(FileActivationTest.router(), port);
        File function = FileActivationTest.function(tmp.getRoot(), port, "cisco", FileActivationTest.CONFIG);
        // CAPTURE_TEST_CASE=YES makes the run write FileActivation-0-test-capture.zip in the
        // working folder.
        Mains run = Mains.run(tmp.getRoot(), FileActivation.class, function.getPath(), "dbLevel=1", "CAPTURE_TEST_CASE=YES");
        // Stopped before the exit code is checked, so a failed run still frees the port.
        simulator.stop();
        assertEquals(run.out, 0, run.exitCode);
        return new File(tmp.getRoot(), "FileActivation-0-test-capture.zip");
    }

    /** Runs FileActivation with the same CLI lines against a simulator answering by replyMaker. */
    private void replayTo(TelnetSimulator simulator, int port, AssertiveReplyMaker replyMaker) throws Exception {
        // The caller builds this simulator, so it is started here.
        simulator.start();
        // A fresh folder keeps the replay's output apart from the capture's.
        File dir = tmp.newFolder();
        File function = FileActivationTest.function(dir, port, "cisco", FileActivationTest.CONFIG);
        Mains run = Mains.run(dir, FileActivation.class, function.getPath(), "dbLevel=1");
        // Waits up to 100 × 20 ms = 2 s for the client's close to reach the reply maker, since the
        // run can return first.
        for (int i = 0; i < 100 && !replyMaker.isCloseRequest(null); i++) {
            Thread.sleep(20);
        }
        simulator.stop();
        assertEquals(run.out, 0, run.exitCode);
        // The echoed line and the config-if prompt in the output show the recorded replies reached
        // the client.
        assertTrue(run.out, run.out.contains("interface Loopback0\r\nrouter(config-if)#description lab\r\nrouter(config-if)#"));
        // Rethrows a mismatch the reply maker kept on the simulator's thread.
        replyMaker.firstException();
        replyMaker.checkFinished();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void codedReplyMakerFromGeneratedCaptureTextAnswersAsRecorded() throws Exception {
        String code;
        try (ZipFile zip = new ZipFile(capture())) {
            // The capture text is Java statements building a CodedReplyMaker named replyMaker, and
            // the class below wraps them in get().
            code = new String(zip.getInputStream(zip.getEntry("telnet-capture.txt")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // A capture holds only the length of a hidden request: the password goes back by hand.
        assertTrue(code, code.contains("replyMaker.addRequest(\"[7 bytes]\""));
        // Seven bytes are the password and its line end, but the coded request takes the password
        // alone.
        code = code.replace("[7 bytes]", "secret");
        File source = new File(tmp.newFolder("gen"), "Recorded.java");
        Files.write(source.toPath(), ("package gen;\nimport com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;\n"
                + "public class Recorded implements java.util.function.Supplier<CodedReplyMaker> {\n"
                + "public CodedReplyMaker get() {\n" + code + "return replyMaker;\n}\n}\n").getBytes(StandardCharsets.UTF_8));
        // Compiled against the test's own class path, and 0 means the compiler succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", tmp.getRoot().getPath(), source.getPath()));
        CodedReplyMaker replyMaker;
        // The test's loader is the parent, so CodedReplyMaker here and in the generated class is
        // one class and the cast holds.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, getClass().getClassLoader())) {
            replyMaker = ((Supplier<CodedReplyMaker>) loader.loadClass("gen.Recorded").getDeclaredConstructor().newInstance()).get();
        }
        int port = Devices.freePort();

        replayTo(new TelnetSimulator(replyMaker, port, null), port, replyMaker);
    }

    @Test
    public void directoryScannerOnUnzippedCaptureAnswersAsRecorded() throws Exception {
        File unzipped = tmp.newFolder("unzipped");
        try (ZipFile zip = new ZipFile(capture())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Entry names hold folder parts, so parent folders are made before writing.
                File file = new File(unzipped, entry.getName());
                if (!entry.isDirectory()) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), zip.getInputStream(entry).readAllBytes());
                }
            }
        }
        File password = new File(unzipped, "telnet-capture-1/002-request.txt");
        assertEquals("[7 bytes]", new String(Files.readAllBytes(password.toPath()), StandardCharsets.ISO_8859_1));
        // Written as the recorded seven bytes: "secret" and the line end.
        Files.write(password.toPath(), "secret\n".getBytes(StandardCharsets.ISO_8859_1));
        // Read in ISO-8859-1, the charset the password was written in.
        DirectoryScannerReplyMaker replyMaker = new DirectoryScannerReplyMaker(null, new File(unzipped, "telnet-capture-1").getPath(), "ISO-8859-1");
        int port = Devices.freePort();
        TelnetSimulator simulator = new TelnetSimulator(replyMaker, port, null);
        // The recorded requests keep their line end, as the client sent it.
        simulator.setLineEndings("\n");
        simulator.setKeepLineEndings(true);

        replayTo(simulator, port, replyMaker);
    }

    @Test
    public void unexpectedRequestIsReportedByTheReplyMaker() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker replyMaker = new CodedReplyMaker("login: ");
        replyMaker.addRequest("operator", "Password: ");
        replyMaker.addRequest("secret", "$ ");
        replyMaker.addRequest("show clock", "10:00\r\n$ ");
        TelnetSimulator simulator = Devices.simulator(replyMaker, port);
        SolutionsTelnet telnet = new SolutionsTelnet(com.lanlaria.solution.common.telnet.SolutionsTelnetTest.resource("solaris", "PLAIN", port),
                null, new Parameter[0], (Debug) null);
        try {
            telnet.connectAndLogin();
            // One letter off the recorded "show clock", so the reply maker refuses it.
            telnet.runCommand("show clok", "1");
            fail("the simulator answered a request it did not expect");
        } catch (Exception ex) {
            // the simulator closed the connection
        } finally {
            // Runs whatever failed, so the port is freed.
            telnet.disconnect();
            simulator.stop();
        }
        try {
            // The mismatch was caught on the simulator's thread and is rethrown only here.
            replyMaker.firstException();
            fail("no assertion failure kept");
        } catch (AssertionFailedError ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unexpected request expected:<show clock> but was:<show clok>"));
        }
    }
}
