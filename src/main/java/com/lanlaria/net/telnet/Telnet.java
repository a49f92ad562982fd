package com.lanlaria.net.telnet;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.utils.Debug;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.lanlaria.solution.common.DebugFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * A text session with a device at the resource's target and server port: telnet
 * (CONNECTION_METHOD PLAIN, the default), SSH or TLS (SSL). A reader thread gathers what the
 * device sends; readData waits until one of the given tokens has arrived.
 * <p>Resource parameters: CONNECTION_METHOD; Encoding (default ISO-8859-1); HandShaking (PLAIN
 * only: Y answers the device's telnet option negotiation, N is a bare socket); TELNETUSERNAME and
 * TELNETPASSWORD (the SSH login); SSH_DEBUG (Y: JSch's log to the debug output);
 * SSH_KNOWN_HOSTS_LISTENER (a KnownHostsListener told of each SSH host key accepted for the
 * first time). SSL trusts what the javax.net.ssl system properties say at connect time.
 */
public class Telnet {

    /**
     * SSH host keys accepted so far, shared by every session of this process: a new key is
     * accepted and recorded, a key that differs from the recorded one is refused.
     */
    private static HostKeyRepository knownHosts;

    private Resource resource;
    private Debug db;
    private boolean debugSendsEnabled = true;
    /**
     * Empty until the first read ends.
     */
    private String lastResponse = "";
    private String encoding;

    private Socket socket;
    private TelnetClient telnetClient;
    private Session session;
    private ChannelShell channel;
    /**
     * Null when not connected; sendData refuses then.
     */
    private OutputStream out;

    /** Text received and not yet returned by readData; also the lock for the fields below. */
    private final StringBuilder received = new StringBuilder();
    private boolean ended = false;
    private IOException readFailure;
    /**
     * The input of the current reader. A reader thread of an earlier connection sees a different
     * input and drops what it reads, so old output never mixes into this connection's text.
     */
    private Reader source;
    /**
     * Null until connected and after disconnect; readData refuses then.
     */
    private Thread reader;

    /**
     * Makes no connection: connect() does.
     */
    public Telnet(Resource resource, Debug parentDebug) {
        this.resource = resource;
        this.db = DebugFactory.getDebug(parentDebug, getClass());
    }

    public Resource getResource() {
        return resource;
    }

    public void setDebugSendsEnabled(boolean debugSendsEnabled) {
        this.debugSendsEnabled = debugSendsEnabled;
    }

    /**
     * @return the raw text of the last read, also when it ended in a timeout or a closed
     *  connection
     */
    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * The data of the first parameter of that name on the resource, or defaultValue.
     */
    public static Object getResourceParameter(Resource resource, String name, Object defaultValue) {
        List<Parameter> params = resource.getParameters();
        for (int i = 0; i < params.size(); i++) {
            if (name.equals(params.get(i).getName())) {
                return params.get(i).getData();
            }
        }
        return defaultValue;
    }

    /**
     * Opens the connection by the resource's CONNECTION_METHOD.
     */
    public synchronized void connect() throws TelnetException {
        // Any earlier connection is closed first, so connect also reconnects.
        disconnect();
        // Trimmed and matched ignoring case, so " ssh " selects SSH.
        String method = String.valueOf(getResourceParameter(resource, "CONNECTION_METHOD", "PLAIN")).trim();
        String host = resource.getResourceName();
        int port = resource.getServerPort();
        // Clamped to 0..Integer.MAX_VALUE, where 0 means no limit. -5 gives 0, 5000000000 gives
        // 2147483647.
        int connectTimeout = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, resource.getConnectTimeOut()));
        encoding = String.valueOf(getResourceParameter(resource, "Encoding", "ISO-8859-1"));
        db.out("Connecting to " + host + ":" + port + " by " + method, 3);
        InputStream in;
        try {
            if ("SSH".equalsIgnoreCase(method)) {
                in = connectSsh(host, port > 0 ? port : 22, connectTimeout);
            }
            else if ("SSL".equalsIgnoreCase(method)) {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null managers take the platform defaults, which read the javax.net.ssl system
                // properties now.
                context.init(null, null, null);
                SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket();
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                // The handshake also checks that the certificate names this host.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                // Set before connecting, so disconnect in the catch below closes a socket that
                // failed halfway.
                socket = sslSocket;
                // Port 0 or less means the default port 3220.
                sslSocket.connect(new InetSocketAddress(host, port > 0 ? port : 3220), connectTimeout);
                // Handshakes now, so certificate errors fail connect rather than the first read.
                sslSocket.startHandshake();
                in = sslSocket.getInputStream();
                out = sslSocket.getOutputStream();
            }
            else if ("PLAIN".equalsIgnoreCase(method)) {
                in = connectPlain(host, port > 0 ? port : 23, connectTimeout);
            }
            else {
                throw new TelnetException(1L, "Unknown CONNECTION_METHOD \"" + method + "\" - expecting PLAIN, SSH or SSL", null);
            }
        }
        catch (TelnetException ex) {
            disconnect();
            throw ex;
        }
        catch (Exception ex) {
            disconnect();
            throw new TelnetException(1L, "Unable to connect to " + host + ":" + port + " by " + method + " - " + ex, ex);
        }
        // Reached only after a connection succeeds.
        startReader(in, host);
    }

    private InputStream connectPlain(String host, int port, int connectTimeout) throws Exception {
        // Any value other than N, the default Y included, negotiates telnet options.
        if ("N".equalsIgnoreCase(String.valueOf(getResourceParameter(resource, "HandShaking", "Y")).trim())) {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            out = socket.getOutputStream();
            return socket.getInputStream();
        }
        // Options are only answered, never offered, so nothing is sent before the device speaks.
        telnetClient = new TelnetClient();
        // Reports terminal type VT100 when the device asks.
        telnetClient.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true, false));
        telnetClient.addOptionHandler(new EchoOptionHandler(false, false, false, true));
        telnetClient.addOptionHandler(new SuppressGAOptionHandler(false, false, true, true));
        // Our own reader thread reads the client's stream, so TelnetClient starts none.
        telnetClient.setReaderThread(false);
        telnetClient.setConnectTimeout(connectTimeout);
        telnetClient.connect(host, port);
        out = telnetClient.getOutputStream();
        return telnetClient.getInputStream();
    }

    private InputStream connectSsh(String host, int port, int connectTimeout) throws Exception {
        JSch jsch = new JSch();
        if ("Y".equalsIgnoreCase(String.valueOf(getResourceParameter(resource, "SSH_DEBUG", "N")).trim())) {
            jsch.setInstanceLogger(new Logger() {
                public boolean isEnabled(int level) {
                    return true;
                }

                public void log(int level, String message) {
                    db.out("SSH: " + message, 3);
                }
            });
        }
        // The parameter data must be a String. Anything else throws ClassCastException, which
        // connect wraps as a connect failure.
        String user = (String) getResourceParameter(resource, "TELNETUSERNAME", null);
        if (user == null) {
            throw new TelnetException(1L, "Parameter TELNETUSERNAME not found on resource " + resource.getName() + " - needed for SSH", null);
        }
        session = jsch.getSession(user, host, port);
        // No TELNETPASSWORD means the empty password.
        String password = (String) getResourceParameter(resource, "TELNETPASSWORD", "");
        session.setPassword(password);
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
        // "ask" sends an unknown host key through NewKeysOnly.promptYesNo and then HostKeys.add.
        session.setConfig("StrictHostKeyChecking", "ask");
        HostKeys hostKeys = new HostKeys((KnownHostsListener) getResourceParameter(resource, "SSH_KNOWN_HOSTS_LISTENER", null));
        session.setHostKeyRepository(hostKeys);
        session.setUserInfo(new NewKeysOnly(password));
        session.connect(connectTimeout);
        // A failing listener cannot stop JSch's handshake from inside add, so the failure is
        // checked here. The caller's catch then disconnects the session.
        if (hostKeys.failure != null) {
            throw new TelnetException(1L, "New SSH host key of " + host + " not recorded - " + hostKeys.failure, hostKeys.failure);
        }
        channel = (ChannelShell) session.openChannel("shell");
        // Taken before channel.connect, so output sent as soon as the shell opens is not lost.
        InputStream in = channel.getInputStream();
        out = channel.getOutputStream();
        channel.connect(connectTimeout);
        return in;
    }

    private static synchronized HostKeyRepository getKnownHosts() throws JSchException {
        if (knownHosts == null) {
            JSch jsch = new JSch();
            // Starts with no keys; the keys live only in memory, for the life of the process.
            jsch.setKnownHosts(new ByteArrayInputStream(new byte[0]));
            knownHosts = jsch.getHostKeyRepository();
        }
        return knownHosts;
    }

    private void startReader(InputStream in, String host) {
        final Reader input = new InputStreamReader(in, java.nio.charset.Charset.forName(encoding));
        // The new state is set under the lock before the thread starts. Setting source makes any
        // older reader drop its data.
        synchronized (received) {
            received.setLength(0);
            ended = false;
            readFailure = null;
            source = input;
        }
        reader = new Thread(new Runnable() {
            public void run() {
                char[] chars = new char[4096];
                try {
                    int read;
                    while ((read = input.read(chars)) >= 0) {
                        synchronized (received) {
                            // Only the current connection's reader may add text or end the read.
                            if (source == input) {
                                received.append(chars, 0, read);
                                received.notifyAll();
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    synchronized (received) {
                        if (source == input) {
                            readFailure = ex;
                        }
                    }
                }
                finally {
                    synchronized (received) {
                        if (source == input) {
                            ended = true;
                            received.notifyAll();
                        }
                    }
                }
            }
        }, getClass().getName() + " reader " + host);
        // Daemon, so a reader blocked on its stream does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Waits until the text received holds one of the tokens, then returns all of it (the text
     * received since the last read).
     * @param timeoutMs how long to wait; 0 or less waits without limit
     * @param tokens any of these ends the read; none: any text does
     * @throws TelnetException on a timeout, or when the connection ends first
     */
    public String readData(int timeoutMs, String[] tokens, boolean caseSensitive) throws IOException, TelnetException {
        if (reader == null) {
            throw new TelnetException(1L, "Not connected to " + resource.getResourceName(), null);
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                // Searches all the text gathered so far, so a token split across two chunks still
                // matches once both have arrived.
                if (received.length() > 0 && containsToken(received.toString(), tokens, caseSensitive)) {
                    String text = take();
                    db.out("Received: " + DebugFactory.truncate(text), 5);
                    return text;
                }
                // Tokens are tested first, so text that already holds one is returned even after
                // the connection ends.
                if (ended) {
                    // Kept in lastResponse so the caller can still see what arrived.
                    take();
                    throw new TelnetException(3L, "Connection to " + resource.getResourceName() + " closed before any of "
                            + tokenList(tokens) + " was received" + (readFailure != null ? " - " + readFailure : ""), readFailure);
                }
                long wait = 0;
                if (timeoutMs > 0) {
                    wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        take();
                        throw new TelnetException(2L, "Timed out after " + timeoutMs + "ms waiting for any of " + tokenList(tokens)
                                + " from " + resource.getResourceName(), null);
                    }
                }
                try {
                    // wait(0) waits without limit. The reader's notifyAll wakes it on new text or
                    // when the stream ends.
                    received.wait(wait);
                }
                catch (InterruptedException ex) {
                    // Text already received stays for the next read.
                    throw new InterruptedIOException("Read from " + resource.getResourceName() + " interrupted");
                }
            }
        }
    }

    private String take() {
        lastResponse = received.toString();
        received.setLength(0);
        return lastResponse;
    }

    private static List<String> tokenList(String[] tokens) {
        return tokens == null ? null : Arrays.asList(tokens);
    }

    private static boolean containsToken(String text, String[] tokens, boolean caseSensitive) {
        // With no tokens, any text at all ends the read, since readData asks for at least one
        // character.
        if (tokens == null || tokens.length == 0) {
            return true;
        }
        String searched = caseSensitive ? text : text.toLowerCase();
        for (int i = 0; i < tokens.length; i++) {
            if (searched.indexOf(caseSensitive ? tokens[i] : tokens[i].toLowerCase()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the text as given, in the resource's encoding.
     */
    public void sendData(String data) throws IOException, TelnetException {
        if (out == null) {
            throw new TelnetException(1L, "Not connected to " + resource.getResourceName(), null);
        }
        if (debugSendsEnabled) {
            db.out("Sending: " + DebugFactory.truncate(data), 5);
        }
        else {
            db.out("Sending " + data.length() + " characters", 5);
        }
        // An unknown encoding name throws UnsupportedEncodingException, an IOException.
        out.write(data.getBytes(encoding));
        out.flush();
    }

    /**
     * Closes the connection, if any; closing errors are only logged.
     */
    public synchronized void disconnect() {
        try {
            // The channel is closed before the session it runs on.
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
            if (telnetClient != null && telnetClient.isConnected()) {
                telnetClient.disconnect();
            }
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException ex) {
            db.out(ex, 3);
        }
        finally {
            channel = null;
            session = null;
            telnetClient = null;
            socket = null;
            out = null;
            // The reader thread is not stopped here; it ends when its stream closes. Text not yet
            // read stays in received until the next connect clears it.
            reader = null;
        }
    }

    /**
     * This session's view of the shared known hosts: a key added is told to the listener.
     */
    private class HostKeys implements HostKeyRepository {
        private KnownHostsListener listener;
        private SafeException failure;

        private HostKeys(KnownHostsListener listener) {
            this.listener = listener;
        }

        public int check(String host, byte[] key) {
            try {
                return getKnownHosts().check(host, key);
            }
            catch (JSchException ex) {
                // The interface methods cannot throw JSchException, so it goes out unchecked.
                throw new IllegalStateException(ex);
            }
        }

        /**
         * A key that the listener fails to record is not remembered either, so the next
         * connection offers it again.
         */
        public void add(HostKey hostkey, UserInfo ui) {
            db.out("New SSH host key accepted: " + hostkey.getHost() + " " + hostkey.getType(), 3);
            // The listener is told first, and the key is recorded only if it succeeds. On failure,
            // add returns without recording, and connectSsh reports the kept failure.
            if (listener != null) {
                // The key as base64, e.g. "host ssh-rsa AAAA...".
                String line = hostkey.getHost() + " " + hostkey.getType() + " " + hostkey.getKey();
                try {
                    listener.hostAdded(new KnownHostsEvent(Telnet.this, line.getBytes(StandardCharsets.UTF_8)));
                }
                catch (SafeException ex) {
                    failure = ex;
                    return;
                }
            }
            try {
                getKnownHosts().add(hostkey, ui);
            }
            catch (JSchException ex) {
                throw new IllegalStateException(ex);
            }
        }

        public void remove(String host, String type) {
            remove(host, type, null);
        }

        public void remove(String host, String type, byte[] key) {
            try {
                getKnownHosts().remove(host, type, key);
            }
            catch (JSchException ex) {
                throw new IllegalStateException(ex);
            }
        }

        public String getKnownHostsRepositoryID() {
            return "known hosts of this process";
        }

        public HostKey[] getHostKey() {
            return getHostKey(null, null);
        }

        public HostKey[] getHostKey(String host, String type) {
            try {
                return getKnownHosts().getHostKey(host, type);
            }
            catch (JSchException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Answers JSch's questions: a host key not seen before is accepted, a changed one is not; the
     * password answers each hidden keyboard-interactive prompt.
     */
    private static class NewKeysOnly implements UserInfo, UIKeyboardInteractive {
        private String password;

        NewKeysOnly(String password) {
            this.password = password;
        }

        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
            String[] answers = new String[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                // Echoed prompts get an empty answer; hidden ones get the password.
                answers[i] = echo[i] ? "" : password;
            }
            return answers;
        }

        public String getPassphrase() {
            return null;
        }

        public String getPassword() {
            // Password authentication uses the password set on the session.
            return null;
        }

        public boolean promptPassword(String message) {
            return false;
        }

        public boolean promptPassphrase(String message) {
            return false;
        }

        public boolean promptYesNo(String message) {
            // Only JSch's question about an unknown host key is answered yes. Any other question,
            // a changed key among them, gets no.
            return message.startsWith("The authenticity of host");
        }

        public void showMessage(String message) {
        }
    }
}
