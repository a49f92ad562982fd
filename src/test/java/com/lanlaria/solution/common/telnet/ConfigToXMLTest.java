package com.lanlaria.solution.common.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanlaria.solution.Mains;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigToXML's main, on files that it reads from its working folder.
 */
public class ConfigToXMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainWritesTheConfigAsXmlBesideIt() throws Exception {
        File dir = tmp.getRoot();
        // main takes no arguments and reads these two fixed file names from its working folder.
        // That is why Mains.run gets the folder.
        Files.writeString(new File(dir, "nortel-show-running.conf").toPath(),
            "config sys set name core-1\nconfig vlan 10 create byport 1\n");
        Files.writeString(new File(dir, "NortelConfigCommands.xml").toPath(),
            "<commands><command name=\"config\"><continuation value=\"1\"/><option name=\"create\" params=\"1\"/></command></commands>");

        Mains run = Mains.run(dir, ConfigToXML.class);

        // run.out is the message, so a failing run shows what main printed.
        assertEquals(run.out, 0, run.exitCode);
        String xml = Files.readString(new File(dir, "nortel-show-running.xml").toPath()).replaceAll(">\\s+<", "><");
        // The name takes the first two words of the line ("config sys"), and tail holds the rest.
        assertTrue(xml, xml.startsWith("<config device=\"a router\"><command name=\"config sys\" config=\"config sys set name core-1\" tail=\"set name core-1\">"));
        // Parameter indexes count words from the start of the line: index 2 is "10" and index 3 is
        // "create". The option "create" with params 1 takes the next word, "byport".
        assertTrue(xml, xml.contains("<command name=\"config vlan\" config=\"config vlan 10 create byport 1\" tail=\"10 create byport 1\">"
            + "<parameter index=\"2\">10</parameter><create>byport</create><parameter index=\"3\">create</parameter>"));
    }

    @Test
    public void mainWithoutTheCommandsFileSaysSo() throws Exception {
        Files.writeString(new File(tmp.getRoot(), "nortel-show-running.conf").toPath(), "config sys set name core-1\n");

        Mains run = Mains.run(tmp.getRoot(), ConfigToXML.class);

        // Only a non-zero exit is required, not a particular code.
        assertNotEquals(0, run.exitCode);
        assertTrue(run.out, run.out.contains("Command list file NortelConfigCommands.xml not found"));
    }
}
