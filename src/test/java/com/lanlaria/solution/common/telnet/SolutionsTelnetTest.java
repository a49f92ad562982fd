package com.lanlaria.solution.common.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.net.telnet.KnownHostsListener;
import com.lanlaria.solution.Devices;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.functions.FileActivation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolutionsTelnetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by the other tests in this package. The chassis type selects the personality, and the
     * method is PLAIN, SSL or SSH. The simulated devices expect "operator" and "secret".
     */
    public static Resource resource(String chassisType, String method, int port) {
        Resource resource = new Resource("127.0.0.1", port);
        resource.setName("PE");
        resource.setResponseTimeOut(5000);
        resource.addParameter(new Parameter("CHASSIS_TYPE", "java.lang.String", chassisType));
        resource.addParameter(new Parameter("CONNECTIONTYPE", "java.lang.String", "cli"));
        resource.addParameter(new Parameter("CONNECTION_METHOD", "java.lang.String", method));
        resource.addParameter(new Parameter("TELNETUSERNAME", "java.lang.String", "operator"));
        resource.addParameter(new Parameter("TELNETPASSWORD", "java.lang.String", "secret"));
        return resource;
    }

    /** A calling function with the resources, given the parameters as if the host had called it. */
    public static FileActivation caller(final Parameter[] params, Resource... resources) {
        return new FileActivation(resources, null, -1) {
            {
                setParameters(params);
            }
        };
    }

    /** The solaris host's side of a login, "uname -n" and exit. */
    private static CodedReplyMaker solarisLogin() {
        // The greeting comes before "login: ". The personality answers it with the user and then
        // the password, and waits for "$".
        CodedReplyMaker device = new CodedReplyMaker("SunOS 5.10\r\n\r\nlogin: ");
        device.addRequest("operator", "Password: ");
        device.addRequest("secret", "Last login: Mon Jan  1 10:00:00\r\n$ ");
        return device;
    }

    private static void unameAndExit(CodedReplyMaker device) {
        // The reply comes as two strings: the echo, then the output with the prompt.
        device.addRequest("uname -n", new String[] { "uname -n\r\n", "box1\r\n$ " });
        // exit gets an empty reply.
        device.addRequest("exit", "", false);
    }

    /** Logs in by the personality file, runs "uname -n", leaves; returns the command's output. */
    private static String session(Resource resource) throws Exception {
        SolutionsTelnet telnet = new SolutionsTelnet(resource, null, new Parameter[0], (Debug) null);
        try {
            telnet.connectAndLogin();
            String response = telnet.runCommand("uname -n", "1");
            telnet.runScript("exit");
            // Strips the echoed command and the "$" prompt from the raw response, leaving "box1".
            return telnet.trimEchoAndPrompt(response, "uname -n", new String[] { "$" });
        } finally {
            telnet.disconnect();
        }
    }

    /**
     * The simulator is stopped before the device's record is checked.
     */
    private static void finish(TelnetSimulator simulator, CodedReplyMaker device) throws Exception {
        simulator.stop();
        device.firstException();
        device.checkFinished();
    }

    @Test
    public void plainLogsInRunsCommandAndLeaves() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = solarisLogin();
        unameAndExit(device);
        TelnetSimulator simulator = Devices.simulator(device, port);

        assertEquals("box1", session(resource("solaris", "PLAIN", port)));
        finish(simulator, device);
    }

    @Test
    public void sslLogsInRunsCommandAndLeaves() throws Exception {
        // The same PKCS#12 file is the simulator's key store and the client's trust store. The
        // default SSL context reads these properties once, on first use, so they must be set
        // before any SSL socket exists in this JVM.
        File keyStore = new File(getClass().getResource("/telnet-simulator.p12").toURI());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "simulator");
        int port = Devices.freePort();
        CodedReplyMaker device = solarisLogin();
        unameAndExit(device);
        TelnetSimulator simulator = new TelnetSimulator(device, port, null);
        simulator.setSecure(true);
        simulator.setKeyStore("telnet-simulator.p12", "simulator");
        simulator.start();

        assertEquals("box1", session(resource("solaris", "SSL", port)));
        finish(simulator, device);
    }

    @Test
    public void sshLogsInRunsCommandAndTellsNewHostKey() throws Exception {
        int port = Devices.freePort();
        // Over SSH there is no login dialog: the SSH layer authenticates, and the shell starts at
        // the prompt.
        CodedReplyMaker device = new CodedReplyMaker("box1 console\r\n$ ");
        unameAndExit(device);
        TelnetSimulator simulator = Devices.simulator(device, port);
        SshServer sshd = Devices.ssh(port, "operator", "secret", new File(tmp.getRoot(), "host.key"));
        List<String> keys = new ArrayList<String>();
        Resource resource = resource("solaris", "SSH", sshd.getPort());
        // The listener receives each new host key as a known_hosts line and collects it for
        // checking.
        resource.addParameter(new Parameter("SSH_KNOWN_HOSTS_LISTENER", KnownHostsListener.class.getName(),
                (KnownHostsListener) event -> keys.add(new String(event.getBytes(), StandardCharsets.UTF_8))));
        try {
            assertEquals("box1", session(resource));
            // The key the server actually offers, in OpenSSH public key form.
            String serverKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
            assertEquals(1, keys.size());
            // The port is not 22, so the known_hosts entry uses the "[host]:port" form.
            assertEquals("[127.0.0.1]:" + sshd.getPort() + " " + serverKey, keys.get(0));
        } finally {
            sshd.stop();
        }
        finish(simulator, device);
    }

    @Test
    public void sshLogsInByKeyboardInteractive() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = new CodedReplyMaker("box1 console\r\n$ ");
        unameAndExit(device);
        TelnetSimulator simulator = Devices.simulator(device, port);
        SshServer sshd = Devices.ssh(port, "operator", "secret", new File(tmp.getRoot(), "host.key"));
        // Only keyboard-interactive is offered, so the client has to answer the server's own
        // prompt with the password.
        sshd.setUserAuthFactories(Collections.singletonList(UserAuthKeyboardInteractiveFactory.INSTANCE));
        CoreModuleProperties.KB_SERVER_INTERACTIVE_PROMPT.set(sshd, "Passcode: ");
        try {
            assertEquals("box1", session(resource("solaris", "SSH", sshd.getPort())));
        } finally {
            sshd.stop();
        }
        finish(simulator, device);
    }

    @Test
    public void sshWrongPasswordIsRefused() throws Exception {
        // The server accepts only "other" while the resource sends "secret". Authentication fails
        // before any shell reaches the simulator port.
        SshServer sshd = Devices.ssh(Devices.freePort(), "operator", "other", new File(tmp.getRoot(), "host.key"));
        try {
            session(resource("solaris", "SSH", sshd.getPort()));
            fail("logged in with a wrong password");
        } catch (SolutionsTelnetException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Error during connect"));
            // Only loose fragments of the message are checked.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Auth"));
        } finally {
            sshd.stop();
        }
    }

    @Test
    public void skeyChallengeIsAnsweredWithOneTimePassword() throws Exception {
        File scripts = tmp.newFile("skey-scripts.xml");
        Files.write(scripts.toPath(), ("<scripts>"
                + "<test name=\"prompt\"><trim><ends-with><response-identifier/></ends-with></trim></test>"
                + "<test name=\"challenge\"><contains regex=\"true\" keep-matches=\"1\" set-property=\"challenge\">[0-9]+ [a-z0-9]+</contains></test>"
                + "<device chassis-type=\"skey-host\" connection-type=\"cli\"><script name=\"login\">"
                + "<action name=\"username\"><identifiers><string>login:</string></identifiers>"
                + "<send valid=\"password\"><parameter name=\"TELNETUSERNAME\"/></send></action>"
                + "<action name=\"password\" test=\"challenge prompt\"><identifiers><string>password:</string></identifiers>"
                + "<send hide-request=\"true\" valid=\"prompt\"><skey><challenge><challenge/></challenge>"
                + "<password><parameter name=\"TELNETPASSWORD\"/></password></skey></send></action>"
                + "<action name=\"prompt\"><identifiers><string>$</string></identifiers></action>"
                + "</script></device></scripts>").getBytes(StandardCharsets.UTF_8));
        int port = Devices.freePort();
        // RFC 2289's MD4 example: seed "TeSt", pass phrase "This is a test.", sequence 99
        CodedReplyMaker device = new CodedReplyMaker("login: ");
        device.addRequest("operator", "s/key 99 TeSt\r\nPassword: ");
        // The device accepts only the one-time password. The pass phrase itself is never sent.
        device.addRequest("NOTE OUT IBIS SINK NAVE MODE", "$ ");
        TelnetSimulator simulator = Devices.simulator(device, port);
        Resource resource = resource("skey-host", "PLAIN", port);
        // The pass phrase takes the place of "secret" and serves only to compute the response.
        com.lanlaria.solution.common.safe.CallUtils.setResourceParameter(resource, "TELNETPASSWORD", "java.lang.String", "This is a test.");
        SolutionsTelnet telnet = new SolutionsTelnet(resource, null,
                new Parameter[] { new Parameter("FILE_ACTIVATION_SCRIPTS_FILE", "java.lang.String", scripts.getPath()) }, (Debug) null);
        try {
            assertTrue(telnet.connectAndLogin().endsWith("$ "));
        } finally {
            telnet.disconnect();
        }
        finish(simulator, device);
    }

    /**
     * The timeout ends the test should the check wait for input. Port 0 is never connected; only
     * checkResponseForError runs.
     */
    @Test(timeout = 10000)
    public void juniperReplyStartingWithCaretIsAnError() throws Exception {
        File scripts = tmp.newFile("juniper-scripts.xml");
        // An empty personality: only the chassis type matters for this check.
        Files.write(scripts.toPath(), "<scripts><device chassis-type=\"juniper m\" connection-type=\"cli\"/></scripts>".getBytes(StandardCharsets.UTF_8));
        SolutionsTelnet telnet = new SolutionsTelnet(resource("juniper m", "PLAIN", 0), null,
                new Parameter[] { new Parameter("FILE_ACTIVATION_SCRIPTS_FILE", "java.lang.String", scripts.getPath()) }, (Debug) null);
        try {
            // A reply starting with "^" counts as an error, and the text after the caret goes into
            // the message.
            telnet.checkResponseForError("^\r\nunknown command.\r\n", new String[] { ">" });
            fail("the reply after the caret was let through");
        } catch (SolutionsTelnetException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("unknown command."));
        }
    }

    @Test
    public void wrongPasswordFailsByPersonalityFile() throws Exception {
        int port = Devices.freePort();
        CodedReplyMaker device = new CodedReplyMaker("login: ");
        device.addRequest("operator", "Password: ");
        // After a refused password the device returns to "login:". The personality reports this as
        // a refused login and quotes the device's line.
        device.addRequest("secret", "Login incorrect\r\nlogin: ");
        TelnetSimulator simulator = Devices.simulator(device, port);
        try {
            session(resource("solaris", "PLAIN", port));
            fail("logged in with a refused password");
        } catch (SolutionsTelnetException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Login refused: Login incorrect"));
        }
        finish(simulator, device);
    }
}
