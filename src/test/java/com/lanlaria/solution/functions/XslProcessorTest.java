package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.xsl.Stylesheets;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XslProcessor run by SolutionsFunction.standardMain from a function.xml, as the README shows, and
 * from the capture zip of such a run.
 */
public class XslProcessorTest {

    /**
     * The call gives resource PE with ROLE edge, plus XSL_FILE and GREETING. NAME is not in it and
     * comes only from the command line.
     */
    private static final String FUNCTION_XML = "<input><CALL><FUNCTION NAME=\"com.lanlaria.solution.functions.XslProcessor\">"
        + "<RESOURCE NAME=\"PE\"><TARGET VALUE=\"router1\"/><PARAM TYPE=\"java.lang.String\" NAME=\"ROLE\">edge</PARAM></RESOURCE>"
        + "<PARAM TYPE=\"java.lang.String\" NAME=\"XSL_FILE\">hello.xsl</PARAM>"
        + "<PARAM TYPE=\"java.lang.String\" NAME=\"GREETING\">Hello</PARAM></FUNCTION></CALL></input>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void functionXmlRunPrintsTheTransformedTextAndItsCaptureReplays() throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "function.xml").toPath(), FUNCTION_XML);
        // The stylesheet combines GREETING, NAME and PE's ROLE into "Hello, world (edge)".
        Stylesheets.write(dir, "hello.xsl", "<greeting><utils:param name=\"GREETING\"/>, <utils:param name=\"NAME\"/>"
            + " (<utils:param resource=\"PE\" name=\"ROLE\"/>)</greeting>");

        // CAPTURE_TEST_CASE=YES with REQUEST_NAME=Hello makes the run write
        // "Hello-0-test-capture.zip" (checked below).
        Mains run = Mains.run(dir, XslProcessor.class, "function.xml", "NAME=world", "dbLevel=0",
            "CAPTURE_TEST_CASE=YES", "REQUEST_NAME=Hello");

        assertEquals(run.out, 0, run.exitCode);
        assertTrue(run.out, run.out.startsWith("<greeting>Hello, world (edge)</greeting>\n"));
        File zip = new File(dir, "Hello-0-test-capture.zip");
        assertTrue(zip.exists());

        // The replay folder holds only the zip, so the result cannot come from function.xml or
        // hello.xsl.
        File replayDir = tmp.newFolder("replay");
        Files.copy(zip.toPath(), new File(replayDir, zip.getName()).toPath());
        // NAME is not passed again, yet "world" still appears, so the capture holds the
        // command-line parameters too.
        Mains replay = Mains.run(replayDir, XslProcessor.class, zip.getName(), "dbLevel=0");
        assertTrue(replay.out, replay.out.startsWith("<greeting>Hello, world (edge)</greeting>\n"));
    }

    @Test
    public void argumentWithoutValueIsRefused() throws Exception {
        Files.writeString(new File(tmp.getRoot(), "function.xml").toPath(), FUNCTION_XML);

        // "NAME" has no '=', so it must be refused with a message naming it.
        Mains run = Mains.run(tmp.getRoot(), XslProcessor.class, "function.xml", "NAME");

        assertTrue(run.out, run.out.contains("Command-line arguments should be of format PARAM_NAME[:TYPE]=VALUE - NAME"));
    }
}
