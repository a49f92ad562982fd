package com.lanlaria.solution.common.xsl;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;
import com.lanlaria.solution.functions.ObjectTreeXMLAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.OutputProperties;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the classes that implement the extension elements. XslUtils makes one object of each
 * class per transform; each public method taking (XSLProcessorContext, ElemExtensionCall) is an
 * element, so helpers here are not public. Attributes are read as attribute value templates.
 */
public class XalanBaseExtension {

    /**
     * Element attribute name -> output property name, applied by setOutputProperties.
     */
    private static final Map<String, String> outputPropertyAttributes = new HashMap<String, String>();
    /**
     * Attributes read here for every element, which an element can't use for its own data.
     */
    private static final Set<String> reservedAttributes = new HashSet<String>();

    static {
        // These three use the same name for attribute and property. Each also becomes reserved
        // through addOutputPropertyAttribute.
        addOutputPropertyAttribute("indent", "indent");
        addOutputPropertyAttribute("omit-xml-declaration", "omit-xml-declaration");
        addOutputPropertyAttribute("encoding", "encoding");
        String[] reserved = { "select", "output", "method", "allow-result-tree", "progress", "status", "database", "capture", "bypass-return" };
        for (int i = 0; i < reserved.length; i++)
            reservedAttributes.add(reserved[i]);
    }

    private XslUtils xslUtils;
    private Debug db;

    public XalanBaseExtension(XslUtils xslUtils) {
        this.xslUtils = xslUtils;
        db = DebugFactory.getDebug(xslUtils.getDebug(), getClass());
    }

    public XslUtils getXslUtils() {
        return xslUtils;
    }

    public Debug getDebug() {
        return db;
    }

    protected void debug(String message, int level) {
        // Long messages are shortened before logging.
        db.out(DebugFactory.truncate(message), level);
    }

    protected void debug(Throwable ex, int level) {
        db.out(ex, level);
    }

    /**
     * Called at the end of the transform.
     */
    public void close() throws TransformerException {
    }

    /**
     * Called when the transform is asked to stop.
     */
    public void stop() throws TransformerException {
    }

    /**
     * Lets an element that owns the current progress step bring its progress up to date.
     */
    protected void checkProgress(ProgressStep progressStep) {
    }

    /**
     * Lets an element that owns the current progress step bring its status up to date.
     */
    protected void checkStatus(ProgressStep progressStep) {
    }

    /**
     * Starts a progress step for this element from its "progress" (the percentage reached when
     * it ends) and "status" attributes; XslUtils ends it when the element returns.
     */
    protected void setProgress(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // -1 marks "no progress". An empty or negative value counts as absent too.
        int progressTo = getIntAttribute(context, extElem, "progress", -1);
        String status = getStringAttribute(context, extElem, "status");
        if (progressTo >= 0 || status != null) {
            int progressFrom = xslUtils.lastProgress();
            // Without "progress" the step starts and ends at the last progress reached, so only
            // the status changes. E.g. last 40 with progress="60" gives a step from 40 to 60.
            xslUtils.setProgress(new ProgressStep(this, progressFrom, progressTo >= 0 ? progressTo : progressFrom, status));
        }
    }

    public static void addOutputPropertyAttribute(String attributeName, String propertyName) {
        // This is the same lock setOutputProperties holds while iterating, so no attribute is
        // added mid-loop.
        synchronized (outputPropertyAttributes) {
            outputPropertyAttributes.put(attributeName, propertyName);
            reservedAttributes.add(attributeName);
        }
    }

    protected boolean isReservedAttributeName(String attributeName) {
        return reservedAttributes.contains(attributeName);
    }

    //------------------------------------------------------------------------
    // Attributes
    //------------------------------------------------------------------------

