package com.lanlaria.solution.common.xsl;

import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.safe.Function;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Writes stylesheets that bind the extension namespaces, and runs them with XslUtils over the
 * resources and parameters of a function XML, as XslProcessor does.
 */
class Stylesheets {

    private final File dir;
    private int runs;

    Stylesheets(File dir) {
        this.dir = dir;
    }

    /**
     * @param function the RESOURCE and PARAM elements of the function
     * @param templateBody the body of the stylesheet's template for "/", inside &lt;out&gt;
     */
    String run(String function, String templateBody) throws Exception {
        String functionXml = "<input><CALL><FUNCTION NAME=\"f\">" + function + "</FUNCTION></CALL></input>";
        Function parsed = CallUtils.parseFunctionXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(functionXml))).getDocumentElement(), "function.xml");
        XslUtils xsl = new XslUtils(parsed.getParameters(), null, null, -1);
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
        Files.write(file.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:protocol=\"com.lanlaria.solution.common.xsl.xalan.XalanProtocolExtension\""
            + " xmlns:ftp=\"com.lanlaria.solution.common.xsl.xalan.XalanFtpExtension\""
            + " xmlns:net=\"com.lanlaria.solution.common.xsl.xalan.XalanNetExtension\""
            + " xmlns:event=\"com.lanlaria.solution.common.xsl.xalan.XalanEventExtension\""
            + " xmlns:file=\"com.lanlaria.solution.common.xsl.xalan.XalanFileExtension\""
            + " xmlns:utils=\"com.lanlaria.solution.common.xsl.xalan.XalanUtilsExtension\""
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " extension-element-prefixes=\"protocol ftp net event file utils\">" + content + "</xsl:stylesheet>")
            .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String resource(String name, String target, String... params) {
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
        for (Throwable t = ex; t != null; t = t.getCause())
            buf.append(t).append('\n');
        return buf.toString();
    }
}
