/*
 * Runs small stylesheet bodies through Stylesheets and checks the text they produce or the
 * SafeException they throw, one extension namespace at a time. Most tests use the run helper,
 * which applies the body to the one-element input <in/> under the temporary folder. The file and
 * try/catch tests use that folder for real files, and the splitter test builds its own XslUtils so
 * it can register a listener before the transform.
 */
package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The control, regex, ip, file, allocation and splitter namespaces, each from a stylesheet run by
 * XslUtils.
 */
public class XalanLocalExtensionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The input document is always the single empty element <in/>, so the bodies draw their data
     * from attributes and literal text, not from the input.
     */
    private String run(String body) throws Exception {
        return Stylesheets.run(tmp.getRoot(), body, "<in/>");
    }

    @Test
    public void trycatchRunsTheMatchingCatchAndTheFinally() throws Exception {
        // The first catchblock's message "timeout" does not match "link down", so the second is
        // chosen; its "LINK DOWN" still matches, which shows the comparison ignores case. Nothing
        // after utils:fail in the tryblock is written, so <never/> must not appear.
        String out = run("<control:trycatch>"
            + "<control:tryblock><utils:fail>link down</utils:fail><never/></control:tryblock>"
            + "<control:catchblock message=\"timeout\"><wrong/></control:catchblock>"
            + "<control:catchblock message=\"LINK DOWN\"><caught><xsl:value-of select=\"'yes'\"/></caught>"
            + "<control:exception/></control:catchblock>"
            + "<control:finallyblock><finally/></control:finallyblock></control:trycatch>");

        // control:exception writes the caught failure's class and message, and it follows the
        // catch body's own output.
        assertTrue(out, out.startsWith("<caught>yes</caught><exception><exception-class>com.lanlaria.solution.common.xsl.SolutionsTransformerException</exception-class>"
            + "<message>link down</message>"));
        assertTrue(out, out.endsWith("</exception><finally/>"));
    }

    @Test
    public void unmatchedFailureLeavesTheTrycatchAfterItsFinally() throws Exception {
        // The finally block writes this file, which is the only way to see that it ran once the
        // transform has failed and produced no text.
        File marker = new File(tmp.getRoot(), "finally.txt");
        try {
            run("<control:trycatch><control:tryblock><utils:fail>boom</utils:fail></control:tryblock>"
                + "<control:catchblock class=\"java.io.IOException\"><caught/></control:catchblock>"
                + "<control:finallyblock><file:write name=\"" + marker.getPath() + "\">ran</file:write></control:finallyblock>"
                + "</control:trycatch>");
            // Reached only if no catchblock matching IOException swallowed the failure, which
            // would be wrong, since utils:fail raises a different type.
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("boom"));
            assertTrue(marker.exists());
        }
    }

    @Test
    public void rethrowWrapsTheCaughtFailureInItsMessage() throws Exception {
        File marker = new File(tmp.getRoot(), "finally.txt");
        try {
            // The short class name TransformerException is expected to match the failure, so the
            // first catchblock rethrows and the catch-all second block is never used.
            run("<control:trycatch><control:tryblock><utils:fail>boom</utils:fail></control:tryblock>"
                + "<control:catchblock class=\"TransformerException\"><control:rethrow>activation failed</control:rethrow></control:catchblock>"
                + "<control:catchblock><caught/></control:catchblock>"
                + "<control:finallyblock><file:write name=\"" + marker.getPath() + "\">ran</file:write></control:finallyblock>"
                + "</control:trycatch>");
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("activation failed"));
            // The rethrow message becomes the outer failure, and the original "boom" is expected
            // two causes down.
            assertTrue(ex.getCause().getCause().toString(), ex.getCause().getCause().getMessage().contains("boom"));
            assertTrue(marker.exists());
        }
    }

    @Test
    public void regexReplaceWithLimitAndCase() throws Exception {
        // With limit 2 only the first two spaces are replaced: "a b c d" becomes "a-b-c d".
        assertEquals("a-b-c d", run("<regex:replace regex=\"\\s\" substitution=\"-\" limit=\"2\">a b c d</regex:replace>"));
        // Both \2 and $1 are taken as group references: "joe@host" gives group 1 "joe" and group 2
        // "host", hence "host at joe".
        assertEquals("host at joe, x", run("<regex:replace regex=\"(\\w+)@(\\w+)\" substitution=\"\\2 at $1\" select=\"'joe@host, x'\"/>"));
        assertEquals("x b", run("<regex:replace regex=\"A\" substitution=\"x\" case-sensitive=\"no\">a b</regex:replace>"));
        // Without case-sensitive="no" the match is case sensitive, so "A" leaves "a b" unchanged.
        assertEquals("a b", run("<regex:replace regex=\"A\" substitution=\"x\">a b</regex:replace>"));
    }

    @Test
    public void selectedAttributeGivesItsValue() throws Exception {
        // A selected attribute gives its value, not a node: the first part is the Base64 of "r2"
        // and the middle one "R2" after the regex. The last part selects the element and encodes
        // its text "up".
        assertEquals("cjI=|R2|dXA=", Stylesheets.run(tmp.getRoot(), "<utils:base64encode select=\"/devices/device[1]/@name\"/>|"
            + "<xsl:for-each select=\"devices/device\"><regex:replace select=\"@name\" regex=\"r\" substitution=\"R\"/></xsl:for-each>|"
            + "<utils:base64encode select=\"/devices/device\"/>", "<devices><device name=\"r2\">up</device></devices>"));
    }

    @Test
    public void ipCalculations() throws Exception {
        assertEquals("10.1.0.0|20|255.255.252.0|167772161|10.0.0.1|0.0.0.255|true|false", run(
            "<ip:findsubnetip subnet=\"10.1.2.77/20\"/>|<ip:masktosubnetbitcount mask=\"255.255.240.0\"/>|"
            + "<ip:subnetbitcounttomask bit-count=\"22\"/>|<ip:iptodecimal ip-address=\"10.0.0.1\"/>|"
            + "<ip:decimaltoip decimal=\"167772161\"/>|<ip:invertmask mask=\"255.255.255.0\"/>|"
            + "<ip:contains subnet=\"10.1.2.0\" bit-count=\"24\" ip-address=\"10.1.2.77\"/>|"
            + "<ip:contains subnet=\"10.1.2.0\" mask=\"255.255.255.0\" ip-address=\"10.1.3.77\"/>"));
        try {
            run("<ip:masktosubnetbitcount mask=\"255.0.255.0\"/>");
            fail();
        } catch (SafeException ex) {
            // The failure message is expected to quote the element with its attributes.
            assertTrue(ex.getMessage(), ex.getMessage().contains("<ip:masktosubnetbitcount mask=\"255.0.255.0\">"));
        }
    }

    @Test
    public void fileListReadWriteCompareDeleteTempAndUrl() throws Exception {
        File dir = tmp.newFolder("d");
        Files.writeString(new File(dir, "b.txt").toPath(), "b");
        Files.writeString(new File(dir, "a.txt").toPath(), "aaa");
        Files.writeString(new File(dir, "skip.log").toPath(), "x");
        new File(dir, "sub").mkdir();
        Files.writeString(new File(dir, "sub/c.txt").toPath(), "cc");
        String d = dir.getPath();

        // substring-after strips the folder prefix so the listed names can be compared as relative
        // paths.
        String names = "<xsl:for-each select=\"files/file\"><xsl:value-of select=\"substring-after(., '" + d + "/')\"/>,</xsl:for-each>";
        // Both file:write's output and the write itself are held in variable w, so only the read
        // shows it. The new/ subfolder does not exist yet, so the write is expected to create it.
        // The compare runs before the delete, so b.txt still exists.
        String out = run("<xsl:variable name=\"l1\"><file:list match=\"" + d + "/*.txt\"/></xsl:variable>"
            + "<xsl:variable name=\"l2\"><file:list match=\"" + d + "/*.txt\" order=\"size\" sequence=\"descending\" recursive=\"yes\"/></xsl:variable>"
            + "<xsl:for-each select=\"xalan:nodeset($l1)\" xmlns:xalan=\"http://xml.apache.org/xalan\">" + names + "</xsl:for-each>|"
            + "<xsl:for-each select=\"xalan:nodeset($l2)\" xmlns:xalan=\"http://xml.apache.org/xalan\">" + names + "</xsl:for-each>|"
            + "<xsl:variable name=\"w\"><file:write name=\"" + d + "/new/n.txt\">written</file:write></xsl:variable>"
            + "<file:read name=\"" + d + "/new/n.txt\"/>|<file:compare file1=\"" + d + "/a.txt\" file2=\"" + d + "/b.txt\"/>|"
            + "<file:delete name=\"" + d + "/b.txt\"/>|<file:url href=\"" + dir.toURI() + "a.txt\"/>|<file:temp prefix=\"job\"/>");

        String[] parts = out.split("\\|");
        // Without recursive, sub/c.txt is left out, and skip.log never matches *.txt.
        assertEquals("a.txt,b.txt,", parts[0]);
        // Descending size: a.txt is 3 bytes, sub/c.txt 2 and b.txt 1.
        assertEquals("a.txt,sub/c.txt,b.txt,", parts[1]);
        assertEquals("written", parts[2]);
        assertEquals("false", parts[3]);
        assertEquals("true", parts[4]);
        assertEquals("aaa", parts[5]);
        assertTrue(parts[6], new File(parts[6]).getName().startsWith("job") && parts[6].endsWith(".xml"));
        assertTrue(!new File(dir, "b.txt").exists());
    }

    @Test
    public void allocateSkipsUsedAndRejectedValues() throws Exception {
        String out = run("<allocation:allocate after=\"0\">"
            + "<allocation:availablevalues method=\"text\">1-10</allocation:availablevalues>"
            + "<allocation:usedvalues method=\"text\">1,2</allocation:usedvalues>"
            + "<allocation:tryvalue><xsl:variable name=\"v\"><allocation:value/></xsl:variable>"
            + "<xsl:if test=\"$v = 3\"><allocation:rejectvalue>3 is taken</allocation:rejectvalue></xsl:if>"
            + "<got><xsl:value-of select=\"$v\"/></got></allocation:tryvalue></allocation:allocate>");

        // 1 and 2 are used, 3 is rejected by the tryvalue body, so 4 is the first value kept, and
        // only its try writes output.
        assertEquals("<got>4</got>", out);
    }

    @Test
    public void allocateFailsWhenThePoolRunsOut() throws Exception {
        try {
            // The pool is given by the available-values attribute here; both its values are used,
            // so no try can succeed.
            run("<allocation:allocate after=\"0\" available-values=\"1-2\"><allocation:usedvalues method=\"text\">1-2</allocation:usedvalues>"
                + "<allocation:tryvalue><allocation:value/></allocation:tryvalue></allocation:allocate>");
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("allocation:tryvalue"));
        }
    }

    @Test
    public void splitterWritesEachSplitToTheListeners() throws Exception {
        // Built directly so that the split listener is registered before the transform runs.
        XslUtils xsl = new XslUtils(null, null, null, -1);
        List<String> splits = new ArrayList<String>();
        xsl.addSplitListener((fileName, content) -> splits.add(fileName + "=" + content));

        String out = xsl.transform("<in n=\"7\"/>", Stylesheets.write(tmp.getRoot(), "split.xsl",
            "<splitter:write file=\"concat('device-', /in/@n, '.xml')\"><device/></splitter:write>"
            + "<splitter:write file=\"'kept.xml'\" publish=\"false()\"><kept/></splitter:write><main/>"));

        // Split output is kept out of the main result, and the publish="false()" split is expected
        // not to reach the listener; its file name attribute is an XPath expression, so concat
        // gives device-7.xml.
        assertEquals("<main/>", out);
        assertEquals("[device-7.xml=<device/>]", splits.toString());
    }
}
