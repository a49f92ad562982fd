package com.lanlaria.solution.common.telnet.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;

import com.lanlaria.solution.common.xsl.Stylesheets;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigMapperFrontEnd and ConfigMapper through &lt;parser:configmapper&gt;, with mapping files that
 * the tests write.
 */
public class ConfigMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps the config by a mapping file holding the elements, and returns the result.
     */
    private String map(String mappings, String config) throws Exception {
        // Each call writes a fresh file, so no test sees another test's mappings.
        File file = tmp.newFile();
        Files.writeString(file.toPath(), "<command-mappings>" + mappings + "</command-mappings>");
        // The config goes in as an XPath string literal inside an XML attribute. A raw newline
        // there would become a space when the attribute is read, so it is written as a character
        // reference. The config must hold no apostrophe, which would end the literal.
        String select = "'" + config.replace("\n", "&#10;") + "'";
        return Stylesheets.run(tmp.getRoot(), "<parser:configmapper commands=\"" + file.getPath() + "\" select=\"" + select + "\"/>", "<in/>");
    }

    @Test
    public void configmapperMapsLinesToObjectsInModesAndTheRestToTheDefaultClass() throws Exception {
        // The <import> below pulls this file in, adding the hostname mapping for config mode.
        File more = tmp.newFile("more-mappings.xml");
        Files.writeString(more.toPath(), "<command-mappings><command-mapping mode=\"config\"><command>hostname</command>"
            + "<class>hostname</class><name><value/></name></command-mapping></command-mappings>");
        // Lines starting "Building" or "!" are comments and give no object, and "!" also leaves
        // the current mode. A leading "no" is stripped and adds negated=yes. Access-list lines are
        // grouped under a parent object named by their first word after the command.
        String out = map("<initial-mode>config</initial-mode><default-class>config-line</default-class><object config-line-attribute=\"line\"/>"
            + "<command-mapping comment=\"yes\"><command>Building</command></command-mapping>"
            + "<command-mapping comment=\"yes\" exit-mode=\"yes\"><command>!</command></command-mapping>"
            + "<command-prefix><command>no</command><attribute><name>negated</name><value>yes</value></attribute></command-prefix>"
            + "<command-mapping mode=\"config\" set-mode=\"interface\"><command>interface</command><class>interface</class><name><value/></name></command-mapping>"
            + "<command-mapping mode=\"interface\"><command>description</command><attribute><name>description</name></attribute></command-mapping>"
            + "<command-mapping mode=\"interface\"><command>shutdown</command><class>admin-state</class><name>shutdown</name></command-mapping>"
            + "<command-group><command>access-list</command><parent-class>access-list</parent-class><class>acl-entry</class>"
            + "<name><property name=\"1\"/></name></command-group>"
            + "<import name=\"" + more.getPath() + "\"/>",
            "Building configuration...\nhostname R1\ninterface Gi0/1\n description uplink to core\n no shutdown\ninterface Gi0/2\n shutdown\n!\n"
            + "access-list 10 permit 10.0.0.0 0.255.255.255\naccess-list 10 deny any\naccess-list 20 permit any\nip classless\n");

        // The hostname object opens the output under <searches>, and its id is the whole line.
        assertTrue(out, out.startsWith("<config><searches><object id=\"hostname R1\" indexed=\"Y\" max_objects=\"1\"><class>hostname</class>"
            + "<attributes><attribute><name>line</name><value>hostname R1</value></attribute></attributes></object>"));
        assertTrue(out, out.contains("<objects><search direct_child=\"Y\" idref=\"hostname R1\"><object><name>R1</name><class>hostname</class>"));
        // a prefixed line in the interface's mode, and the next interface line leaving that mode
        assertTrue(out, out.contains("<object><name>Gi0/1</name><class>interface</class><attributes><attribute><name>line</name><value>interface Gi0/1</value></attribute>"
            + "<attribute><name>description</name><value>uplink to core</value></attribute></attributes>"
            + "<search direct_child=\"Y\" idref=\"no shutdown\"><object><name>shutdown</name><class>admin-state</class><attributes>"
            + "<attribute><name>line</name><value>no shutdown</value></attribute><attribute><name>negated</name><value>yes</value></attribute></attributes>"
            + "</object></search></object></search><search direct_child=\"Y\" idref=\"interface Gi0/2\">"));
        assertTrue(out, out.contains("<object><name>10</name><class>access-list</class><search direct_child=\"Y\" idref=\"access-list 10 permit 10.0.0.0 0.255.255.255\">"
            + "<object><name>001: access-list 10 permit 10.0.0.0 0.255.255.255</name><class>acl-entry</class>"));
        assertTrue(out, out.contains("<object><name>002: access-list 10 deny any</name>"));
        assertTrue(out, out.contains("<object><name>20</name><class>access-list</class>"));
        assertTrue(out, out.endsWith("<search direct_child=\"Y\" idref=\"ip classless\"><object><name>0012: ip classless</name><class>config-line</class>"
            + "<attributes><attribute><name>line</name><value>ip classless</value></attribute></attributes></object></search></objects></config>"));
        // Comment lines leave no trace in the output.
        assertFalse(out, out.contains("Building"));
    }

    @Test
    public void filtersChooseAmongMappingsAndModelessMappingsApplyInEveryMode() throws Exception {
        // With case-insensitive options, "Vlan" and "LOGGING" still match. Both vlan mappings
        // match the first line, and only the <matches> filter sends "Vlan 10 name users" to
        // named-vlan and "vlan 20" to vlan. The logging mapping has no mode and still applies in
        // mode top.
        String out = map("<options-case-insensitive/><initial-mode>top</initial-mode><default-class>line</default-class>"
            + "<command-mapping mode=\"top\"><command>VLAN</command><matches>vlan \\d+ name .*</matches><class>named-vlan</class><name><property name=\"1\"/></name></command-mapping>"
            + "<command-mapping mode=\"top\"><command>vlan</command><class>vlan</class><name><property name=\"1\"/></name></command-mapping>"
            + "<command-mapping><command>logging</command><class>logging</class><name><value/></name></command-mapping>",
            "Vlan 10 name users\nvlan 20\nLOGGING host 10.0.0.9\n");

        assertTrue(out, out.contains("<object><name>10</name><class>named-vlan</class></object>"));
        assertTrue(out, out.contains("<object><name>20</name><class>vlan</class></object>"));
        // <value/> names the object by the rest of the line after the command, and <property
        // name="1"/> by the first word after it.
        assertTrue(out, out.contains("<object><name>host 10.0.0.9</name><class>logging</class></object>"));
    }

    @Test
    public void mappingFileWithoutInitialModeIsRefused() throws Exception {
        try {
            // The mappings use a mode, yet without <initial-mode> the whole file is refused.
            map("<default-class>line</default-class><command-mapping mode=\"top\"><command>vlan</command></command-mapping>", "vlan 1\n");
            fail("mapped without an initial mode");
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Missing <initial-mode> under <command-mappings>"));
        }
    }
}
