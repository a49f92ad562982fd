package com.lanlaria.solution.common.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.Document;

/**
 * Evaluates XPath expressions against XML documents that are parsed once per href and then kept
 * for the life of the class, so lookup files read by many transforms are parsed only once.
 */
public class XPathCache {

    /**
     * Keyed by href alone, so a later call with the same href but another source gets the first
     * document. Entries are never removed.
     */
    private static Map<String, Document> documents = new HashMap<String, Document>();

    /**
     * Evaluates the expression against the document of the href, parsing it from the source the
     * first time the href is seen. Prefixes in the expression resolve against the stylesheet
     * element.
     *
     * @param returnType node, nodeset, string, number or boolean
     * @return a Node, NodeList, String, Double or Boolean
     */
    public static Object evaluate(String xpathString, String href, Source source, String returnType, ElemExtensionCall extElem)
            throws Exception {
        // Checked before parsing, so a bad return type fails without reading the source.
        QName type = getReturnType(returnType);
        Document doc;
        // Parsing happens inside the lock, so a new href is parsed only once even with concurrent
        // callers. Lookups of other hrefs wait meanwhile.
        synchronized (documents) {
            doc = documents.get(href);
            if (doc == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                doc = factory.newDocumentBuilder().parse(SAXSource.sourceToInputSource(source));
                documents.put(href, doc);
            }
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new PrefixResolverNamespaceContext(extElem));
        // A DOM is not safe for concurrent reads, so one evaluation at a time per document
        synchronized (doc) {
            return xpath.evaluate(xpathString, doc, type);
        }
    }

    private static QName getReturnType(String returnType) {
        if ("node".equalsIgnoreCase(returnType)) return XPathConstants.NODE;
        if ("nodeset".equalsIgnoreCase(returnType)) return XPathConstants.NODESET;
        if ("string".equalsIgnoreCase(returnType)) return XPathConstants.STRING;
        if ("number".equalsIgnoreCase(returnType)) return XPathConstants.NUMBER;
        if ("boolean".equalsIgnoreCase(returnType)) return XPathConstants.BOOLEAN;
        // Matching ignores case, e.g. "NodeSet". A null return type also ends here.
        throw new IllegalArgumentException("return-type=\"" + returnType + "\" not supported.  Valid values = node, nodeset, string, number, boolean");
    }
}
