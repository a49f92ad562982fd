package com.lanlaria.solution.common.xsl;

import static com.lanlaria.solution.common.xsl.Stylesheets.param;
import static com.lanlaria.solution.common.xsl.Stylesheets.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;
import com.lanlaria.solution.functions.XslProcessor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of XslProcessor against the HTTP and FTP servers is captured, then replayed from the zip
 * with the servers gone.
 */
public class ProtocolReplayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replaysHttpSoapAndFtpFromTheCaptureWithNoServer() throws Exception {
        File dir = tmp.newFolder("run");
        // Port 0 takes any free port. The real port is read back from getAddress for the resource
        // targets.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", XalanProtocolExtensionTest::echo);
        http.createContext("/soap", XalanProtocolExtensionTest::soap);
        http.start();
        FtpServer ftp = XalanFtpExtensionTest.startFtpServer(tmp.newFolder("home"));
        Files.write(new File(dir, "function.xml").toPath(), ("<input><CALL><FUNCTION NAME=\"replay\">"
            + resource("WEB", "http://127.0.0.1:" + http.getAddress().getPort() + "/echo")
            + resource("SOAP", "http://127.0.0.1:" + http.getAddress().getPort() + "/soap")
            + resource("FTP", "127.0.0.1", "SERVER_PORT", String.valueOf(XalanFtpExtensionTest.port(ftp)),
                "FTPUSERNAME", "fred", "FTPPASSWORD", "secret")
            + param("XSL_FILE", "input.xsl") + "</FUNCTION></CALL></input>").getBytes(StandardCharsets.UTF_8));
        // Every result goes into one file named by the OUT parameter, separated by |, so the
        // captured and replayed outputs can be compared whole.
        new Stylesheets(dir).write("input.xsl",
            "<xsl:template match=\"/\"><xsl:variable name=\"out\"><utils:param name=\"OUT\"/></xsl:variable>"
            + "<file:write name=\"{$out}\"><protocol:http resource=\"WEB\" http-method=\"GET\"/>"
            + "|<protocol:soap resource=\"SOAP\" output=\"text\"><s:Envelope><s:Body><ping>hi</ping></s:Body></s:Envelope></protocol:soap>"
            + "|<ftp:put resource=\"FTP\" file=\"a.txt\">ftp data</ftp:put>|<ftp:get resource=\"FTP\" file=\"a.txt\"/>"
            + "|<ftp:dir resource=\"FTP\"/>|<ftp:command resource=\"FTP\" command=\"mkdir\">sub</ftp:command>"
            + "|<ftp:delete resource=\"FTP\" file=\"a.txt\"/><ftp:disconnect resource=\"FTP\"/></file:write></xsl:template>");

        Mains capture;
        try {
            // CAPTURE_TEST_CASE=yes makes this run write the zip that the replay below reads.
            capture = Mains.run(dir, XslProcessor.class, "function.xml", "CAPTURE_TEST_CASE=yes", "OUT=captured.txt");
        } finally {
            // The servers are stopped even if capture fails. The replay then has nothing to
            // connect to, so every answer must come from the zip.
            http.stop(0);
            ftp.stop();
        }
        // The replay is given the capture zip in place of function.xml, and a different OUT, so
        // both outputs can be kept and compared.
        Mains replay = Mains.run(dir, XslProcessor.class, "XslProcessor-0-test-capture.zip", "OUT=replayed.txt");

        assertEquals(capture.out, 0, capture.exitCode);
        assertEquals(replay.out, 0, replay.exitCode);
        String captured = new String(Files.readAllBytes(new File(dir, "captured.txt").toPath()), StandardCharsets.UTF_8);
        // (?s) lets . span newlines. Expected order: the HTTP echo, the SOAP pong, put and get of
        // the same data, the dir listing with a.txt, then true for mkdir and for delete.
        assertTrue(captured, captured.matches("(?s)<echo method=\"GET\" uri=\"/echo\" .*\\|<s:Envelope .*<pong action=\"\" envelope=\"true\">hi</pong>"
            + ".*\\|ftp data\\|ftp data\\|\\s*a.txt\\s*\\|true\\|true"));
        assertEquals(captured, new String(Files.readAllBytes(new File(dir, "replayed.txt").toPath()), StandardCharsets.UTF_8));
    }
}
