package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.utils.Debug;

import com.lanlaria.solution.common.telnet.parsing.DetailsParser;
import com.lanlaria.solution.common.telnet.parsing.TelnetParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parser namespace, each tag from a stylesheet run by XslUtils.
 */
public class XalanParserExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(String body) throws Exception {
        return Stylesheets.run(tmp.getRoot(), body, "<in/>");
    }

    /**
     * The text as a string literal in an attribute, its line ends kept.
     */
    private static String literal(String text) {
        // The text is wrapped in single quotes, so any apostrophe must be escaped. A raw newline
        // in an attribute would be read back as a space, so it is written as &#10;.
        return "'" + text.replace("'", "&apos;").replace("\n", "&#10;") + "'";
    }

    private String failure(String body) throws Exception {
        try {
            run(body);
            fail("ran: " + body);
            // Never reached, since fail throws, but the method needs a return here.
            return null;
        } catch (SafeException ex) {
            return Stylesheets.failure(ex);
        }
    }

    @Test
    public void xmlParsesTextAndTextSerializesXml() throws Exception {
        // parser:xml parses escaped text into nodes. parser:text serializes its content back into
        // escaped text.
        assertEquals("<a n=\"1\"><b>x</b></a>|&lt;c&gt;y&lt;/c&gt;",
            run("<parser:xml select=\"'&lt;a n=&quot;1&quot;&gt;&lt;b&gt;x&lt;/b&gt;&lt;/a&gt;'\"/>|<parser:text><c>y</c></parser:text>"));
        String broken = failure("<parser:xml select=\"'&lt;a&gt;'\"/>");
        assertTrue(broken, broken.contains("<parser:xml> - failed to parse XML"));
    }

    @Test
    public void xmlsplitterRunsItsBodyOncePerSliceOfCountElements() throws Exception {
        String rows = "&lt;list&gt;&lt;row&gt;1&lt;/row&gt;&lt;row&gt;2&lt;/row&gt;&lt;row&gt;3&lt;/row&gt;&lt;/list&gt;";
        // Three rows in slices of two give slices of 2 and 1. Each slice keeps the wrapping
        // element, whatever its name, as the second case shows.
        assertEquals("<slice><list><row>1</row><row>2</row></list></slice><slice><list><row>3</row></list></slice>",
            run("<parser:xmlsplitter element=\"row\" count=\"2\" select=\"'" + rows + "'\"><slice><parser:xmlslice/></slice></parser:xmlsplitter>"));
        String wrapped = rows.replace("list&gt;", "rows&gt;");
        assertEquals("<slice><rows><row>1</row><row>2</row></rows></slice><slice><rows><row>3</row></rows></slice>",
            run("<parser:xmlsplitter element=\"row\" count=\"2\" select=\"'" + wrapped + "'\"><slice><parser:xmlslice/></slice></parser:xmlsplitter>"));
        assertTrue(failure("<parser:xmlslice/>"), failure("<parser:xmlslice/>").contains("<parser:xmlslice> - not valid outside <parser:xmlsplitter>"));
    }

    @Test
    public void tableReadsGivenColumnsOfAFixedWidthTableAndSkipsIgnoredLines() throws Exception {
        String table = "Port      Status       Vlan\n"
            + "--------- ------------ ----\n"
            + "Gi0/1     connected    10\n"
            + "% 2 ports down\n"
            + "Gi0/2     notconnect   1\n";
        // Columns are character offsets; a column without "to" runs to the end of the line. The
        // one separator line and the "ports down" line give no row. Columns are declared out of
        // order, yet each row lists them by offset.
        String out = run("<parser:table separator-lines=\"1\" select=\"" + literal(table) + "\">"
            + "<parser:tablecolumn from=\"0\" to=\"10\" name=\"port\"/><parser:tablecolumn from=\"23\" name=\"vlan\"/>"
            + "<parser:tablecolumn from=\"10\" to=\"23\" name=\"status\"/><parser:tableignore>ports down</parser:tableignore></parser:table>")
            .replaceAll(">\\s+<", "><");

        // Only the two data lines become rows; the header line does not.
        assertEquals(out, 2, out.split("<row ").length - 1);
        assertTrue(out, out.contains("<port>Gi0/1</port><status>connected</status><vlan>10</vlan>"));
        assertTrue(out, out.contains("<port>Gi0/2</port><status>notconnect</status><vlan>1</vlan>"));
        String misplaced = failure("<parser:tablecolumn from=\"0\"/>");
        assertTrue(misplaced, misplaced.contains("<parser:tablecolumn> - not valid outside <parser:table>"));
    }

    @Test
    public void configGivesCommandsAtTheirLevelsWithOptionsFromSpecFileImportAndNestedCommands() throws Exception {
        File more = tmp.newFile("more-commands.xml");
        Files.writeString(more.toPath(), "<commands><command name=\"ip\" level=\"0\"><continuation value=\"1\"/></command></commands>");
        File commands = tmp.newFile("commands.xml");
        Files.writeString(commands.toPath(), "<commands><command name=\"interface\" indent=\"true\"/><import name=\"" + more.getPath() + "\"/></commands>");
        String config = "interface FastEthernet 0\n ip address 10.4.16.1 255.255.255.0 secondary\n no shutdown\nip route 0.0.0.0 0.0.0.0 10.4.16.254\n";

        // interface has indent="true", so the indented lines nest under it. The imported "ip"
        // (level 0, continuation 1) makes "ip address" and "ip route" two-word names, so their
        // parameters start at index 2. The inline option "secondary", with params 0, gives an
        // empty <secondary/> element.
        assertEquals("<config><interface config=\"interface FastEthernet 0\" tail=\"FastEthernet 0\"><parameter index=\"1\">FastEthernet</parameter><parameter index=\"2\">0</parameter>"
            + "<command config=\" ip address 10.4.16.1 255.255.255.0 secondary\" name=\"ip address\" tail=\"10.4.16.1 255.255.255.0 secondary\"><parameter index=\"2\">10.4.16.1</parameter>"
            + "<parameter index=\"3\">255.255.255.0</parameter><secondary/><parameter index=\"4\">secondary</parameter></command>"
            + "<no config=\" no shutdown\" tail=\"shutdown\"><parameter index=\"1\">shutdown</parameter></no></interface>"
            + "<command config=\"ip route 0.0.0.0 0.0.0.0 10.4.16.254\" name=\"ip route\" tail=\"0.0.0.0 0.0.0.0 10.4.16.254\"><parameter index=\"2\">0.0.0.0</parameter>"
            + "<parameter index=\"3\">0.0.0.0</parameter><parameter index=\"4\">10.4.16.254</parameter></command></config>",
            run("<parser:config commands=\"" + commands.getPath() + "\" select=\"" + literal(config) + "\"><parser:commands>"
                + "<command name=\"ip address\"><option name=\"secondary\" params=\"0\"/></command></parser:commands></parser:config>"));

        // Only <command> or <import> is allowed under <commands>.
        String misspelt = failure("<parser:config><parser:commands><comand name=\"ip\"/></parser:commands>ip x</parser:config>");
        assertTrue(misspelt, misspelt.contains("Expecting <command> or <import> under <commands>, found <comand>"));
    }

    @Test
    public void trimheaderfooterDropsTheHeaderAndFooterOfAConfig() throws Exception {
        String config = "Building configuration...\n!\nhostname R1\n!\ninterface Gi0/1\n shutdown\n!\nend\n";
        // Drops the "Building configuration..." header and the final "end". header-only keeps the
        // "end".
        assertEquals("hostname R1\n!\ninterface Gi0/1\n shutdown\n!\n",
            run("<parser:trimheaderfooter select=\"" + literal(config) + "\"/>"));
        assertEquals("hostname R1\n!\ninterface Gi0/1\n shutdown\n!\nend\n",
            run("<parser:trimheaderfooter header-only=\"yes\" select=\"" + literal(config) + "\"/>"));
    }

    @Test
    public void xpathcacheEvaluatesAgainstAFileReadOnce() throws Exception {
        File sites = tmp.newFile("sites.xml");
        Files.writeString(sites.toPath(), "<sites><site id=\"1\" name=\"north\"/><site id=\"2\" name=\"south\"/></sites>");
        String href = sites.getPath();

        // The default return type gives the node itself, serialized.
        assertEquals("south|2|<site id=\"1\" name=\"north\"/>",
            run("<parser:xpathcache href=\"" + href + "\" xpath=\"/sites/site[@id=2]/@name\" return-type=\"string\"/>|"
                + "<parser:xpathcache href=\"" + href + "\" xpath=\"count(//site)\" return-type=\"number\"/>|"
                + "<parser:xpathcache href=\"" + href + "\" xpath=\"//site[1]\"/>"));
        // the document is kept: a changed file is not read again
        Files.writeString(sites.toPath(), "<sites/>");
        assertEquals("2", run("<parser:xpathcache href=\"" + href + "\" xpath=\"count(//site)\" return-type=\"number\"/>"));

        String wrongType = failure("<parser:xpathcache href=\"" + href + "\" xpath=\"//site\" return-type=\"list\"/>");
        assertTrue(wrongType, wrongType.contains("return-type=\"list\" not supported.  Valid values = node, nodeset, string, number, boolean"));
    }

    @Test
    public void digestIsTheHexHashOfTheText() throws Exception {
        // Expected values are the lowercase hex MD5 and SHA-256 digests of "abc", given as element
        // content and as a select.
        assertEquals("900150983cd24fb0d6963f7d28e17f72|ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            run("<parser:digest algorithm=\"MD5\">abc</parser:digest>|<parser:digest algorithm=\"SHA-256\" select=\"'abc'\"/>"));
        String unknown = failure("<parser:digest algorithm=\"MD7\">abc</parser:digest>");
        assertTrue(unknown, unknown.contains("MD7 MessageDigest not available"));
    }

    /**
     * A parser that a stylesheet names: one &lt;word&gt; per word.
     */
    public static class WordsParser implements TelnetParser {
        public void setParentDebug(Debug parent) {
        }

        public String toXML(String response) {
            // Trims first and splits on runs of whitespace, so "up  down" gives two words and no
            // empty one.
            return "<words><word>" + String.join("</word><word>", response.trim().split("\\s+")) + "</word></words>";
        }
    }

    @Test
    public void customRunsTheParserClassThatTheStylesheetNames() throws Exception {
        assertEquals("<words><word>up</word><word>down</word></words>",
            run("<parser:custom class=\"" + WordsParser.class.getName() + "\">up  down</parser:custom>"));
        String missing = failure("<parser:custom class=\"no.such.Parser\">x</parser:custom>");
        assertTrue(missing, missing.contains("Unable to load custom parser class: java.lang.ClassNotFoundException: no.such.Parser"));
    }

    /**
     * A details parser that a stylesheet names, with templates for the lines without a colon.
     */
    @SuppressWarnings("deprecation")
    public static class VersionParser extends DetailsParser {
        /**
         * Each {n} in a template fills the element named at index n of the array.
         */
        public VersionParser() {
            addTemplate("{0} uptime is {1}", new String[] { "hostname", "uptime" });
            addTemplate("{0} processor with {1} of memory", new String[] { "processor", "memory" });
        }
    }

    @Test
    public void customRunsADetailsParserWithTemplates() throws Exception {
        // "Hardware: 1841" matches no template; because it has a colon, it still becomes
        // <hardware>1841</hardware>.
        assertEquals("<details><hostname>router1</hostname><uptime>5 days</uptime><hardware>1841</hardware></details>",
            run("<parser:custom class=\"" + VersionParser.class.getName() + "\">router1 uptime is 5 days&#10;Hardware: 1841</parser:custom>")
                .replaceAll(">\\s+<", "><"));
    }
}
