package com.lanlaria.solution.common.xsl;

import axiom.safe.objects.Parameter;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes test stylesheets that bind each extension prefix to its forwarder class, and runs them
 * through XslUtils as the program does.
 */
public class Stylesheets {

    private static final String[][] FORWARDERS = {
        { "utils", "Utils" }, { "control", "Control" }, { "event", "Event" }, { "regex", "Regex" },
        { "ip", "Ip" }, { "file", "File" }, { "allocation", "Allocation" }, { "splitter", "Splitter" },
        { "upload", "Upload" }, { "jms", "JMS" }, { "snmp", "Snmp" }, { "tl1", "TL1" },
        { "telnet", "Telnet" }, { "parser", "Parser" }, { "plsql", "Plsql" }, { "ims", "IMS" },
        { "safe", "Safe" }, { "ftp", "Ftp" }, { "net", "Net" }, { "protocol", "Protocol" },
    };

    /**
     * A stylesheet whose template for "/" holds body, with method xml (no declaration) output.
     */
    public static String stylesheet(String body) {
        StringBuilder buf = new StringBuilder("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
        StringBuilder prefixes = new StringBuilder();
        for (String[] forwarder : FORWARDERS) {
            buf.append(" xmlns:").append(forwarder[0]).append("=\"com.lanlaria.solution.common.xsl.xalan.Xalan")
                .append(forwarder[1]).append("Extension\"");
            prefixes.append(forwarder[0]).append(' ');
        }
        return buf.append(" extension-element-prefixes=\"").append(prefixes.toString().trim()).append("\">")
            .append("<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>")
            .append("<xsl:template match=\"/\">").append(body).append("</xsl:template></xsl:stylesheet>")
            .toString();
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
        String name = File.createTempFile("test", ".xsl", dir).getName();
        return new XslUtils(params, null, null, -1).transform(xml, write(dir, name, body));
    }
}
