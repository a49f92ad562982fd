package com.lanlaria.solution.common.xsl;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.safe.Function;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Writes test stylesheets that bind each extension prefix to its forwarder class, and runs them
 * through XslUtils as the program does: on their own, or over the resources and parameters of a
 * function XML, as XslProcessor does.
 */
public class Stylesheets {

    /**
     * Each pair is a prefix and the middle of its forwarder's name. For example, utils binds to
     * com.lanlaria.solution.common.xsl.xalan.XalanUtilsExtension.
     */
    private static final String[][] FORWARDERS = {
        { "utils", "Utils" }, { "control", "Control" }, { "event", "Event" }, { "regex", "Regex" },
        { "ip", "Ip" }, { "file", "File" }, { "allocation", "Allocation" }, { "splitter", "Splitter" },
        { "upload", "Upload" }, { "jms", "JMS" }, { "snmp", "Snmp" }, { "tl1", "TL1" },
        { "telnet", "Telnet" }, { "parser", "Parser" }, { "plsql", "Plsql" }, { "ims", "IMS" },
        { "safe", "Safe" }, { "ftp", "Ftp" }, { "net", "Net" }, { "protocol", "Protocol" },
    };

    private final File dir;
    /**
     * Numbers the style files written by run(function, templateBody), so each run compiles a new
     * file.
     */
    private int runs;

    Stylesheets(File dir) {
        this.dir = dir;
    }

    /**
     * A stylesheet holding the top level elements, with every extension prefix bound (and s for
     * the SOAP envelope).
     */
    private static String stylesheetWith(String topLevel) {
        // s is bound only so SOAP envelope elements can be written as literal results. It is
        // excluded from the result prefixes and is not an extension prefix.
        StringBuilder buf = new StringBuilder("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        StringBuilder prefixes = new StringBuilder();
        for (String[] forwarder : FORWARDERS) {
            buf.append(" xmlns:").append(forwarder[0]).append("=\"com.lanlaria.solution.common.xsl.xalan.Xalan")
                .append(forwarder[1]).append("Extension\"");
            prefixes.append(forwarder[0]).append(' ');
        }
        // trim drops the space left after the last prefix.
        return buf.append(" exclude-result-prefixes=\"s\" extension-element-prefixes=\"").append(prefixes.toString().trim()).append("\">")
            .append(topLevel).append("</xsl:stylesheet>").toString();
    }

    /**
     * A stylesheet whose template for "/" holds body, with method xml (no declaration) output.
     */
    public static String stylesheet(String body) {
        return stylesheetWith("<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/\">" + body + "</xsl:template>");
    }

    /**
     * Writes the stylesheet for body into dir as name, and returns its path.
     */
    public static String write(File dir, String name, String body) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), stylesheet(body));
        return file.getPath();
    }

    /**
     * Runs the stylesheet for body on the input with the parameters. Each run writes a file of its
     * own, as XslUtils keeps compiled stylesheets by file name.
     */
    public static String run(File dir, String body, String xml, Parameter... params) throws Exception {
        // createTempFile gives a fresh name in dir on every call. The file stays there after the
        // run.
        String name = File.createTempFile("test", ".xsl", dir).getName();
        return new XslUtils(params, null, null, -1).transform(xml, write(dir, name, body));
    }

    /**
     * @param function the RESOURCE and PARAM elements of the function
     * @param templateBody the body of the stylesheet's template for "/", inside &lt;out&gt;
     */
    String run(String function, String templateBody) throws Exception {
        // The function is wrapped as a one-function call so it is parsed as a function XML.
        // "function.xml" only labels it.
        String functionXml = "<input><CALL><FUNCTION NAME=\"f\">" + function + "</FUNCTION></CALL></input>";
        Function parsed = CallUtils.parseFunctionXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(functionXml))).getDocumentElement(), "function.xml");
        XslUtils xsl = new XslUtils(parsed.getParameters(), null, null, -1);
        // Resources are registered by name, which is how resource="..." attributes in the
        // stylesheet find them.
        for (Resource res : parsed.getResources())
            xsl.addResource(res.getName(), res);
        // a new file each time: XslUtils keeps compiled stylesheets by file name
        File style = write("style" + (++runs) + ".xsl", "<xsl:template match=\"/\"><out>" + templateBody + "</out></xsl:template>");
        return xsl.transform("<input/>", style.getPath());
    }

    /**
     * Writes a stylesheet with the given top level elements.
     */
    File write(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), stylesheetWith(content));
        return file;
    }

    static String resource(String name, String target, String... params) {
        // params come in pairs of PARAM name then value. An odd count reads past the end.
        StringBuilder buf = new StringBuilder("<RESOURCE NAME=\"" + name + "\"><TARGET VALUE=\"" + target + "\"/>");
        for (int i = 0; i < params.length; i += 2)
            buf.append(param(params[i], params[i + 1]));
        return buf.append("</RESOURCE>").toString();
    }

    static String param(String name, String value) {
        return "<PARAM TYPE=\"java.lang.String\" NAME=\"" + name + "\">" + value + "</PARAM>";
    }

    /**
     * @return the exception and its causes, one a line
     */
    static String failure(Exception ex) {
        StringBuilder buf = new StringBuilder();
        // Walks the whole cause chain, so checks can match a message held by a nested cause.
        for (Throwable t = ex; t != null; t = t.getCause())
            buf.append(t).append('\n');
        return buf.toString();
    }
}
