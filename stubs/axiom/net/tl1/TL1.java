/*
 * Small replacement of the outside TL1 library: a TL1 session over TCP with the network element
 * (or gateway) at the resource's target and server port. A command goes out as its text ending
 * with ';'; its response is the output message with the same correlation tag, read up to the ';'
 * terminator (parts ending with '>' are joined). Acknowledgements ("IP 12 <"), autonomous messages
 * and responses to other commands are skipped. COMPLD (or PRTL, DELAY...) returns the response,
 * DENY throws TL1ErrorResponseException with its error code. The wait is the command's response
 * timeout, else the resource's, else 60 seconds. Called members only.
 */
package axiom.net.tl1;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.SafeDebug;
import axiom.utils.Debug;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class TL1 {

    private static final int DEFAULT_RESPONSE_TIMEOUT = 60000;
    private static final String ENCODING = "ISO-8859-1";
    private static final AtomicInteger correlationTags = new AtomicInteger();

    private Resource resource;
    private Debug db;
    private TL1Parser parser = new TL1Parser();
    private Socket socket;
    private Reader reader;
    private Writer writer;

    public TL1(Resource resource, int debugLevel) {
        this.resource = resource;
        this.db = new Debug(TL1.class, SafeDebug.getWriter());
        db.setDebugLevel(debugLevel);
    }

    public TL1Parser getParser() {
        return parser;
    }

    public synchronized void connect() throws SafeException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(resource.getResourceName(), resource.getServerPort()),
                (int) Math.max(0L, resource.getConnectTimeOut()));
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
            writer = new OutputStreamWriter(socket.getOutputStream(), ENCODING);
        }
        catch (IOException | IllegalArgumentException ex) {
            disconnect();
            throw new TL1Exception(1L, "Cannot connect to " + address() + " - " + ex, ex);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ex) {
                db.out(ex, 3);
            }
            socket = null;
        }
    }

    public synchronized TL1Response send(TL1CommandSpec command)
        throws TL1ErrorResponseException, SafeException {
        if (socket == null)
            throw new TL1Exception(1L, "Not connected to " + address(), null);
        if (command.getCorrelationTag() == null || command.getCorrelationTag().length() == 0)
            command.setCorrelationTag(String.valueOf(correlationTags.incrementAndGet() % 1000000));
        String text = parser.formatCommand(command);
        int timeout = command.getResponseTimeout() > 0 ? command.getResponseTimeout()
            : resource.getResponseTimeOut() > 0 ? (int) resource.getResponseTimeOut() : DEFAULT_RESPONSE_TIMEOUT;
        StringBuilder received = new StringBuilder();
        TL1Response response = null;
        try {
            db.out("Sending: " + text, 5);
            writer.write(text);
            writer.flush();
            long deadline = System.currentTimeMillis() + timeout;
            for (char terminator = 0; terminator != ';';) {
                String message = readMessage(deadline, received);
                db.out("Received: " + message, 5);
                terminator = message.charAt(message.length() - 1);
                TL1Response part = terminator == '<' ? null : parser.parseResponse(message);
                if (part == null || !command.getCorrelationTag().equals(part.getCorrelationTag()))
                    terminator = 0;
                else if (response == null)
                    response = part;
                else
                    response.append(part);
            }
        }
        catch (SocketTimeoutException ex) {
            throw new TL1Exception(3L, "No response to " + text + " from " + address() + " within "
                + timeout + "ms", ex);
        }
        catch (IOException ex) {
            throw new TL1Exception(2L, "Connection to " + address() + " failed - " + ex, ex);
        }
        finally {
            command.setResponseText(received.toString());
        }
        if ("DENY".equals(response.getCompletionCode())) {
            throw new TL1ErrorResponseException("DENY " + response.getErrorCode() + " - " + text + "\n"
                + response.getResponseData().trim(), response.getErrorCode());
        }
        return response;
    }

    /**
     * Reads one output message up to its terminator (';', '<' or '>' outside quotes and
     * comments), adding what it reads to received.
     */
    private String readMessage(long deadline, StringBuilder received) throws IOException {
        StringBuilder message = new StringBuilder();
        boolean quoted = false;
        boolean comment = false;
        char previous = 0;
        for (;;) {
            int remaining = (int) (deadline - System.currentTimeMillis());
            if (remaining <= 0)
                throw new SocketTimeoutException("Read timed out");
            socket.setSoTimeout(remaining);
            int read = reader.read();
            if (read < 0)
                throw new EOFException("Connection closed by the element");
            char ch = (char) read;
            received.append(ch);
            message.append(ch);
            if (comment)
                comment = !(previous == '*' && ch == '/');
            else if (ch == '"' && previous != '\\')
                quoted = !quoted;
            else if (!quoted && previous == '/' && ch == '*')
                comment = true;
            else if (!quoted && (ch == ';' || ch == '<' || ch == '>'))
                return message.toString();
            previous = ch;
        }
    }

    private String address() {
        return resource.getResourceName() + ":" + resource.getServerPort();
    }
}
