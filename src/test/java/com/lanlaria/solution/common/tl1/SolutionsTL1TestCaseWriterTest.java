package com.lanlaria.solution.common.tl1;

import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.freePort;
import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.response;
import static com.lanlaria.solution.common.xsl.XalanTL1ExtensionTest.startElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.testing.telnet.CodedReplyMaker;
import com.lanlaria.solution.common.testing.telnet.TelnetSimulator;
import com.lanlaria.solution.functions.XslProcessor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A tl1 run of XslProcessor captured against a TL1 element simulated on 127.0.0.1, then replayed
 * from the capture with no element.
 */
public class SolutionsTL1TestCaseWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void captureOfTl1RunReplaysWithoutElement() throws Exception {
        // No greeting, so the capture's first response is empty.
        CodedReplyMaker element = new CodedReplyMaker("");
        // The reply maker sees requests without the ';' the client sends, while the capture keeps
        // it. The login uses USERNAME and PASSWORD from the resource in function.xml.
        element.addRequest("ACT-USER::admin:act::secret", response("act", "COMPLD"));
        // Ctag 7 is the one the stylesheet's command carries.
        element.addRequest("RTRV-EQPT::SLOT-1:7", response("7", "COMPLD", "\"SLOT-1:OC48:PST=IS-NR\""));
        // The logout, which the run sends last.
        element.addRequest("CANC-USER::admin:canc", response("canc", "COMPLD"));
        int port = freePort();
        TelnetSimulator simulator = startElement(element, port);
        // resource="NE1" names the RESOURCE in function.xml that gives the element's address and
        // login.
        Files.writeString(new File(tmp.getRoot(), "tl1.xsl").toPath(),
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"
            + "    xmlns:tl1=\"com.lanlaria.solution.common.xsl.xalan.XalanTL1Extension\" extension-element-prefixes=\"tl1\">\n"
            + "  <xsl:template match=\"/\"><tl1:command resource=\"NE1\">RTRV-EQPT::SLOT-1:7;</tl1:command></xsl:template>\n"
            + "</xsl:stylesheet>\n");
        Files.writeString(new File(tmp.getRoot(), "function.xml").toPath(),
            "<input><CALL><FUNCTION NAME=\"XslProcessor\"><RESOURCE NAME=\"NE1\"><TARGET VALUE=\"127.0.0.1\"/>"
            + "<SERVERPORT VALUE=\"" + port + "\"/><PARAM TYPE=\"java.lang.String\" NAME=\"USERNAME\">admin</PARAM>"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"PASSWORD\">secret</PARAM></RESOURCE>"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"XSL_FILE\">tl1.xsl</PARAM>"
            + "<PARAM TYPE=\"java.lang.String\" NAME=\"CAPTURE_TEST_CASE\">yes</PARAM></FUNCTION></CALL></input>");

        Mains capture;
        // The simulator stops even when the run throws.
        try {
            capture = Mains.run(tmp.getRoot(), XslProcessor.class, "function.xml");
        }
        finally {
            simulator.stop();
        }
        // Mismatches kept on the simulator's thread surface here, after the run.
        element.firstException();
        element.checkFinished();
        assertEquals(capture.out, 0, capture.exitCode);
        File captureZip = new File(tmp.getRoot(), "XslProcessor-0-test-capture.zip");
        String response;
        try (ZipFile zip = new ZipFile(captureZip)) {
            // Numbering starts with the greeting at 000. The equipment query is 002 and the logout
            // 003.
            assertEquals("", read(zip, "tl1-capture-1/000-response.txt"));
            assertEquals("RTRV-EQPT::SLOT-1:7;", read(zip, "tl1-capture-1/002-request.txt"));
            assertEquals(response("7", "COMPLD", "\"SLOT-1:OC48:PST=IS-NR\""), read(zip, "tl1-capture-1/002-response.txt"));
            assertEquals("CANC-USER::admin:canc;", read(zip, "tl1-capture-1/003-request.txt"));
            // The stylesheet's own response, kept to compare with the replay's.
            response = read(zip, "001-tl1-response.txt");
        }

        // Naming the capture zip instead of function.xml replays it with no element listening.
        Mains replay = Mains.run(tmp.getRoot(), XslProcessor.class, captureZip.getName());

        assertEquals(replay.out, 0, replay.exitCode);
        // The replay answers through a TelnetSimulator fed from the capture.
        assertTrue(replay.out, replay.out.contains("TelnetSimulator: Received: RTRV-EQPT::SLOT-1:7"));
        try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "XslProcessor-0-replay.zip"))) {
            assertEquals(response, read(zip, "001-tl1-response.txt"));
        }
    }

    @Test
    public void missingCaptureIsReported() throws Exception {
        // No such capture exists in the folder.
        Mains replay = Mains.run(tmp.getRoot(), XslProcessor.class, "XslProcessor-9-test-capture.zip");

        // Exit code 1, with the absolute path of the missing file in the output.
        assertEquals(1, replay.exitCode);
        assertTrue(replay.out, replay.out.contains("Test case replay file not found: "
            + new File(tmp.getRoot(), "XslProcessor-9-test-capture.zip").getAbsolutePath()));
    }

    private String read(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
