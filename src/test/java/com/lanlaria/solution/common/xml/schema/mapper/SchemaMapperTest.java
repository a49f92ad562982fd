package com.lanlaria.solution.common.xml.schema.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import axiom.safe.exceptions.SafeException;

import com.lanlaria.solution.Mains;
import com.lanlaria.solution.common.xsl.Stylesheets;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SchemaMapperFrontEnd through &lt;parser:schemamapper&gt; and its main, with schemas annotated
 * with schema-mapper elements.
 */
public class SchemaMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps content in the xs:annotation/xs:appinfo/m:schema-mapper path where the mapping rules
     * are read.
     */
    private static String mapper(String content) {
        return "<xs:annotation><xs:appinfo><m:schema-mapper>" + content + "</m:schema-mapper></xs:appinfo></xs:annotation>";
    }

    /**
     * A schema whose top-level annotation holds the defaults, with one root element, router, whose
     * sequence holds the given elements. The m prefix is bound to the namespace of the
     * schema-mapper elements.
     */
    private static String schema(String defaults, String elements) {
        return "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:m=\"http://www.lanlaria.com/solutions/xml\">"
            + mapper(defaults) + "<xs:element name=\"router\"><xs:complexType><xs:sequence>" + elements
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
    }

    /**
     * hostname maps to class hostname and takes its object name from the element's own text
     * through m:value. For example, R1 becomes the name.
     */
    private static final String HOSTNAME = "<xs:element name=\"hostname\" type=\"xs:string\">"
        + mapper("<m:object><m:class>hostname</m:class><m:name><m:value/></m:name></m:object>") + "</xs:element>";

    @Test
    public void schemamapperMapsADocumentByTheSchemasAnnotations() throws Exception {
        File xsd = tmp.newFile("router.xsd");
        Files.writeString(xsd.toPath(), schema("<m:default-class>element</m:default-class>", HOSTNAME
            + "<xs:element name=\"interface\" maxOccurs=\"unbounded\">" + mapper("<m:object><m:class>interface</m:class><m:name><m:property name=\"if-name\"/></m:name></m:object>")
            + "<xs:complexType><xs:sequence><xs:element name=\"description\" type=\"xs:string\" minOccurs=\"0\">"
            + mapper("<m:object><m:attribute><m:name>description</m:name></m:attribute></m:object>") + "</xs:element></xs:sequence>"
            + "<xs:attribute name=\"name\" type=\"xs:string\">" + mapper("<m:object><m:set-property name=\"if-name\"><m:value/></m:set-property></m:object>") + "</xs:attribute>"
            + "</xs:complexType></xs:element><xs:element name=\"banner\" type=\"xs:string\" minOccurs=\"0\"/>"));
        String xml = "<router><hostname>R1</hostname><interface name=\"Gi0/1\"><description>uplink</description></interface><interface name=\"Gi0/2\"/><banner>hello</banner></router>";

        String out = Stylesheets.run(tmp.getRoot(), "<parser:schemamapper schema=\"" + xsd.getPath() + "\"><xsl:copy-of select=\"/\"/></parser:schemamapper>", xml);

        // Ids number the objects in document order, starting at 1: router-1, hostname-2,
        // interface-3, interface-4, banner-5. router and banner have no object mapping, so they
        // get the default class element. banner, having no name rule, is named "banner: hello"
        // from its element name and text. Each interface's name comes from its name attribute
        // through the if-name property. The second interface has no description, so it gets no
        // attributes block.
        assertEquals("<mapped-schema><searches><object id=\"router-1\" indexed=\"Y\"><class>element</class></object>"
            + "<object id=\"hostname-2\" indexed=\"Y\"><class>hostname</class></object><object id=\"interface-3\" indexed=\"Y\"><class>interface</class></object>"
            + "<object id=\"interface-4\" indexed=\"Y\"><class>interface</class></object><object id=\"banner-5\" indexed=\"Y\"><class>element</class></object></searches>"
            + "<objects><search direct_child=\"Y\" idref=\"router-1\"><object><name>router</name><class>element</class>"
            + "<search direct_child=\"Y\" idref=\"hostname-2\"><object><name>R1</name><class>hostname</class></object></search>"
            + "<search direct_child=\"Y\" idref=\"interface-3\"><object><name>Gi0/1</name><class>interface</class>"
            + "<attributes><attribute><name>description</name><value>uplink</value></attribute></attributes></object></search>"
            + "<search direct_child=\"Y\" idref=\"interface-4\"><object><name>Gi0/2</name><class>interface</class></object></search>"
            + "<search direct_child=\"Y\" idref=\"banner-5\"><object><name>banner: hello</name><class>element</class></object></search>"
            + "</object></search></objects></mapped-schema>", out);
    }

    @Test
    public void unknownDefaultElementIsRefused() throws Exception {
        File xsd = tmp.newFile("router.xsd");
        // default-klass is misspelt on purpose, so the mapper has an unknown element under
        // m:schema-mapper.
        Files.writeString(xsd.toPath(), schema("<m:default-klass>element</m:default-klass>", HOSTNAME));
        try {
            Stylesheets.run(tmp.getRoot(), "<parser:schemamapper schema=\"" + xsd.getPath() + "\"><router/></parser:schemamapper>", "<in/>");
            fail("mapped with a misspelt default");
        } catch (SafeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Expecting <default-class>, <missing-parameter-class>, <exception-class>, <parent-class> or <object>"
                + " under <m:schema-mapper>, found <m:default-klass>"));
        }
    }

    @Test
    public void mainMapsTheFilesAtItsPathsAndWritesTheResultBesideThem() throws Exception {
        // with a display the main would wait for its window to close
        Assume.assumeTrue(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot();
        // On Linux the main's Windows paths are names relative to the working folder
        File configDir = new File(dir, "C:/Projects/Solution_Development/dev/Java/project/Cisco/temp");
        configDir.mkdirs();
        // With backslashes this is a single file name in dir on Linux, while the forward slashes
        // of configDir make nested folders.
        Files.writeString(new File(dir, "C:\\Projects\\Solution_Development\\dev\\Java\\project\\Cisco\\command-ref-xr\\merged\\xr-schema.xsd").toPath(),
            schema("<m:default-class>element</m:default-class>", HOSTNAME));
        // The mapped result is written beside this input, with the name prefixed by mapped-.
        Files.writeString(new File(configDir, "xr-all-trimmed.xml").toPath(), "<router><hostname>R1</hostname></router>");

        Mains run = Mains.run(dir, SchemaMapperFrontEnd.class);

        // The written result is indented; removing whitespace between tags lets the check match a
        // single-line fragment.
        String mapped = Files.readString(new File(configDir, "mapped-xr-all-trimmed.xml").toPath()).replaceAll(">\\s+<", "><");
        assertTrue(mapped, mapped.contains("<search direct_child=\"Y\" idref=\"hostname-2\"><object><name>R1</name><class>hostname</class></object></search>"));
        // it then shows the result in a window, which needs a display
        assertTrue(run.out, run.out.contains("unable to display file"));
    }
}
