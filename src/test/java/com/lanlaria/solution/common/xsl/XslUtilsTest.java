package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;

import com.lanlaria.solution.Mains;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XslUtils as its main and its callers run it: the stylesheet validated against the shipped
 * schemas, extension elements dispatched to their implementation classes.
 */
public class XslUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheTransformsResult() throws Exception {
        // The input attribute "hi" is base64-encoded to "aGk=", and main prints the transform
        // result followed by a newline.
        Stylesheets.write(tmp.getRoot(), "style.xsl", "<out><utils:base64encode select=\"string(/in/@v)\"/></out>");
        Files.writeString(new File(tmp.getRoot(), "input.xml").toPath(), "<in v=\"hi\"/>");

        Mains run = Mains.run(tmp.getRoot(), XslUtils.class, "style.xsl", "input.xml");

        // Passing run.out as the message shows what the program printed when the exit code is not
        // 0.
        assertEquals(run.out, 0, run.exitCode);
        assertEquals("<out>aGk=</out>\n", run.out);
    }

    @Test
    public void missingMandatoryAttributeNamesIt() throws Exception {
        try {
            // A utils:transform without href must fail, and the message must name both the
            // attribute and the element.
            Stylesheets.run(tmp.getRoot(), "<utils:transform/>", "<in/>");
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"href\" attribute must be specified for utils:transform"));
        }
    }

    @Test
    public void stylesheetThatFailsValidationIsRefusedUnlessValidationIsOff() throws Exception {
        // A literal result element as the stylesheet root is valid XSLT 1.0, but the shipped
        // schemas refuse it, and the error names the "out" element.
        String literalRoot = "<out xsl:version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">x</out>";
        File xsl = new File(tmp.getRoot(), "literal.xsl");
        Files.writeString(xsl.toPath(), literalRoot);
        try {
            new XslUtils(null, null, null, -1).transform("<in/>", xsl.getPath());
            fail();
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("out"));
        }

        // With XSL_VALIDATE_SCHEMA set to "no", the same file transforms; endsWith leaves room for
        // anything written before the result element.
        Parameter off = new Parameter(XslUtils.XSL_VALIDATE_SCHEMA, "java.lang.String", "no");
        assertTrue(new XslUtils(new Parameter[] { off }, null, null, -1).transform("<in/>", xsl.getPath()).endsWith("<out>x</out>"));
    }
}
