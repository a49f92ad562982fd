package com.lanlaria.solution.common.xsl;

import static com.lanlaria.solution.common.xsl.Stylesheets.failure;
import static com.lanlaria.solution.common.xsl.Stylesheets.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The net namespace on this machine's loopback addresses.  Each loopback address answers a UDP
 * packet to a closed port with a port unreachable, so it responds; 127.0.0.1 holds a socket on
 * the scanned port that never answers, so it times out.
 */
public class XalanNetExtensionTest {

    /** The database that the scan takes first: an in-memory one. */
    private static final String DATABASE = param("JDBC_URL", "jdbc:h2:mem:net");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DatagramSocket silent;
    private Stylesheets stylesheets;
    private File events;
    private File handler;

    @Before
    public void setUp() throws Exception {
        // Binds port 0 to get a free port, which becomes the scanned UDP port for every address.
        silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        stylesheets = new Stylesheets(tmp.getRoot());
        events = new File(tmp.getRoot(), "events.txt");
        // The handler appends one "address responding;" entry per event and exits the listen at
        // 127.0.0.3.
        handler = stylesheets.write("handler.xsl", "<xsl:template match=\"/\"><file:write name=\"" + events.getPath()
            + "\" append=\"true\"><xsl:value-of select=\"concat(address/@ip-address, ' ', address/@responding, ';')\"/>"
            + "</file:write><xsl:if test=\"address/@ip-address = '127.0.0.3'\"><event:exit/></xsl:if></xsl:template>");
    }

    @After
    public void tearDown() {
        silent.close();
    }

    private String scan(String attributes, String addresses) throws Exception {
        return stylesheets.run(DATABASE, "<event:listen handler=\"" + handler.getPath() + "\">"
            + "<net:scanaddresses udp-ports=\"" + silent.getLocalPort() + "\" timeout-millis=\"300\"" + attributes + ">"
            + addresses + "</net:scanaddresses></event:listen>");
    }

    private String events() throws Exception {
        return new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void namesAddressesAndScansThemWithAnEventEach() throws Exception {
        String out = scan(" notify-unsuccessful=\"true\"",
            "<address>127.0.0.1</address><range><from>127.0.0.4</from><to>127.0.0.5</to></range>");
        String names = stylesheets.run("", "<net:hostname ip-address=\"127.0.0.1\"/>,<net:ipaddress host=\"localhost\"/>,"
            + "<net:isreachable host=\"127.0.0.1\" timeout-millis=\"1000\"/>");

        assertTrue(out, out.contains("<addresses><address complete=\"true\" ip-address=\"127.0.0.1\" responding=\"false\" response-sequence=\"-1\"/>"
            + "<address complete=\"true\" ip-address=\"127.0.0.4\" responding=\"true\" response-sequence=\""));
        assertTrue(out, out.matches("(?s).*<address complete=\"true\" ip-address=\"127.0.0.5\" responding=\"true\" "
            + "response-sequence=\"\\d\" response-time-millis=\"\\d+\"/></addresses>.*"));
        assertTrue(events(), events().matches("127.0.0.[45] true;127.0.0.[45] true;127.0.0.1 false;"));
        assertTrue(names, names.endsWith(">localhost,127.0.0.1,true</out>"));
    }

    @Test
    public void tellsOnlyOfRespondingAddressesUntilTheHandlerExits() throws Exception {
        String out = scan(" max-sockets=\"1\"", "<address>127.0.0.1-127.0.0.3</address><address>127.0.0.6</address>");

        assertEquals("127.0.0.2 true;127.0.0.3 true;", events());
        assertTrue(out, out.contains("<address complete=\"false\" ip-address=\"127.0.0.6\"/>"));
    }

    @Test
    public void handlerparamsBySelectReachTheHandler() throws Exception {
        File siteHandler = stylesheets.write("site.xsl", "<xsl:param name=\"site\"/><xsl:param name=\"city\"/><xsl:template match=\"/\">"
            + "<file:write name=\"" + events.getPath() + "\"><xsl:value-of select=\"concat($site, ' ', $city)\"/></file:write></xsl:template>");
        // The select is evaluated against the input document, so site comes from its PARAM
        // ("paris") and city is the literal ("lyon").
        Stylesheets.run(tmp.getRoot(), "<event:listen handler=\"" + siteHandler.getPath() + "\">"
            + "<event:handlerparam name=\"site\" select=\"//PARAM[@NAME='SITE']\"/><event:handlerparam name=\"city\" select=\"'lyon'\"/>"
            + "<net:scanaddresses udp-ports=\"" + silent.getLocalPort() + "\" timeout-millis=\"300\"><address>127.0.0.4</address>"
            + "</net:scanaddresses></event:listen>", "<in><PARAM NAME=\"SITE\">paris</PARAM></in>",
            new Parameter("JDBC_URL", "java.lang.String", "jdbc:h2:mem:net"));

        assertEquals("paris lyon", events());
    }

    @Test
    public void badAddressesAreRefused() throws Exception {
        // Refused: an octet above 255, a range whose start is after its end, a range with no <to>,
        // and a host name where an address is expected.
        String[][] cases = {
            { "<address>127.0.0.300</address>", "Invalid IP Address \"127.0.0.300\" - java.lang.IllegalArgumentException: 300 is not between 0 and 255" },
            { "<address>127.0.0.9-127.0.0.2</address>", "from address (127.0.0.9) is after to address (127.0.0.2).  Error at offset 3." },
            { "<range><from>127.0.0.1</from></range>", "Content of <range> not valid - <from>127.0.0.1</from> specified without <to> element" },
            { "<address>router1</address>", "Invalid IP Address or Subnet or Range \"router1\"" },
        };
        for (String[] c : cases) {
            try {
                scan("", c[0]);
                fail(c[0]);
            } catch (SafeException ex) {
                assertTrue(failure(ex), failure(ex).contains(c[1]));
            }
        }
    }
}
