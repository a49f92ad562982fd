package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.safe.Call;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.safe.Function;
import com.lanlaria.solution.common.xml.XmlUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * DelayedCall posting its call to a listener on 127.0.0.1 that stands for the host.
 */
public class DelayedCallTest {

    private HttpServer listener;
    private final List<String> received = new ArrayList<String>();
    private String safeUrl;

    @Before
    public void startListener() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back into safeUrl.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/SafeServer/safe", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's thread, so additions to the list are guarded. Each
            // post adds two entries: the credentials, then the call XML.
            synchronized (received) {
                // The header is "Basic " followed by base64 of user:password, so the 6 prefix
                // characters are cut before decoding.
                received.add(new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("Authorization")
                    .substring(6)), StandardCharsets.UTF_8));
                // The body is the single form field DATA holding the URL-encoded call XML.
                received.add(URLDecoder.decode(body.substring("DATA=".length()), "UTF-8"));
            }
            byte[] reply = "<RESULT>OK</RESULT>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        listener.start();
        safeUrl = "http://127.0.0.1:" + listener.getAddress().getPort() + "/SafeServer/safe";
    }

    @After
    public void stopListener() {
        listener.stop(0);
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
            .getDocumentElement();
    }

    /**
     * The function.xml of a DelayedCall, parsed as the host hands it its parameters.
     */
    private static Parameter[] delayedCallParameters(String delay, String callXml, String url) throws Exception {
        // CALL_XML is XML-encoded so the call document sits inside the PARAM as text. A null url
        // leaves SAFE_URL out for the missing-parameter case.
        String functionXml = "<input><CALL><FUNCTION NAME=\"" + DelayedCall.class.getName() + "\">"
            + "<PARAM TYPE=\"java.lang.Long\" NAME=\"DELAY\">" + delay + "</PARAM>"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"CALL_XML\">" + XmlUtils.encode(callXml) + "</PARAM>"
            + (url != null ? "<PARAM TYPE=\"java.lang.String\" NAME=\"SAFE_URL\">" + url + "</PARAM>" : "")
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"SAFE_USER\">safe</PARAM>"
            + "<PARAM TYPE=\"Password\" NAME=\"SAFE_PASSWORD\">pw</PARAM></FUNCTION></CALL></input>";
        return CallUtils.parseFunctionXML(parse(functionXml), "function.xml").getParameters();
    }

    @Test
    public void postsTheCallAfterTheDelay() throws Exception {
        Call call = new Call("Reprovision");
        call.setCallType(Call.CallType.ASYNC);
        Function function = new Function("com.lanlaria.solution.functions.XslProcessor");
        Resource resource = new Resource("10.1.2.3", 23);
        resource.setName("PE");
        // The password mixes markup characters, quotes and a non-ASCII letter, so it must survive
        // XML and URL encoding on the way out and parsing on the way back.
        resource.addParameter(new Parameter("TELNETPASSWORD", "Password", "p<w>&\"d\" é"));
        function.addResource(resource);
        function.addParameter(new Parameter("XSL_FILE", "java.lang.String", "reprovision.xsl"));
        function.addParameter(new Parameter("PORTS", "java.lang.Integer", Integer.valueOf(48)));
        call.addFunction(function);

        long start = System.currentTimeMillis();
        // execute blocks through the delay and returns after posting, so the checks below need no
        // waiting.
        new DelayedCall().execute(delayedCallParameters("400", CallUtils.toXML(call), safeUrl));

        assertTrue(System.currentTimeMillis() - start >= 400);
        assertEquals(2, received.size());
        // The credentials come from SAFE_USER and SAFE_PASSWORD.
        assertEquals("safe:pw", received.get(0));
        Element callElement = (Element) parse(received.get(1)).getElementsByTagName("CALL").item(0);
        assertEquals("Reprovision", callElement.getAttribute("NAME"));
        assertEquals(1, callElement.getElementsByTagName("ASYNC").getLength());
        Function parsed = CallUtils.parseFunction((Element) callElement.getElementsByTagName("FUNCTION").item(0), true);
        assertEquals(function.getName(), parsed.getName());
        assertEquals("PE", parsed.getResources()[0].getName());
        assertEquals("10.1.2.3", parsed.getResources()[0].getResourceName());
        assertEquals(23, parsed.getResources()[0].getServerPort());
        assertEquals("p<w>&\"d\" é", parsed.getResources()[0].getParameters().get(0).getData());
        assertEquals("reprovision.xsl", parsed.getParameters()[0].getData());
        // The Integer parameter must keep its type through the round trip.
        assertEquals(Integer.valueOf(48), parsed.getParameters()[1].getData());
    }

    @Test
    public void aCallStoppedDuringTheDelayIsNotPosted() throws Exception {
        DelayedCall delayedCall = new DelayedCall();
        // stop() arrives 200 ms into a 60-second delay, and execute must then return early and
        // post nothing.
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
            delayedCall.stop();
        });
        stopper.start();
        long start = System.currentTimeMillis();
        delayedCall.execute(delayedCallParameters("60000", "<SAFE/>", safeUrl));

        // The 10-second bound sits far below the delay but leaves slack for a slow machine.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(0, received.size());
    }

    /**
     * The timeout turns a zero delay that still waited into a failure instead of a hung build.
     */
    @Test(timeout = 10000)
    public void aZeroDelayPostsAtOnce() throws Exception {
        new DelayedCall().execute(delayedCallParameters("0", "<SAFE/>", safeUrl));

        assertEquals(2, received.size());
    }

    @Test
    public void aMissingParameterIsNamed() throws Exception {
        try {
            new DelayedCall().execute(delayedCallParameters("0", "<SAFE/>", null));
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("No parameter named \"SAFE_URL\"", ex.getMessage());
        }
    }
}
