/*
 * Runs a small test server that accepts plain or SSL connections and answers each client with
 * replies from a ReplyMaker. start binds the listening socket and starts a server thread running
 * run, which accepts connections and hands each one to its own SimulatorConnection thread. Each
 * connection sends the initial responses, then reads requests split on the configured line endings
 * and writes the replies until the stream ends or a close request arrives. stop sets the shared
 * shutdown flag under this object's lock, connects to its own port to unblock accept, waits for
 * run to notify, then rethrows any counted error. setSecure, setKeyStore and setTrustStore must
 * precede start, which reads them once.
 */
package com.lanlaria.solution.common.testing.telnet;

import axiom.safe.exceptions.SafeException;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TelnetSimulator implements Runnable {
  /**
   * stop writes this line on its wake-up connection, but run detects shutdown through the flag and
   * closes the listener without reading the line.
   */
  public static final String SHUTDOWN_SIMULATOR = "SHUTDOWN SIMULATOR";
  /**
   * ISO-8859-1 maps every byte to exactly one char, so the char-by-char line-ending matching in
   * getRequest works byte by byte.
   */
  private static final String ENCODING = "ISO-8859-1";

  private ReplyMaker replyMaker;
  private int port;
  private boolean echo = false;
  /**
   * A negative value means unlimited; start() passes -1.
   */
  private int maxConnections;
  private String[] lineEndings = { "\r", "\n" };
  /**
   * Length of the longest entry in lineEndings, kept in step by setLineEndings; matchingLineEnding
   * copies only this many trailing chars.
   */
  private int maxLineEnding = 1;
  private boolean keepLineEndings = false;
  private boolean secure = false;
  private KeyManager[] keyManagers;
  private TrustManager[] trustManagers;
  private Debug db;
  /**
   * shutdown and shutdownAcknowledged are read and written only while holding this object's
   * monitor, shared by the server thread and stop.
   */
  private boolean shutdown = false;
  private boolean shutdownAcknowledged = false;
  /**
   * Incremented by the server thread and by every connection thread; stop turns a non-zero count
   * into a SafeException carrying the first exception.
   */
  private int errors = 0;
  private Exception firstException;
  private ServerSocket serverSocket;

  public TelnetSimulator(ReplyMaker replyMaker, int port, Debug parentDebug) {
    this.replyMaker = replyMaker;
    this.port = port;
    this.db = DebugFactory.getDebug(parentDebug, getClass());
  }

  public boolean echo() {
    return echo;
  }

  public void setEcho(boolean echo) {
    this.echo = echo;
  }

  public String[] getLineEndings() {
    return lineEndings;
  }

  /**
   * Each char becomes a one-char ending, so "\r\n" yields {"\r", "\n"}; getRequest still folds a
   * "\r" immediately followed by "\n" into one terminator.
   */
  public void setLineEndings(String lineEndingChars) {
    String[] lineEndingStrings = new String[lineEndingChars.length()];
    for (int i=0; i<lineEndingChars.length(); i++) {
      lineEndingStrings[i] = new String(new char[] {lineEndingChars.charAt(i)});
    }
    setLineEndings(lineEndingStrings);
  }

  public void setLineEndings(String[] lineEndingStrings) {
    lineEndings = lineEndingStrings;
    // An empty array leaves maxLineEnding at 0, and getRequest then reads raw blocks instead of
    // lines.
    maxLineEnding = 0;
    for (String lineEnding: lineEndingStrings) {
      maxLineEnding = Math.max(maxLineEnding, lineEnding.length());
    }
  }

  public boolean getKeepLineEndings() {
    return keepLineEndings;
  }

  public void setKeepLineEndings(boolean keepLineEndings) {
    this.keepLineEndings = keepLineEndings;
  }

  public boolean secure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
    if (secure) {
      // Get the Sun JSSEProvider (built in since Java 1.4, registered under this name)
      Provider p = Security.getProvider("SunJSSE");
      Security.addProvider(p);
    }
  }

  /**
   * The store is loaded from the classpath through the class loader, not from the file system; the
   * same password unlocks both the store and its keys, and the stream is closed even when load
   * fails.
   */
  public void setKeyStore(String fileName, String password)
      throws FileNotFoundException, CertificateException,
             UnrecoverableKeyException, NoSuchAlgorithmException,
             KeyStoreException, IOException {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream is = getClass().getClassLoader()
        .getResourceAsStream(fileName);
    if (is == null) {
      throw new FileNotFoundException(fileName);
    }
    try {
      keyStore.load(is, password.toCharArray());
    } finally {
      try { is.close(); } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, password.toCharArray());
    this.keyManagers = keyManagerFactory.getKeyManagers();
  }

  /**
   * Supplying a trust store also makes start require client authentication on the SSL server
   * socket.
   */
  public void setTrustStore(String fileName, String password)
      throws FileNotFoundException, CertificateException,
             NoSuchAlgorithmException, KeyStoreException, IOException {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream is = getClass().getClassLoader()
        .getResourceAsStream(fileName);
    if (is == null) {
      throw new FileNotFoundException(fileName);
    }
    try {
      keyStore.load(is, password.toCharArray());
    } finally {
      try { is.close(); } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    TrustManagerFactory trustManagerFactory = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(keyStore);
    this.trustManagers = trustManagerFactory.getTrustManagers();
  }

  public void start() throws IOException, KeyManagementException,
      NoSuchAlgorithmException {
    start(-1);
  }

  /**
   * The count includes every accept, even ones that fail; with 2, the listener closes after the
   * second accept while already started connection threads keep running.
   */
  public void start(int maxConnections)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    this.maxConnections = maxConnections;

    if (secure) {
      // listen to ssl clients
      SSLServerSocketFactory socketFactory;
      // With neither store set, the default factory uses the JVM-wide SSL settings; otherwise a
      // null array passed to init makes SSLContext use its default for that part.
      if (keyManagers == null && trustManagers == null) {
        socketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
      } else {
        // Set up key manager factory to use our key store
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(keyManagers, trustManagers, null);
        socketFactory = context.getServerSocketFactory();
      }
      serverSocket = socketFactory.createServerSocket(port);
      ((SSLServerSocket) serverSocket).setNeedClientAuth(trustManagers != null);
      db.out("SSLServerSocket created - port=" + port, 3);
    } else {
      // plain socket, on this machine only: its clients connect to "localhost"
      serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      db.out("ServerSocket created - port=" + port, 3);
    }

    // The socket is bound before the thread starts, so clients may connect as soon as start
    // returns; early connections wait in the backlog.
    new Thread(this, getClass().getName() + " Server").start();
  }

  public void stop() throws SafeException, IOException {
    Socket socket = null;
    try {
      synchronized (this) {
        // A second call, or a call after run has exited on its own, skips straight to the error
        // check.
        if (!shutdown && serverSocket != null) {
          shutdown = true;

          // try sending shutdown request or ignore if already sent
          try {
            if (secure) {
              // The wake-up connection uses the default SSL socket factory, not the configured key
              // or trust managers.
              SSLSocketFactory sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
              socket = sf.createSocket("localhost", serverSocket.getLocalPort());
            } else {
              socket = new Socket("localhost", serverSocket.getLocalPort());
            }
          } catch (ConnectException ex) {
            if (!shutdownAcknowledged) {
              throw ex;
            }
          }

          // if connected successfully but shutdown not yet acknowledged
          if (!shutdownAcknowledged) {
            // send shutdown command
            assert (socket != null);
            PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(socket.getOutputStream(), ENCODING));
            // Opening the connection is what unblocks accept in run; run then sees the flag and
            // breaks.
            writer.println(TelnetSimulator.SHUTDOWN_SIMULATOR);

            // wait for shutdown acknowledgement
            try {
              // wait releases the monitor so run can enter its synchronized blocks and notify from
              // its finally; it returns after that notify or after 10 seconds, and only an
              // interruption raises SafeException 101.
              wait(10000L);
            } catch (InterruptedException ex) {
              throw new SafeException(101L,
                  "Timed out waiting for TelnetSimulator to close", ex);
            }
          }
        }
      }
    } finally {
      if (socket != null) {
        try { socket.close(); } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    // Counts errors from the server thread and from every connection thread that have happened by
    // now.
    if (errors > 0) {
      throw new SafeException(102L,
          errors + " errors received during TelnetSimulator session - " +
          firstException, firstException);
    }
  }

  public void run() {
    db.out("Started", 3);
    int i;
    try {
      // With a negative maxConnections the loop ends only through shutdown.
      for (i=0; maxConnections < 0 || i<maxConnections; i++) {
        try {
          Socket socket = serverSocket.accept();
          db.out("Connection received from " +
              socket.getInetAddress().getHostName(), 3);

          // check if we have been asked to shutdown
          synchronized (this) {
            // Checked after accept so the wake-up connection from stop is never served; stop
            // closes that socket itself.
            if (shutdown) {
              // yes - just acknowledge shutdown and return
              shutdownAcknowledged = true;
              break;
            }
          }

          new SimulatorConnection(socket, i).start();
        } catch (Exception ex) {
          System.err.println("Error in TelnetSimulator");
          ex.printStackTrace();
          // Post-increment compares the old value, so only the first error is stored in
          // firstException.
          if (errors++ == 0) {
            firstException = ex;
          }
        }
      }
    } finally {
      // shutdown the server
      synchronized (this) {
        if (serverSocket != null) {
          try { serverSocket.close(); } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        // set flag and tell other threads we have shut down
        shutdown = true;
        // Wakes stop, which waits on this monitor for up to 10 seconds.
        this.notify();
      }
    }
    db.out("Stopped", 3);
  }

  /**
   * Per-client state; request and response text both go through ISO-8859-1.
   */
  private class SimulatorConnection implements Runnable {
    private Socket socket;
    private int connectionNo;
    private BufferedReader reader;
    private Writer writer;
    private String lastRequest;
    private StringBuilder requestBuffer = new StringBuilder();
    /**
     * Kept across getRequest calls so a terminator pair split between two calls, such as "\r" then
     * "\n", is merged instead of producing an empty request.
     */
    private int lineEndIndex = -1;
    private boolean eof = false;

    private SimulatorConnection(final Socket socket, final int connectionNo)
        throws IOException {
      this.socket = socket;
      this.connectionNo = connectionNo;
      this.reader = new BufferedReader(new InputStreamReader(
          socket.getInputStream(), ENCODING));
      this.writer = new OutputStreamWriter(socket.getOutputStream(), ENCODING);
    }

    private void start() {
      new Thread(this, getClass().getName() +
          " Connection #" + connectionNo).start();
    }

    private void send(final String response) throws IOException {
      writer.write(response);
      writer.flush();
    }

    /**
     * Returns the index of the first ending, in array order, that the buffer ends with, or -1;
     * with {"\r\n", "\n"} and "ab\r\n" the last two chars match index 0 first.
     */
    private int matchingLineEnding() {
      char[] chars = new char[Math.min(maxLineEnding, requestBuffer.length())];
      requestBuffer.getChars(requestBuffer.length() - chars.length,
          requestBuffer.length(), chars, 0);
      for (int i=0; i<TelnetSimulator.this.getLineEndings().length; i++) {
        String lineEnding = TelnetSimulator.this.getLineEndings()[i];
        if (requestBuffer.length() >= lineEnding.length()) {
          boolean match = true;
          // The ending is right-aligned within chars; chars is never shorter than it because the
          // buffer length was checked above and maxLineEnding is the longest ending.
          int startOffset = chars.length - lineEnding.length();
          for (int l=0; l<lineEnding.length(); l++) {
            if (chars[startOffset+l] !=  lineEnding.charAt(l)) {
              match = false;
              break;
            }
          }
          if (match) {
            return i;
          }
        }
      }
      return -1;
    }

    /**
     * Returns the next request, or null once the stream has ended with nothing left; the result is
     * also stored in lastRequest, which run reads.
     */
    private String getRequest() throws IOException {
      if (eof) {
        // end of stream has been reached last time
        return null;
      }
      int read;
      requestBuffer.setLength(0);
      // receive request - either whole stream or delimited by line ending
      if (TelnetSimulator.this.getLineEndings() == null ||
          TelnetSimulator.this.getLineEndings().length == 0) {
        // Without endings, one read of up to 65536 chars is a request, whatever boundary the
        // stream happens to give.
        char[] chars = new char[65536];
        if ((read = reader.read(chars)) >= 0) {
          lastRequest = new String(chars, 0, read);
        } else {
          lastRequest = "";
        }
      } else {
        while ((read = reader.read()) >= 0) {
          char ch = (char)read;
          requestBuffer.append(ch);
          int index = matchingLineEnding();
          // A match with a lower or equal index, or with no match just before it, ends the
          // request; a higher index right after a match continues. With endings {"\r","\n"} and
          // input "a\r\nb\r": "a" ends at "\r", the next call swallows "\n", then returns "b".
          if (index >= 0) {
            // With keepLineEndings set, a swallowed follow-on ending such as "\n" stays at the
            // front of the next request.
            if (!TelnetSimulator.this.getKeepLineEndings()) {
              requestBuffer.setLength(requestBuffer.length() -
                  TelnetSimulator.this.getLineEndings()[index].length());
            }
            if (lineEndIndex < 0) {
              lineEndIndex = index;
              break;
            }
            if (index > lineEndIndex) {
              lineEndIndex = index;
              continue;
            }
            lineEndIndex = index;
            break;
          }
          // Any non-ending char breaks the pairing, so a later lower-index ending ends the request
          // normally.
          lineEndIndex = -1;
        }
        lastRequest = requestBuffer.toString();
      }
      // remember whether we hit end of stream
      if (read < 0) {
        // Remembered so text read before end of stream is returned first, and the following call
        // returns null; for example trailing "abc" gives "abc" then null.
        eof = true;
      }
      // return null for end of stream
      if (eof && lastRequest.length() == 0) {
        lastRequest = null;
      }
      if (TelnetSimulator.this.echo && lastRequest != null) {
        // The echo is sent before run writes any replies to this request.
        send(lastRequest + System.getProperty("line.separator"));
      }
      return lastRequest;
    }

    public void run() {
      try {
        Iterator<String> responses = replyMaker.initialResponse();
        while (responses.hasNext()) {
          String response = responses.next();
          db.out("Sending: " + response, 5);
          send(response);
          db.out("Sent", 6);
        }
        getRequest();
        db.out("Received: " + lastRequest, 5);
        // A close request gets no responses; the loop ends and the socket is closed.
        while (lastRequest != null && !replyMaker.isCloseRequest(lastRequest)) {
          responses = replyMaker.responsesTo(lastRequest);
          while (responses.hasNext()) {
            String response = responses.next();
            db.out("Sending: " + response, 5);
            send(response);
            db.out("Sent", 6);
          }
          if (replyMaker.isCloseRequest(lastRequest)) {
            break;
          }
          getRequest();
          db.out("Received: " + lastRequest, 5);
        }
      } catch (Exception ex) {
        System.err.println("Error in TelnetSimulator Connection #" +
            connectionNo);
        ex.printStackTrace();
        if (errors++ == 0) {
          firstException = ex;
        }
      } finally {
        // Closing the socket also ends its reader and writer streams.
        if (socket != null) {
          try { socket.close(); } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      db.out("Connection from " + socket.getInetAddress().getHostName() +
          " closed", 3);
    }
  }
}
