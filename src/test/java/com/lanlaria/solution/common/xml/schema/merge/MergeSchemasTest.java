package com.lanlaria.solution.common.xml.schema.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MergeSchemas run as a main with two input schemas and an output file as arguments.
 */
public class MergeSchemasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";

    @Test
    public void mergeKeepsEachSchemasElementsAndNewTypes() throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "old.xsd").toPath(), XS
                + "<xs:element name=\"oldOnly\" type=\"xs:string\"/><xs:element name=\"shared\" type=\"xs:string\"/></xs:schema>");
        Files.writeString(new File(dir, "new.xsd").toPath(), XS
                + "<xs:element name=\"shared\" type=\"xs:int\"/><xs:element name=\"newOnly\" type=\"xs:string\"/></xs:schema>");

        Mains run = Mains.run(dir, MergeSchemas.class, "old.xsd", "new.xsd", "merged.xsd");

        assertEquals(run.out, 0, run.exitCode);
        String merged = Files.readString(new File(dir, "merged.xsd").toPath());
        assertTrue(merged, merged.contains("name=\"oldOnly\""));
        assertTrue(merged, merged.contains("name=\"newOnly\""));
        // shared is in both inputs, and the merged schema keeps the second file's declaration
        // (xs:int).
        assertTrue(merged, merged.contains("<xs:element name=\"shared\" type=\"xs:int\"/>"));
    }

    @Test
    public void missingArgumentPrintsUsage() throws Exception {
        // With one argument of the three needed, the main prints its usage and exits with 1.
        Mains run = Mains.run(tmp.getRoot(), MergeSchemas.class, "old.xsd");

        assertEquals(1, run.exitCode);
        assertTrue(run.out, run.out.contains("file1.xsd file2.xsd output.xsd"));
    }
}
