package com.lanlaria.solution.common.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import axiom.safe.objects.Parameter;

import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.Counters;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCaseGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainQuotesEachArgumentAsJavaLiteral() throws Exception {
        // The arguments are a"b and c\d. Each comes back as a Java literal on its own line, with
        // quote and backslash escaped.
        Mains run = Mains.run(tmp.getRoot(), TestCaseGenerator.class, "a\"b", "c\\d");

        assertEquals(0, run.exitCode);
        assertEquals("\"a\\\"b\"\n\"c\\\\d\"\n", run.out);
    }

    @Test
    public void captureClosesIntoZipThatReplays() throws Exception {
        TestCaseGenerator generator = new TestCaseGenerator(tmp.getRoot(), "Req-7-test-capture.zip", null, new Parameter[0], new Counters());
        // The first number counted here comes out as "001", as asserted below.
        String prefix = generator.counter("protocols", 3) + "-ftp-delete";
        generator.save(prefix + "-request.txt", "file.txt");
        generator.save(prefix + "-response.txt", "true");
        // The zip is written on close, so it is opened only after.
        generator.close();

        File zip = new File(tmp.getRoot(), "Req-7-test-capture.zip");
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("META-INF/FS-FRAMEWORK.MF"));
            ZippedTestCasePlayer player = new ZippedTestCasePlayer(zipFile, null);
            assertEquals("001-ftp-delete", prefix);
            // The player answers a request made under the prefix with the recorded response.
            assertEquals("true", player.responseTo(prefix, "file.txt"));
        }
    }
}
