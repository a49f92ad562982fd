package com.lanlaria.solution.common.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;

import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.ZippedTestCasePlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules and mistakes of the plsql, ims and safe elements, run by XslUtils as XslProcessor
 * joins it: replayed from a zip by the database replay mode, or live on an in-memory database.
 */
public class DatabaseExtensionsTest {

    /**
     * Only the plsql, ims and safe prefixes are bound, as extension elements. %s takes the
     * template body.
     */
    private static final String STYLESHEET =
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"
        + "    xmlns:plsql=\"com.lanlaria.solution.common.xsl.xalan.XalanPlsqlExtension\"\n"
        + "    xmlns:ims=\"com.lanlaria.solution.common.xsl.xalan.XalanIMSExtension\"\n"
        + "    xmlns:safe=\"com.lanlaria.solution.common.xsl.xalan.XalanSafeExtension\"\n"
        + "    extension-element-prefixes=\"plsql ims safe\">\n"
        + "  <xsl:template match=\"/\"><r>%s</r></xsl:template>\n"
        + "</xsl:stylesheet>\n";
    /**
     * The parameter that picks the database replay mode. This class uses the values replay and
     * exclusive-replay.
     */
    private static final String REPLAY = "TEST_CASE_REPLAY_DATABASE_MODE";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void plsqlCallWithMistypedKindIsRefused() throws Exception {
        String message = failure(replayed("<plsql:call name=\"ims_api.pkg.find\" function-or-procedure=\"proc\"/>"));

        assertTrue(message, message.contains("Illegal value \"proc\" - expecting function, procedure or both"));
    }

    @Test
    public void plsqlReturnParameterMustBeSimple() throws Exception {
        // The saved response gives pot_names a collection type, which a return parameter may not
        // have.
        XslUtils xsl = replayed("<plsql:call name=\"ims_api.pkg.find\" return-parameter=\"pot_names\"/>",
            "001-call-response.txt", "<call name=\"ims_api.pkg.find\"><pot_names type=\"collection\" indexed=\"false\">"
                + "<element index=\"1\" type=\"simple\" data-type=\"VARCHAR2\">pe1</element></pot_names></call>");

        String message = failure(xsl);
        assertTrue(message, message.contains("Return parameters must have a simple type (parameter \"pot_names\""));
    }

    @Test
    public void imsObjectThatIsNotANumberIsRefused() throws Exception {
        String message = failure(replayed("<ims:get_attribute_value object=\"PE-1\" name=\"STATUS\"/>"));

        assertTrue(message, message.contains("\"object\" attribute not valid number for ims:get_attribute_value - PE-1"));
    }

    @Test
    public void imsNoObjectSkipsTheDatabaseAndRefusedLockFails() throws Exception {
        // The zip answers only the lock of object 43, with N. The no_object and NO_OBJECT calls,
        // in either case, get no entry. The expected message shows the element without its wait
        // attribute.
        XslUtils xsl = replayed("<a><ims:get_attribute_value object=\"no_object\" name=\"STATUS\"/></a>"
            + "<b><ims:lock_object object=\"NO_OBJECT\"/></b><ims:lock_object object=\"43\" wait=\"false\"/>",
            "001-lock-object-response.txt", "N");

        String message = failure(xsl);
        assertTrue(message, message.contains("<ims:lock_object object=\"43\"/> returned N"));
    }

    @Test
    public void safeEncodeBase64OutsideValidValuesIsRefused() throws Exception {
        String message = failure(replayed("<safe:sendrequest encode-base-64=\"gzip\"><FUNCTION NAME=\"F\"/></safe:sendrequest>"));

        assertTrue(message, message.contains("Illegal value for <safe:sendrequest encode-base-64=\"gzip\">.  "
            + "Valid values: [none, params]"));
    }

