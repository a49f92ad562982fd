package com.lanlaria.solution;

import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Simulated devices on 127.0.0.1 for the tests: the project's TelnetSimulator on a free port, and
 * an SSH server (Apache MINA SSHD) whose shell is a simulator's conversation.
 */
public class Devices {

    /**
     * Port 0 lets the system pick a free port. The socket closes on return, so the caller binds
     * the port again afterwards.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A started simulator answering by replyMaker on the port.
     */
    public static TelnetSimulator simulator(ReplyMaker replyMaker, int port) throws Exception {
        TelnetSimulator simulator = new TelnetSimulator(replyMaker, port, null);
        simulator.start();
        return simulator;
    }

    /**
     * A started SSH server on 127.0.0.1 taking user and password, whose shell talks to the
     * simulator on simulatorPort.
     */
    public static SshServer ssh(final int simulatorPort, final String user, final String password, File hostKeyFile) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 makes the server bind a free port on start. Read it from getPort() only after
        // start().
        sshd.setPort(0);
        // The host key is generated and written to this file when the file does not yet exist. A
        // fresh file per test gives each server a key no client has seen.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKeyFile.toPath()));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        // Each shell channel opens its own connection to the simulator.
        sshd.setShellFactory(channel -> new ForwardingShell(simulatorPort));
        sshd.start();
        return sshd;
    }

    /** A shell that passes its channel's data to and from a simulator. */
    private static class ForwardingShell implements Command {
        private int port;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private Socket socket;

        ForwardingShell(int port) {
            this.port = port;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            // SSHD sets the streams before start, so in and out are ready here.
            socket = new Socket("127.0.0.1", port);
            // Only the simulator-to-client direction ends the command. When the simulator closes
            // its side, exit(0) closes the channel. The client-to-simulator direction ending does
            // not.
            pump(socket.getInputStream(), out, true);
            pump(in, socket.getOutputStream(), false);
        }

        private void pump(InputStream from, OutputStream to, boolean exitAtEnd) {
            Thread thread = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = from.read(buf)) >= 0) {
                        to.write(buf, 0, read);
                        // Flush each chunk so that prompts reach the other side without waiting
                        // for a full buffer.
                        to.flush();
                    }
                } catch (IOException ex) {
                    // the other side closed
                } finally {
                    if (exitAtEnd) {
                        exit.onExit(0);
                    }
                }
            });
            // Daemon, so a pump blocked in read never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Closing the socket ends the simulator-side read, and that read then calls exit.
         */
        public void destroy(ChannelSession channel) throws Exception {
            socket.close();
        }
    }
}
