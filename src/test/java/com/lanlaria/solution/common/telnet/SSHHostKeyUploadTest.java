package com.lanlaria.solution.common.telnet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.lanlaria.solution.Devices;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSHHostKeyUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstConnectionStoresTheNewKeyInTheDatabase() throws Exception {
        // No simulator listens on that port. The host key step fails before any shell is opened.
        SshServer sshd = Devices.ssh(Devices.freePort(), "operator", "secret", new File(tmp.getRoot(), "host.key"));
        Resource resource = SolutionsTelnetTest.resource("solaris", "SSH", sshd.getPort());
        resource.addParameter(new Parameter("DEVICE_OBJECT_ID", "Integer", Integer.valueOf(42)));
        // No Oracle runs here: the store fails at its JDBC connection.
        Parameter[] params = { new Parameter("JDBC_URL", "java.lang.String", "jdbc:oracle:thin:@127.0.0.1:1/none") };
        SolutionsTelnet telnet = new SolutionsTelnet(resource, SolutionsTelnetTest.caller(params, resource), params, (Debug) null);
        try {
            telnet.connectOnly();
            fail("connected without storing the new host key");
        } catch (SolutionsTelnetException ex) {
            // The message carries both the connection's failure and the store's own error.
            assertTrue(ex.getMessage(), ex.getMessage().contains("New SSH host key of 127.0.0.1 not recorded"));
            assertTrue(ex.getMessage(), ex.getMessage().contains("Unable to create SSH HOST KEY clob"));
        } finally {
            // Disconnects even after a failed connect. The server is stopped last.
            telnet.disconnect();
            sshd.stop();
        }
    }
}
