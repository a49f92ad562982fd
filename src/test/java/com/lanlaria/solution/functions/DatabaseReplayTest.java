package com.lanlaria.solution.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import axiom.safe.objects.Parameter;

import com.lanlaria.solution.common.Counters;
import com.lanlaria.solution.common.testing.TestCaseGenerator;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database jobs of stylesheets run by XslProcessor: replayed from a capture zip named by
 * TEST_CASE_REPLAY_FILE (no Oracle here), and the safe namespace once live on an in-memory
 * database made from the host's tables in stubs/.
 */
public class DatabaseReplayTest {

    /**
     * Each extension namespace is also listed in extension-element-prefixes, so plsql:, ims: and
     * safe: elements run as extensions rather than being copied as literal output. %s takes the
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void plsqlCallExecAndSelectReplayed() throws Exception {
        // Response entries are numbered in the order the stylesheet makes its calls. The first
        // call copies the whole captured response into the output, while the second returns only
        // pon_count through return-parameter.
        File zip = captureZip("job.xsl",
            "<plsql:call name=\"ims_api.pkg_ip_utils.usable_addresses\" pis_name=\"192.168.0.0/30\"/>"
            + "<count><plsql:call name=\"ims_api.pkg_ip_utils.usable_addresses\" return-parameter=\"pon_count\">"
            + "<pis_name>10.0.0.0/30</pis_name></plsql:call></count>"
            + "<site><plsql:exec out-parameter=\"true\">BEGIN ? := custom.pkg_site.site_name(42); END;</plsql:exec></site>"
            + "<plsql:select>SELECT object_id, name FROM ims.objects WHERE object_id = 42</plsql:select>",
            "001-call-response.txt", "<call name=\"ims_api.pkg_ip_utils.usable_addresses\">"
                + "<pon_count type=\"simple\" data-type=\"NUMBER\">2</pon_count>"
                + "<pot_addresses type=\"collection\" indexed=\"false\" count=\"2\">"
                + "<element index=\"1\" type=\"simple\" data-type=\"VARCHAR2\">192.168.0.1</element>"
                + "<element index=\"2\" type=\"simple\" data-type=\"VARCHAR2\">192.168.0.2</element>"
                + "</pot_addresses></call>",
            "002-call-response.txt", "<call name=\"ims_api.pkg_ip_utils.usable_addresses\">"
                + "<pon_count type=\"simple\" data-type=\"NUMBER\">2</pon_count></call>",
            "003-exec-response.txt", "Core-7",
            "004-select-response.txt", "<result-set><row><object_id index=\"1\">42</object_id>"
                + "<name index=\"2\">pe1</name></row></result-set>");

        // With no database reachable, every answer in this run has to come from the zip entries
        // above.
        String out = replay(zip, "TEST_CASE_REPLAY_DATABASE_MODE", "exclusive-replay");

        // Attributes come out in alphabetical order, not the order of the captured response, so
        // the expected text lists them that way.
        assertTrue(out, out.contains("<pot_addresses count=\"2\" indexed=\"false\" type=\"collection\">"
            + "<element data-type=\"VARCHAR2\" index=\"1\" type=\"simple\">192.168.0.1</element>"));
        assertTrue(out, out.contains("<count>2</count><site>Core-7</site><result-set><row>"
            + "<object_id index=\"1\">42</object_id><name index=\"2\">pe1</name></row></result-set></r>"));
    }

    @Test
    public void imsAttributesAndLocksReplayed() throws Exception {
        // Entry 001 holds what the set call sent: object and name joined as "42-STATUS", then the
        // value on the next line. The next three entries are replies.
        File zip = captureZip("job.xsl",
            "<ims:set_attribute_value object=\"42\" name=\"STATUS\" commit=\"true\">Active</ims:set_attribute_value>"
            + "<status><ims:get_attribute_value object=\"42\" name=\"STATUS\"/></status>"
            + "<locked><ims:lock_object object=\"42\" wait=\"false\" return-type=\"boolean\"/></locked>"
            + "<busy><ims:lock_object object=\"43\" wait=\"false\" return-type=\"boolean\"/></busy>",
            "001-set-attribute-value.txt", "42-STATUS\nActive",
            "002-get-attribute-value-response.txt", "Active",
            "003-lock-object-response.txt", "Y",
            "004-lock-object-response.txt", "N");

        // Replay here is selected through TEST_CASE_REPLAY_DATABASE, not the mode parameter the
        // other two tests use.
        String out = replay(zip, "TEST_CASE_REPLAY_DATABASE", "N");

        // The lock replies "Y" and "N" become true and false because return-type is boolean.
        assertTrue(out, out.endsWith("<r><status>Active</status><locked>true</locked><busy>false</busy></r>"));
    }

    @Test
    public void safeRequestQueuedLiveThenReplayedFromItsCapture() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the run closes its
        // connection, so the check below still finds the queued row. INIT runs the stub script on
        // every connection, and its path is relative to the working directory.
        String jdbcUrl = "jdbc:h2:mem:safejob;MODE=Oracle;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'stubs/axiom/safe/safe-calls.sql'";
        File xsl = tmp.newFile("safe.xsl");
        // sendrequest's result is held in $id, which then fetches the stored request back through
        // getrequestxml.
        Files.writeString(xsl.toPath(), String.format(STYLESHEET,
            "<xsl:variable name=\"id\"><safe:sendrequest sync-async=\"async\" priority=\"high\" encode-base-64=\"params\">"
            + "<FUNCTION NAME=\"XslProcessor\" TYPE=\"FUNCTION\"><PARAM TYPE=\"java.lang.String\" NAME=\"DEVICE\">pe1</PARAM>"
            + "</FUNCTION></safe:sendrequest></xsl:variable>"
            + "<id><xsl:value-of select=\"$id\"/></id><safe:getrequestxml call-id=\"{$id}\"/>"));
        File captures = tmp.newFolder("captures");

        // The live run queues into H2 and writes its capture zip into captures/.
        String live = run(new Parameter[] {
            param("XSL_FILE", xsl.getPath()), param("JDBC_URL", jdbcUrl),
            param("CAPTURE_TEST_CASE", "Y"), param("CAPTURE_TEST_CASE_DIRECTORY", captures.getPath()) });

        // The expected request shows the call name built from call id 1 and priority "high" stored
        // as 3. DEVICE pe1 arrives as cGUx because encode-base-64 is "params".
        String request = "<SAFE>\n\t<CALL NAME=\"call00001\">\n\t\t<ASYNC/>\n\t\t<TIMEOUT VALUE=\"0\"/>\n"
            + "\t\t<RETRIES VALUE=\"0\"/>\n\t\t<PRIORITY VALUE=\"3\"/>\n"
            + "\t\t<FUNCTION NAME=\"XslProcessor\" TYPE=\"FUNCTION\"><PARAM NAME=\"DEVICE\" TYPE=\"java.lang.String\">cGUx</PARAM>"
            + "</FUNCTION>\n\t</CALL>\n</SAFE>";
        assertTrue(live, live.endsWith("<r><id>1</id>" + request + "</r>"));
        // A fresh connection to the same named in-memory database must see the row the run
        // inserted.
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             ResultSet rs = connection.createStatement().executeQuery(
                 "SELECT call_name, sync_async, priority FROM axiom.safe_calls WHERE call_id = 1")) {
            assertTrue(rs.next());
            assertEquals("call00001 ASYNC 3", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        }

        // The live run must have written exactly one capture zip.
        File[] zips = captures.listFiles();
        assertEquals(1, zips.length);
        // Replaying that capture with capturing off must reproduce the live output exactly.
        assertEquals(live, replay(zips[0], "TEST_CASE_REPLAY_DATABASE_MODE", "exclusive-replay",
                                  "CAPTURE_TEST_CASE", "N"));
    }

    /**
     * A capture zip as SolutionsFunction and the callers write it: function.xml, input.xsl and
     * the named entries.
     */
    private File captureZip(String xslFile, String body, String... entries) throws Exception {
        // The zip is written into the temporary root under this name, and the file is handed back
        // only after close().
        TestCaseGenerator generator = new TestCaseGenerator(tmp.getRoot(), "Job-1-test-capture.zip", null,
                                                            new Parameter[0], new Counters());
        generator.save("function.xml", "<input><CALL><FUNCTION NAME=\"" + XslProcessor.class.getName() + "\">"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"XSL_FILE\">" + xslFile + "</PARAM></FUNCTION></CALL></input>");
        generator.save("input.xsl", String.format(STYLESHEET, body));
        // Entries alternate name and content, so an odd count fails on entries[i + 1].
        for (int i = 0; i < entries.length; i += 2)
            generator.save(entries[i], entries[i + 1]);
        generator.close();
        return new File(tmp.getRoot(), "Job-1-test-capture.zip");
    }

    private String replay(File zip, String... nameValues) throws Exception {
        // Slot 0 is the replay file, and the rest are name/value pairs, so nameValues must have an
        // even length.
        Parameter[] params = new Parameter[1 + nameValues.length / 2];
        params[0] = param(SolutionsFunction.PARAM_TEST_CASE_REPLAY_FILE, zip.getPath());
        for (int i = 0; i < nameValues.length; i += 2)
            params[1 + i / 2] = param(nameValues[i], nameValues[i + 1]);
        return run(params);
    }

    /**
     * Runs XslProcessor locally, as standardMain does, and returns the transform's result.
     */
    private String run(Parameter[] params) throws Exception {
        XslProcessor processor = new XslProcessor();
        // runningLocal is set before execute, matching how standardMain runs it.
        processor.runningLocal = true;
        return (String) processor.execute(params);
    }

    private static Parameter param(String name, String value) {
        return new Parameter(name, String.class.getName(), value);
    }
}
