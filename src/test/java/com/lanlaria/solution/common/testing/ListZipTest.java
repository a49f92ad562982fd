package com.lanlaria.solution.common.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsEachEntryWithItsTime() throws Exception {
        File zip = new File(tmp.getRoot(), "some.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] { "function.xml", "001-telnet-request.txt" }) {
                ZipEntry entry = new ZipEntry(name);
                // Zip entry times are stored as local time to two seconds, so an even second in
                // the default zone comes back unchanged.
                entry.setTime(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2020/05/04 03:02:02").getTime());
                out.putNextEntry(entry);
                out.closeEntry();
            }
        }

        Mains run = Mains.run(tmp.getRoot(), ListZip.class, "some.zip");

        assertEquals(0, run.exitCode);
        // Names are padded to the longest one, the 22-character "001-telnet-request.txt", plus one
        // space, so "function.xml" is followed by 11 spaces.
        assertTrue(run.out, run.out.contains("function.xml           2020/05/04 03:02:02\n"));
        assertTrue(run.out, run.out.contains("001-telnet-request.txt 2020/05/04 03:02:02\n"));
    }
}