    @Test
    public void safeBatchRequestReadBackAndUnknownCallFailureReplayed() throws Exception {
        // The live run uses an in-memory H2 database in Oracle mode, created by running the stub
        // SQL script. DB_CLOSE_DELAY=-1 keeps it alive between connections. Call id 99 was never
        // sent, so its read-back fails.
        XslUtils live = xslUtils(STYLESHEET.formatted(
            "<xsl:variable name=\"id\"><safe:sendrequest use-batch-table=\"true\" call-name=\"backup\" sync-async=\"sync\">"
            + "<FUNCTION NAME=\"F\"><PARAM TYPE=\"java.lang.String\" NAME=\"X\">cGUx</PARAM></FUNCTION></safe:sendrequest>"
            + "</xsl:variable><safe:getrequestxml call-id=\"{$id}\"/><safe:getrequestxml call-id=\"99\"/>"),
            "JDBC_URL", "jdbc:h2:mem:safebatch;MODE=Oracle;DB_CLOSE_DELAY=-1;"
                + "INIT=RUNSCRIPT FROM 'stubs/axiom/safe/safe-calls.sql'");
        // Captures every database exchange of the live run into capture.zip, to be replayed at the
        // end.
        TestCaseGenerator generator = new TestCaseGenerator(tmp.getRoot(), "capture.zip", null, new Parameter[0], new Counters());
        live.setTestCaseGenerator(generator);

        String message = failure(live);
        // The generator is closed before the zip is opened, so its entries are complete.
        generator.close();
        assertTrue(message, message.contains("No SAFE request found for call id 99"));

        File zip = new File(tmp.getRoot(), "capture.zip");
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The captured read-back of the sent request: the call name, sync mode and parameter
            // must be in it.
            String requestXml = new ZippedTestCasePlayer(zipFile, null).responseTo("002-getcallxml", "1");
            assertTrue(requestXml, requestXml.contains("<CALL NAME=\"backup\">\n\t\t<SYNC/>"));
            assertTrue(requestXml, requestXml.contains("<PARAM NAME=\"X\" TYPE=\"java.lang.String\">cGUx</PARAM>"));
        }
        // Replaying the capture, with no database, must fail with the same message as the live
        // run. The null stylesheet reuses style.xsl as written for the live run.
        assertEquals(message, failure(player(xslUtils(null, REPLAY, "exclusive-replay"), zip)));
    }

    /**
     * XslUtils replaying the body's database work from a zip with the given entries.
     */
    private XslUtils replayed(String body, String... entries) throws Exception {
        TestCaseGenerator generator = new TestCaseGenerator(tmp.getRoot(), "replay.zip", null, new Parameter[0], new Counters());
        // Entries come in pairs, entry name then content. An odd count reads past the end of the
        // array.
        for (int i = 0; i < entries.length; i += 2)
            generator.save(entries[i], entries[i + 1]);
        // Closed before the player opens the zip, so every saved entry is in it.
        generator.close();
        return player(xslUtils(STYLESHEET.formatted(body), REPLAY, "replay"), new File(tmp.getRoot(), "replay.zip"));
    }

    private XslUtils player(XslUtils xsl, File zip) throws Exception {
        xsl.setTestCasePlayer(new ZippedTestCasePlayer(new ZipFile(zip), null));
        return xsl;
    }

    /**
     * XslUtils with the parameters; the stylesheet, when given, is written to style.xsl.
     */
    private XslUtils xslUtils(String stylesheet, String name, String value) throws Exception {
        if (stylesheet != null)
            Files.writeString(new File(tmp.getRoot(), "style.xsl").toPath(), stylesheet);
        return new XslUtils(new Parameter[] { new Parameter(name, String.class.getName(), value) }, null, null, -1);
    }

    /**
     * A transform that succeeds fails the test with its output as the message. The AssertionError
     * is not a SafeException, so it is not caught here.
     */
    private String failure(XslUtils xsl) {
        try {
            fail(xsl.transform("<in/>", new File(tmp.getRoot(), "style.xsl").getPath()));
        } catch (SafeException ex) {
            return ex.getMessage();
        }
        return null;
    }
}
