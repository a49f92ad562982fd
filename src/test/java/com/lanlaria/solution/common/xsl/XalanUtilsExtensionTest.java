package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XalanUtilsExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void utilsElements() throws Exception {
        Files.writeString(new File(tmp.getRoot(), "nested.xsl").toPath(),
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><wrapped><xsl:copy-of select=\"*\"/></wrapped></xsl:template></xsl:stylesheet>");
        // NAME is a global parameter, read back by utils:param without a resource.
        XslUtils xsl = new XslUtils(new Parameter[] { new Parameter("NAME", "java.lang.String", "world") }, null, null, -1);
        Resource pe = new Resource("router1", 23);
        pe.addParameter(new Parameter("ROLE", "java.lang.String", "edge"));
        xsl.addResource("PE", pe);
        // setparam makes COLOUR readable by later utils:param calls. resource reads a parameter of
        // PE, and default is used when no parameter has that name.
        String body = "<utils:setparam name=\"COLOUR\">blue</utils:setparam>"
            + "<p><utils:param name=\"NAME\"/>,<utils:param name=\"COLOUR\"/>,<utils:param resource=\"PE\" name=\"ROLE\"/>,"
            + "<utils:param name=\"MISSING\" default=\"dflt\"/></p>"
            + "<id><utils:callid/></id><utils:log>logged</utils:log><utils:debug level=\"1\">debugged</utils:debug>"
            + "<time><utils:time millis=\"86400000\" format=\"yyyy-MM-dd\" time-zone=\"UTC\"/></time>"
            + "<t><utils:transform href=\"" + new File(tmp.getRoot(), "nested.xsl").getPath() + "\"><x a=\"1\"/></utils:transform></t>"
            + "<b><utils:base64decode><utils:base64encode>h\u00e9</utils:base64encode></utils:base64decode></b>"
            + "<utils:pause millis=\"20\"/>";

        String out = xsl.transform("<in/>", Stylesheets.write(tmp.getRoot(), "utils.xsl", body));

        // log, debug and pause add nothing to the output, and callid is 0. 86400000 ms is one day
        // after the epoch, so 1970-01-02 in UTC. The Base64 round trip keeps the non-ASCII é.
        assertEquals("<p>world,blue,edge,dflt</p><id>0</id><time>1970-01-02</time>"
            + "<t><wrapped><x a=\"1\"/></wrapped></t><b>h\u00e9</b>", out);
    }

    @Test
    public void failStopsTheTransformWithItsText() throws Exception {
        try {
            // The failure text is built from the element content, including the xsl:value-of.
            Stylesheets.run(tmp.getRoot(), "<utils:fail>device <xsl:value-of select=\"/in/@d\"/> refused</utils:fail>", "<in d=\"pe1\"/>");
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("device pe1 refused"));
        }
    }

    @Test
    public void paramRulesAndTypes() throws Exception {
        Parameter yes = new Parameter("FLAG", "java.lang.String", "Yes");
        // "Yes" with return-type boolean comes back as "true".
        assertEquals("true", Stylesheets.run(tmp.getRoot(), "<utils:param name=\"FLAG\" return-type=\"boolean\"/>", "<in/>", yes));
        // Each of these must fail with SafeException: a name with no parameter and no default, the
        // special attribute, and "Yes" read as a number.
        for (String bad : new String[] { "<utils:param name=\"NOPE\"/>", "<utils:param special=\"x\" name=\"FLAG\"/>",
                "<utils:param name=\"FLAG\" return-type=\"number\"/>" }) {
            try {
                Stylesheets.run(tmp.getRoot(), bad, "<in/>", yes);
                fail(bad);
            } catch (SafeException expected) {
            }
        }
    }
}
