/*
 * Starts an HTTP server on a free loopback port before each test and stops it after, then runs
 * protocol:http and protocol:soap elements against it through Stylesheets. The server's handlers
 * echo the request back, demand basic authentication, answer slowly, answer as a SOAP service, or
 * answer with plain text. Each test builds RESOURCE entries with Stylesheets.resource pointing at
 * these paths and checks either the output or the failure text of the run. The server's port is
 * known only after start, so base is set per test and every resource URL is built from it.
 */
package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.lanlaria.solution.common.xsl.Stylesheets.failure;
import static com.lanlaria.solution.common.xsl.Stylesheets.resource;

import axiom.safe.exceptions.SafeException;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * protocol:http and protocol:soap against an HTTP server on 127.0.0.1.
 */
public class XalanProtocolExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private Stylesheets stylesheets;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back below for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", XalanProtocolExtensionTest::echo);
        // Same echo handler, but a request without user fred and password secret gets a 401 before
        // the handler runs.
        server.createContext("/secure", XalanProtocolExtensionTest::echo).setAuthenticator(new BasicAuthenticator("lab") {
            public boolean checkCredentials(String user, String password) {
                return "fred".equals(user) && "secret".equals(password);
            }
        });
        server.createContext("/slow", exchange -> {
            try {
                // The 3 s delay outlasts the 300 ms response timeout in the timeout case; an
                // interrupt from shutdownNow only ends the wait early.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
            echo(exchange);
        });
        server.createContext("/soap", XalanProtocolExtensionTest::soap);
        // A context also receives every path below it, so /text/none reaches this handler and gets
        // 404.
        server.createContext("/text", exchange -> send(exchange, exchange.getRequestURI().getPath().equals("/text") ? 200 : 404, "not xml"));
        // A pool rather than the default single thread, so a sleeping /slow request does not hold
        // up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        stylesheets = new Stylesheets(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Answers with what it got; 404 for any path below /echo/. */
    static void echo(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = exchange.getRequestURI().getPath().startsWith("/echo/") ? 404 : 200;
        // A missing X-Test header gives null, which the concatenation writes as the text "null".
        String reply = "<echo method=\"" + exchange.getRequestMethod() + "\" uri=\"" + exchange.getRequestURI()
            + "\" test=\"" + exchange.getRequestHeaders().getFirst("X-Test") + "\" user=\""
            + (exchange.getPrincipal() != null ? exchange.getPrincipal().getUsername() : "") + "\">"
            + body + "</echo>";
        send(exchange, status, reply);
    }

    /** Answers a ping with a pong, a body holding "fail" with a fault, with the status ?status= asks. */
    static void soap(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
        if (body.contains("fail")) {
            // substring(7) skips "status=", so "?status=200" sends the fault with status 200;
            // without a query the fault goes out as 500.
            send(exchange, query != null ? Integer.parseInt(query.substring(7)) : 500, envelope
                + "<s:Fault><faultcode>s:Server</faultcode><faultstring>no such device</faultstring></s:Fault></s:Body></s:Envelope>");
        } else {
            // (?s) lets the pattern span lines; without a <ping> element the whole body is left
            // unchanged.
            String ping = body.replaceAll("(?s).*<ping>(.*)</ping>.*", "$1");
            send(exchange, 200, envelope + "<pong action=\"" + exchange.getRequestHeaders().getFirst("SOAPAction")
                + "\" envelope=\"" + body.contains("Envelope") + "\">" + ping + "</pong></s:Body></s:Envelope>");
        }
    }

    static void send(HttpExchange exchange, int status, String reply) throws java.io.IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void getsAndPostsWithHeadersAndBasicAuthentication() throws Exception {
        // The second call names no http-method, and the echo expects it to be sent as POST with
        // its text as the body.
        String out = stylesheets.run(resource("WEB", base + "/echo?x=1") + resource("SECURE", base + "/secure", "USERNAME", "fred", "PASSWORD", "secret"),
            "<protocol:http resource=\"WEB\" http-method=\"GET\" output=\"xml\"/>"
            + "<protocol:http resource=\"WEB\" output=\"xml\" content-type=\"text/plain\">"
            + "<protocol:httpheader name=\"X-Test\">t1</protocol:httpheader>posted</protocol:http>"
            + "<protocol:http resource=\"SECURE\" http-method=\"GET\" output=\"xml\"/>");

        // The attribute order and the self-closed empty element differ from the raw reply, so
        // output="xml" is expected to parse the reply and write it out again.
        assertTrue(out, out.contains("<echo method=\"GET\" test=\"null\" uri=\"/echo?x=1\" user=\"\"/>"));
        assertTrue(out, out.contains("<echo method=\"POST\" test=\"t1\" uri=\"/echo?x=1\" user=\"\">posted</echo>"));
        assertTrue(out, out.contains("<echo method=\"GET\" test=\"null\" uri=\"/secure\" user=\"fred\"/>"));
    }

    @Test
    public void errorStatusAndWrongPasswordAndTimeoutFail() throws Exception {
        // Each row holds the resource, extra attributes for the element and text the failure must
        // contain.
        String[][] cases = {
            { resource("WEB", base + "/echo/none"), "", "HTTP status code 404 (Not Found) returned" },
            { resource("SECURE", base + "/secure", "USERNAME", "fred", "PASSWORD", "wrong"), "", "HTTP status code 401 (Unauthorized) returned" },
            { resource("SLOW", base + "/slow"), " response-timeout=\"300\"", "SocketTimeoutException" },
        };
        for (String[] c : cases) {
            // Takes the resource name back out of the RESOURCE element that resource() generated.
            String name = c[0].replaceAll("<RESOURCE NAME=\"(\\w+)\".*", "$1");
            try {
                stylesheets.run(c[0], "<protocol:http resource=\"" + name + "\" http-method=\"GET\"" + c[1] + "/>");
                fail(name);
            } catch (SafeException ex) {
                assertTrue(failure(ex), failure(ex).contains(c[2]));
            }
        }
    }

    @Test
    public void failsOverToTheTargetThatTheScriptSets() throws Exception {
        stylesheets.write("failover.xsl", "<xsl:param name=\"http-resource\"/><xsl:template match=\"/\">"
            + "<protocol:setactivetarget resource=\"{$http-resource}\" target=\"BACKUP\"/></xsl:template>");

        // The resource has an empty base URL, and its active target PRIMARY points at a path that
        // answers 404. The failover script switches the active target to BACKUP, which points at
        // the working echo.
        String out = stylesheets.run(resource("SITE", "", "PRIMARY", base + "/echo/down", "BACKUP", base + "/echo",
            "ACTIVE_TARGET", "PRIMARY", "FAILOVER_SCRIPT", new File(tmp.getRoot(), "failover.xsl").getPath()),
            "<protocol:http resource=\"SITE\" http-method=\"GET\" output=\"xml\"/>"
            + "<protocol:http resource=\"SITE\" http-method=\"GET\" output=\"xml\"/>");

        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of replies from /echo, and both calls must have one.
        assertEquals(out, 2, out.split("uri=\"/echo\"", -1).length - 1);
    }

    @Test
    public void sendsTheSoapEnvelopeWithItsAction() throws Exception {
        String out = stylesheets.run(resource("SOAP", base + "/soap"),
            "<protocol:soap resource=\"SOAP\" soap-action=\"urn:ping\">"
            + "<s:Envelope><s:Body><ping>hello</ping></s:Body></s:Envelope></protocol:soap>");

        // envelope="true" shows the server got the full envelope, and the action shows the
        // soap-action attribute was sent as the SOAPAction header.
        assertTrue(out, out.contains("<pong action=\"urn:ping\" envelope=\"true\">hello</pong>"));

        // A reply that is not XML comes back as the text asked for, or as its error status
        String text = "<protocol:soap resource=\"WEB\" output=\"text\">ping</protocol:soap>";
        out = stylesheets.run(resource("WEB", base + "/text"), text);
        assertTrue(out, out.contains("<out>not xml</out>"));
        try {
            stylesheets.run(resource("WEB", base + "/text/none"), text);
            fail();
        } catch (SafeException ex) {
            assertTrue(failure(ex), failure(ex).contains("HTTP status code 404 (Not Found) returned"));
        }
    }

    @Test
    public void soapFaultFailsOrRunsTheOnErrorScript() throws Exception {
        String envelope = "<s:Envelope><s:Body><fail/></s:Body></s:Envelope>";
        try {
            // exception-format="summary" is expected to give the fault as an indented list of its
            // fields.
            stylesheets.run(resource("SOAP", base + "/soap"), "<protocol:soap resource=\"SOAP\" exception-format=\"summary\">" + envelope + "</protocol:soap>");
            fail();
        } catch (SafeException ex) {
            assertTrue(failure(ex), failure(ex).contains("s:Fault\n  faultstring: no such device"));
        }

        File log = new File(tmp.getRoot(), "on-error.txt");
        File onError = stylesheets.write("on-error.xsl", "<xsl:template match=\"/\">"
            + "<logged><file:write name=\"" + log.getPath() + "\"><xsl:value-of select=\"s:Envelope/s:Body/s:Fault/faultstring\"/>"
            + "</file:write></logged></xsl:template>");
        // With status 200 the fault still runs the on-error stylesheet, which gets the fault
        // envelope as its input; the run itself must not fail.
        stylesheets.run(resource("SOAP", base + "/soap?status=200"),
            "<protocol:soap resource=\"SOAP\" on-error=\"" + onError.getPath() + "\">" + envelope + "</protocol:soap>");

        assertEquals("no such device", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUnknownMethodIsRefused() throws Exception {
        try {
            stylesheets.run(resource("WEB", base + "/echo"), "<protocol:http resource=\"WEB\" http-method=\"PUT\"/>");
            fail();
        } catch (SafeException ex) {
            // Only POST and GET are accepted, so PUT fails before anything is sent.
            assertTrue(failure(ex), failure(ex).contains("<protocol:http http-method=\"PUT\"> - expecting POST or GET"));
        }
    }
}