    protected boolean hasAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) {
        // Looks only at whether the attribute is written on the element, without expanding its
        // template. An empty value counts as present.
        return extElem.getLiteralResultAttribute(name) != null;
    }

    protected String getStringAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        // Expanded as an attribute value template against the context node. Callers treat null as
        // absent.
        return extElem.getAttribute(name, context.getContextNode(), context.getTransformer());
    }

    protected String getStringAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name, String defaultValue) throws TransformerException {
        String value = getStringAttribute(context, extElem, name);
        return value != null ? value : defaultValue;
    }

    protected String getMandatoryStringAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        String value = getStringAttribute(context, extElem, name);
        // A value of only white space counts as missing.
        if (value == null || value.trim().length() == 0)
            throw new SolutionsTransformerException(xslUtils, "\"" + name + "\" attribute must be specified for " + extElem.getTagName(), extElem);
        return value;
    }

    protected boolean getBooleanAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name, boolean defaultValue) throws TransformerException {
        String value = getStringAttribute(context, extElem, name);
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        // Trimmed first, so " yes " is read as "yes".
        return CallUtils.isTrue(value.trim());
    }

    protected int getIntAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        // Narrowed by a cast: a value outside the int range wraps, e.g. 4294967297 becomes 1.
        return (int) getLongAttribute(context, extElem, name);
    }

    protected int getIntAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name, int defaultValue) throws TransformerException {
        return (int) getLongAttribute(context, extElem, name, defaultValue);
    }

    protected long getLongAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        // A missing or blank attribute throws rather than giving a default.
        return parseLong(extElem, name, getMandatoryStringAttribute(context, extElem, name));
    }

    protected long getLongAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name, long defaultValue) throws TransformerException {
        String value = getStringAttribute(context, extElem, name);
        // Blank gives the default, but a present value that is not a number throws.
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        return parseLong(extElem, name, value);
    }

    private long parseLong(ElemExtensionCall extElem, String name, String value) throws TransformerException {
        try {
            // Surrounding spaces are allowed; a decimal such as "1.5" throws.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            // The message shows the value as written, before trimming.
            throw new SolutionsTransformerException(xslUtils, "<" + extElem.getTagName() + " " + name + "=\"" + value + "\"> - expecting a number", extElem, ex);
        }
    }

    /**
     * Evaluates the attribute as an XPath expression in the current context; null when absent.
     */
    private XObject evaluateAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        // The attribute is first expanded as a template and the result is compiled as XPath, so
        // "{...}" parts run before the expression. The expression is compiled anew on every call.
        String expression = getStringAttribute(context, extElem, name);
        if (expression == null || expression.trim().length() == 0)
            return null;
        TransformerImpl transformer = context.getTransformer();
        XPathContext xctxt = transformer.getXPathContext();
        // The element is the prefix resolver, so prefixes resolve against the namespaces in scope
        // there.
        XPath xpath = new XPath(expression, extElem, extElem, XPath.SELECT, transformer.getErrorListener());
        return xpath.execute(xctxt, xctxt.getCurrentNode(), extElem);
    }

    protected String evaluateStringAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        XObject value = evaluateAttribute(context, extElem, name);
        return value != null ? value.str() : null;
    }

    protected boolean evaluateBooleanAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name, boolean defaultValue) throws TransformerException {
        XObject value = evaluateAttribute(context, extElem, name);
        // A present expression always decides, e.g. one selecting no nodes gives false whatever
        // the default.
        return value != null ? value.bool() : defaultValue;
    }

    protected NodeList evaluateNodeListAttribute(XSLProcessorContext context, ElemExtensionCall extElem, String name) throws TransformerException {
        XObject value = evaluateAttribute(context, extElem, name);
        return value != null ? value.nodelist() : null;
    }

    protected String getEncoding(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        return getStringAttribute(context, extElem, "encoding", "UTF-8");
    }

    protected String getOutputMethod(XSLProcessorContext context, ElemExtensionCall extElem, String defaultMethod) throws TransformerException {
        return getStringAttribute(context, extElem, "method", defaultMethod);
    }

    /**
     * Whether the element may write straight into the result tree; "no" for elements inside
     * xsl:variable.
     */
    protected boolean getAllowResultTree(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        return getBooleanAttribute(context, extElem, "allow-result-tree", true);
    }

    protected void setOutputProperties(XSLProcessorContext context, ElemExtensionCall extElem, OutputProperties outputProperties) throws TransformerException {
        synchronized (outputPropertyAttributes) {
            // Only attributes present on the element override. Properties set earlier, such as the
            // omitted declaration, stay otherwise.
            for (Map.Entry<String, String> entry : outputPropertyAttributes.entrySet()) {
                String value = getStringAttribute(context, extElem, entry.getKey());
                if (value != null)
                    outputProperties.setProperty(entry.getValue(), value);
            }
        }
    }

    /**
     * The element with the values of the named attributes, for messages.
     */
    protected String getTagDescription(XSLProcessorContext context, ElemExtensionCall extElem, String... attributeNames) throws TransformerException {
        StringBuilder buf = new StringBuilder("<").append(extElem.getTagName());
        for (int i = 0; i < attributeNames.length; i++) {
            String value = getStringAttribute(context, extElem, attributeNames[i]);
            // Absent attributes are left out of the description.
            if (value != null)
                buf.append(' ').append(attributeNames[i]).append("=\"").append(value).append('"');
        }
        return buf.append('>').toString();
    }

    protected String getLocation(ElemExtensionCall extElem) {
        return extElem.getSystemId();
    }

    //------------------------------------------------------------------------
    // Body
    //------------------------------------------------------------------------

    /**
     * Runs the body into the current result tree.
     */
    protected void evaluateBody(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        context.getTransformer().executeChildTemplates(extElem, true);
    }

    protected void evaluateBody(XSLProcessorContext context, ElemExtensionCall extElem, Result result, String method) throws TransformerException {
        evaluate(context, extElem, result, outputProperties(context, extElem, method), false);
    }

    protected String evaluateBodyAsString(XSLProcessorContext context, ElemExtensionCall extElem, String method) throws TransformerException {
        StringWriter writer = new StringWriter();
        evaluate(context, extElem, new StreamResult(writer), outputProperties(context, extElem, method), false);
        return writer.toString();
    }

    protected DocumentFragment evaluateBodyAsDocumentFragment(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        DocumentFragment fragment = newDocument(extElem).createDocumentFragment();
        // Null properties: the DOM result takes the events, so nothing is serialized.
        evaluate(context, extElem, new DOMResult(fragment), null, false);
        return fragment;
    }

    /**
     * The value of the "select" XPath when there is one, else the body, as text serialized with
     * the method.
     */
    protected String evaluateBodyOrSelect(XSLProcessorContext context, ElemExtensionCall extElem, String method) throws TransformerException {
        return evaluateBodyOrSelect(context, extElem, outputProperties(context, extElem, method));
    }

    protected String evaluateBodyOrSelect(XSLProcessorContext context, ElemExtensionCall extElem, OutputProperties outputProperties) throws TransformerException {
        StringWriter writer = new StringWriter();
        evaluate(context, extElem, new StreamResult(writer), outputProperties, true);
        return writer.toString();
    }

    protected void evaluateBodyOrSelect(XSLProcessorContext context, ElemExtensionCall extElem, Writer writer, String method) throws TransformerException {
        evaluate(context, extElem, new StreamResult(writer), outputProperties(context, extElem, method), true);
    }

    /**
     * The body, or the "select" value, copied into a fragment of its own, so that the nodes can
     * be read outside this transform too.
     */
    protected NodeList evaluateBodyOrSelectAsNodeList(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        DocumentFragment fragment = newDocument(extElem).createDocumentFragment();
        // The fragment belongs to a fresh document, so its nodes stay readable after this
        // transform ends.
        evaluate(context, extElem, new DOMResult(fragment), null, true);
        return fragment.getChildNodes();
    }

    private OutputProperties outputProperties(XSLProcessorContext context, ElemExtensionCall extElem, String method) throws TransformerException {
        OutputProperties outputProperties = new OutputProperties(method);
        // Set before the element's attributes are applied, so omit-xml-declaration="no" on the
        // element still wins.
        outputProperties.setProperty("omit-xml-declaration", "yes");
        setOutputProperties(context, extElem, outputProperties);
        return outputProperties;
    }

    /**
     * Writes the body, or the "select" value as xsl:copy-of would (selected attributes as their
     * value, as string() gives it), to the result: SAX and DOM results take the events, stream
     * results are serialized with the output properties.
     */
    private void evaluate(XSLProcessorContext context, ElemExtensionCall extElem, Result result, OutputProperties outputProperties, boolean allowSelect) throws TransformerException {
        TransformerImpl transformer = context.getTransformer();
        XObject selected = allowSelect ? evaluateAttribute(context, extElem, "select") : null;
        // Selected strings, numbers and booleans pass through unchanged and are written as text.
        if (selected != null && selected.getType() == XObject.CLASS_NODESET) {
            NodeList nodes = selected.nodelist();
            // Only the first node is checked, and str() gives the first node's string value. So
            // select="@*" writes the value of the first attribute only.
            if (nodes.getLength() > 0 && nodes.item(0).getNodeType() == Node.ATTRIBUTE_NODE)
                selected = new XString(selected.str());
        }
        SerializationHandler handler;
        if (result instanceof StreamResult) {
            // A stream result is serialized directly with the output properties.
            handler = transformer.createSerializationHandler(result, outputProperties);
        } else {
            // Other results go through an identity handler, which passes the events on into the
            // DOM or SAX result.
            TransformerHandler transformerHandler = identityHandler(extElem);
            transformerHandler.setResult(result);
            handler = transformer.createSerializationHandler(new SAXResult(transformerHandler));
        }
        SerializationHandler savedHandler = transformer.getSerializationHandler();
        try {
            // Output still pending in the enclosing handler goes to the outer result before the
            // switch, so it is not written into this element's result.
            savedHandler.flushPending();
            // The body or selection writes into the new handler until the finally block restores
            // the saved one, even on failure.
            transformer.setSerializationHandler(handler);
            handler.startDocument();
            if (selected != null)
                context.outputToResultTree(extElem.getStylesheet(), selected);
            else
                transformer.executeChildTemplates(extElem, true);
            handler.endDocument();
        } catch (TransformerException ex) {
            // TransformerExceptions pass unchanged; any other exception is wrapped with the
            // element's tag.
            throw ex;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        } finally {
            transformer.setSerializationHandler(savedHandler);
        }
    }

    private TransformerHandler identityHandler(ElemExtensionCall extElem) throws TransformerException {
        try {
            // The cast requires the configured factory to support SAX.
            return ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    private Document newDocument(ElemExtensionCall extElem) throws TransformerException {
        try {
            // The document is only the owner of fragments, so it need not be namespace aware.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    /**
     * The default parser element "xml": the body or select, parsed as XML.
     */
    public Node xml(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // The body is serialized with method "xml" and then parsed back into a new Document.
        return toNode(evaluateBodyOrSelect(context, extElem, "xml"), extElem);
    }

    /**
     * The default parser element "text": the body or select as text.
     */
    public String text(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        return evaluateBodyOrSelect(context, extElem, "text");
    }

    //------------------------------------------------------------------------
    // Output
    //------------------------------------------------------------------------

    /**
     * The content as the element's "output" attribute asks: "text" as it is, "xml" parsed.
     */
    protected Object asOutput(XSLProcessorContext context, ElemExtensionCall extElem, String content, String defaultOutput) throws TransformerException {
        String output = getStringAttribute(context, extElem, "output", defaultOutput);
        // Output names ignore case, e.g. "XML".
        if ("text".equalsIgnoreCase(output))
            return content;
        if ("xml".equalsIgnoreCase(output))
            return toNode(content, extElem);
        throw new SolutionsTransformerException(xslUtils, "<" + extElem.getTagName() + " output=\"" + output + "\"> not valid.  Valid output values: \"text\", \"xml\"", extElem);
    }

    protected Object asOutput(XSLProcessorContext context, ElemExtensionCall extElem, InputStream is, String encoding, String defaultOutput) throws TransformerException {
        try {
            // An explicit encoding wins over the "encoding" attribute, which defaults to UTF-8.
            Reader reader = new InputStreamReader(is, encoding != null ? encoding : getEncoding(context, extElem));
            return asOutput(context, extElem, FileUtils.readerContent(reader), defaultOutput);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
    }

    protected Object asOutput(XSLProcessorContext context, ElemExtensionCall extElem, File file, String encoding, String defaultOutput) throws TransformerException {
        try {
            // An explicit encoding wins over the "encoding" attribute, which defaults to UTF-8.
            return asOutput(context, extElem, FileUtils.read(file, encoding != null ? encoding : getEncoding(context, extElem)), defaultOutput);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
    }

    protected Document toNode(String xml, ElemExtensionCall extElem) throws TransformerException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace aware, so prefixed names in the content keep their namespaces.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            // The message includes the parser's own exception text.
            throw new SolutionsTransformerException(xslUtils, "<" + extElem.getTagName() + "> - failed to parse XML: " + ex, extElem, ex);
        }
    }

    /**
     * The object tree as a node; saved into the capture under captureName when one is given.
     */
    protected Node outputObjectTreeNode(ObjectTreeNode node, XSLProcessorContext context, ElemExtensionCall extElem, String captureName) throws TransformerException {
        ObjectTreeXMLAdapter adapter = new ObjectTreeXMLAdapter();
        try {
            TestCaseGenerator testCaseGenerator = xslUtils.getTestCaseGenerator();
            // Saved only when capturing and a capture name is given.
            if (testCaseGenerator != null && captureName != null)
                testCaseGenerator.save(captureName, adapter.toEscapedXML(node));
            DOMResult result = new DOMResult();
            TransformerHandler handler = identityHandler(extElem);
            handler.setResult(result);
            adapter.writeXML(node, handler);
            return result.getNode();
        } catch (TransformerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw standardException(extElem, ex);
        }
    }

    /**
     * The exception and its causes as an &lt;exception&gt; node.
     */
    protected Node exceptionNode(XSLProcessorContext context, ElemExtensionCall extElem, Throwable failure) throws TransformerException {
        ObjectTreeNode node = new ObjectTreeNode("exception");
        try {
            XmlUtils.setExceptionNode(node, failure);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
        return outputObjectTreeNode(node, context, extElem, null);
    }

    //------------------------------------------------------------------------
    // Failures and test cases
    //------------------------------------------------------------------------

    protected TransformerException standardException(ElemExtensionCall extElem, Exception ex) {
        // Never wrapped twice, so the original element and message are kept.
        if (ex instanceof SolutionsTransformerException)
            return (TransformerException) ex;
        return new SolutionsTransformerException(xslUtils, "<" + extElem.getTagName() + "> - " + ex, extElem, ex);
    }

    /**
     * The failure as a TransformerException, saved as prefix-failure.xml when capturing so that
     * replay throws it again.
     */
    protected TransformerException recordFailure(Exception ex, String prefix, ElemExtensionCall extElem) {
        // Any TransformerException is kept as it is; other exceptions are wrapped with the
        // element's tag.
        TransformerException failure = ex instanceof TransformerException ? (TransformerException) ex : standardException(extElem, ex);
        TestCaseGenerator testCaseGenerator = xslUtils.getTestCaseGenerator();
        // E.g. prefix "http" is saved as "http-failure.xml".
        if (testCaseGenerator != null && prefix != null)
            testCaseGenerator.save(prefix + "-failure.xml", failure);
        return failure;
    }

    protected String responseTo(String prefix, String request, ElemExtensionCall extElem) throws TransformerException {
        return responseTo(prefix, request, xslUtils.getTestCasePlayer(), extElem);
    }

    /**
     * The captured response to the request; a captured failure is thrown again.
     */
    protected String responseTo(String prefix, String request, TestCasePlayer testCasePlayer, ElemExtensionCall extElem) throws TransformerException {
        try {
            return testCasePlayer.responseTo(prefix, request);
        } catch (TestCaseRequestFailureException ex) {
            // Rebuilt from the capture, so replay fails as the captured run did.
            throw SolutionsTransformerException.recreateTestCaseFailure(ex, xslUtils, extElem);
        } catch (IOException ex) {
            throw new SolutionsTransformerException(xslUtils, "<" + extElem.getTagName() + "> - no captured response for " + prefix + ": " + ex, extElem, ex);
        }
    }

    protected void capture(String name, String method, String content, ElemExtensionCall extElem) throws TransformerException {
        TestCaseGenerator testCaseGenerator = xslUtils.getTestCaseGenerator();
        try {
            if (testCaseGenerator != null)
                testCaseGenerator.save(uniqueName(captureFileName(name, method)), content);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
    }

    protected void capture(String name, String method, File file, ElemExtensionCall extElem) throws TransformerException {
        TestCaseGenerator testCaseGenerator = xslUtils.getTestCaseGenerator();
        try {
            if (testCaseGenerator != null)
                testCaseGenerator.save(uniqueName(captureFileName(name, method)), file, false);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
    }

    private String captureFileName(String name, String method) {
        // A name with a dot is kept, e.g. "report.csv". Otherwise "reply" becomes "reply.xml" for
        // method xml, or "reply.txt" for any other method.
        return name.indexOf('.') >= 0 ? name : name + ("xml".equalsIgnoreCase(method) ? ".xml" : ".txt");
    }

    /**
     * The name with a sequence number in front, so that repeated captures keep apart.
     */
    protected String uniqueName(String name) {
        return xslUtils.counter("captures", 3) + "-" + name;
    }

    //------------------------------------------------------------------------
    // Files and database
    //------------------------------------------------------------------------

    protected File tempFile(String prefix, String suffix, XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        try {
            // File.createTempFile rejects a prefix shorter than three characters with an
            // IllegalArgumentException, which is not caught here. A null suffix gives ".tmp".
            return File.createTempFile(prefix, suffix);
        } catch (IOException ex) {
            throw standardException(extElem, ex);
        }
    }

    protected void tidyTempFile(File file) {
        // Null and missing files are ignored. A failed delete is only logged, never thrown.
        if (file != null && file.exists() && !deleteFile(file))
            debug("Unable to delete temporary file " + file.getPath(), 2);
    }

    protected boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * The connection of the element's "database" resource (DATABASE by default); null when
     * database queries are replayed.
     */
    protected Connection getConnection(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException {
        // With no "database" attribute the resource "DATABASE" is used.
        return xslUtils.getConnection(getStringAttribute(context, extElem, "database", "DATABASE"), extElem);
    }
}
