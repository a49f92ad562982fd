package com.lanlaria.solution.common.xsl;

import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.net.http.HTTPAdapter;
import com.lanlaria.net.http.HTTPAdapterException;
import com.lanlaria.solution.common.io.FileUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.TestCaseRequestFailureException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * SOAP and HTTP extension functions for Xalan.<p>
 *
 * There are three Xalan protocol extension functions in this class:
 *
 * <ul>
 *     <li><tt>protocol:soap</tt> - Execute a SOAP request.</li>
 *     <li><tt>protocol:http</tt> - Execute an HTTP GET or POST.</li>
 *     <li><tt>protocol:httpheader</tt> - Set a header property for the HTTP method.</li>
 * </ul>
 *
 */
public class XalanProtocolExtension extends XalanProtocolBase {
    /**
     * Tag name for HTTP Resource operations:
     * <code>xmlns:protocol="com.lanlaria.solution.common.xsl.XalanProtocolExtension"<br/>
     * &lt;protocol:http&gt;</code>
     */
    public static final String HTTP_TAG_NAME = "protocol:http";

    /**
     * Tag name for SOAP Resource operations:
     * <code>xmlns:protocol="com.lanlaria.solution.common.xsl.XalanProtocolExtension"<br/>
     * &lt;protocol:soap&gt;</code>
     */
    public static final String SOAP_TAG_NAME = "protocol:soap";

    /**
     * Resource parameter to pass an authentication username for
     * connecting to the resource
     */
    public static final String USERNAME = "USERNAME";

    /**
     * Resource parameter to pass an authentication password for
     * connecting to the resource
     */
    public static final String PASSWORD = "PASSWORD";

    /**
     * Resource parameter to pass an authentication realm for
     * HTTP basic authentication.
     */
    public static final String REALM = "REALM";

    /**
     * The name of the Proxy server (or firewall) to which HTTP requests
     * should go through before going to the target server.  Required
     * in environments where the actual target is reachable only via
     * a proxy server at the specified PROXY_SERVER hostname on
     * the port specified by PROXY_PORT.
     */
    public static final String PROXY_SERVER = "PROXY_SERVER";

    /**
     * The port through which HTTP requests should go through before
     * going to the target server.  Required in environments where
     * the actual target is reachable only via a proxy server at the
     * specified PROXY_SERVER hostname on the specified port.
     */
    public static final String PROXY_PORT = "PROXY_PORT";

    /**
     * The username for authentication with a PROXY_SERVER.  Only
     * required if the proxy server requires authentication.
     */
    public static final String PROXY_USERNAME = "PROXY_USERNAME";

    /**
     * The password for authentication with a PROXY_SERVER.  Only
     * required if the proxy server requires authentication.
     */
    public static final String PROXY_PASSWORD = "PROXY_PASSWORD";

    /**
     * The realm for authentication with a PROXY_SERVER.  Only
     * required if the proxy server requires authentication, and if
     * and the realm value is necessary to authenticate.
     */
    public static final String PROXY_REALM = "PROXY_REALM";

    /**
     * Resource parameter to identify a "Failover Script" to run in the
     * case of a connection failure to a remote server, for resources
     * that support "failover".
     */
    public static final String FAILOVER_SCRIPT = "FAILOVER_SCRIPT";

    /**
     * Parameter used during development and debugging to generate
     * an HTTPMessageReplyMaker test case.  This parameter being set to
     * "true" or "yes" triggers an "http-capture.txt" file to be written
     * during test run time.
     */
    public static final String HTTP_RECORD_REPLY_MAKER = "HTTP_RECORD_REPLY_MAKER";

    /**
     * Parameter defining the char/byte size to use for buffered reads.
     */
    public static final String HTTP_READ_BUFFER_SIZE = "HTTP_READ_BUFFER_SIZE";

    /**
     * Create the protocol extension for the given XSL utilities.
     *
     * @param xslUtils The XSL utilities used by the transformation.
     */
    public XalanProtocolExtension(XslUtils xslUtils) {
        super(xslUtils);
    }

    /**
     * Executes an HTTP request. POST is assumed unless the&nbsp;
     * <code>&lt;protocol:http&gt;</code> element specifies a
     * <code>&lt;http-method&gt;</code> attribute value of &quot;GET&quot;.
     * For HTTP POST operations the content of the element is the
     * POST payload.<p>
     *
     * For HTTP POST operations, required HTTP header values such as
     * SOAPAction, etc. can be set via a &lt;protocol:httpheader>&lt;.
     * For HTTP GET operations the path and query string of the
     * resource URL are requested.<p>
     *
     * It is used for example:
     * <code><br/>
     * &lt;protocol:http resource="myserver"
     * http-method="POST">
     * &lt;?xml version="1.0"?&gt;
     *   &lt;payload&gt;
     *     This text gets posted to the myserver.example server.
     *   &lt;/payload&gt;
     * &lt;/protocol:http&gt;<br/>
     * &lt;protocol:http resource="myserver"
     * http-method="GET"/&gt;</code><p>
     *
     * Optionally output can be specified as a "text" or "xml" document.
     * If "xml" then the response text is
     * converted to a Document node and returned, otherwise the text is
     * returned.  The default value is "text".<p>
     *
     * HTTP requests can be sent through a proxy server.  This support
     * applies to the following resource properties:<p>
     *
     * <ul>
     * <li>PROXY_SERVER - The hostname of the proxy server.  If not specified
     * HTTP requests are sent directly to the target servers.</li>
     * <li>PROXY_PORT - The port on which the proxy server is listening.</li>
     * <li>PROXY_USERNAME - Username used to authenticate with the PROXY_SERVER.</li>
     * <li>PROXY_PASSWORD - Password used to authenticate with the PROXY_SERVER.</li>
     * <li>PROXY_REALM - The realm for authentication with a PROXY_SERVER.
     * Realm values must match in order for authentication to succeed.</li>
     * </ul>
     *
     * <p>
     * <b>Detailed XSL example rules:</b>
     * <table  border="3" cellpadding="4" cellspacing="0" width="90%" align="center">
     * <tr bgcolor="#CCCCFF" >
     *  <th scope="col" bgcolor="#CCCCFF">Rule
     *  <th  bgcolor="#CCCCFF">Sample
     *  <th  bgcolor="#CCCCFF">Equivalent
     * <tr>
     *  <td>elemName
     *  <td>&lt;protocol:http
     *  <td>
     * <tr>
     *  <td>resource              <td><b><em>required</em></b>
     *  <td><code>resource="othername" resource="{expr-for-othername}"</code>
     * <tr>
     *  <td>http-method
     *  <td><code>http-method="POST" http-method="GET"</code>
     *  <td>Default "POST"
     * <tr>
     *  <td>url
     *  <td>&lt;protocol:http  url="abc"&lt;
     *  <td>&lt;protocol:http&lt;abc&lt;/protocol:http&lt;;
     * <tr>
     *  <td>body
     *  <td>&lt;protocol:http  body="abc"&lt;
     *  <td>&lt;protocol:http&lt;abc&lt;/protocol:http&lt;;
     * <tr>
     *  <td>select
     *  <td><code>select="abc/def"</code><td>Equivalent to &lt;protocol:http&lt;{abc/def}&lt;/protocol:http&lt;
     * <tr>
     *  <td>content-type (Input)
     *  <td><code>content-type="application/soap+xml; charset=utf-8"</code>
     *  <td>
     * <tr>
     *  <td>response-timeout (Input)
     *  <td><code>response-timeout="5000" response-timeout="{expr-for-timeout}"</code><td>Use default timeout from resource in case attribute is missing or blank.
     * <tr>
     *  <td>allow-failover (Input)
     *  <td><code>allow-failover="false"</code><td>Defaults to true.
     * <tr>
     *  <td>preemptive-authentication (Input)
     *  <td><code>preemptive-authentication="true"</code><td>Only used to override http client setting.
     * <tr>
     *  <td>output (Input)
     *  <td><code>output="xml"</code>
     *  <td><code>output="text"</code>
     * </table>
     *
     * @param context The current Xalan processor context.
     * @param extElem The current HTTP transform element.
     * @return The HTTP response.
     * @throws TransformerException If a transformation error occurs.
     */
    public Object http(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException {
        HttpResponseDetail responseDetail = performHTTP(context, extElem,
                "text", null);
        handleHttpResponse(responseDetail, extElem);
        return responseDetail.getResult();
    }

    /**
     * Define one or more HTTP request header values.  These header values
     * are set via <code>&lt;protocol:httpheader&lt;</code> prior to
     * calling an HTTP method to perform the operation specified.  This
     * is typically used to set SOAPAction header values prior to
     * issuing a SOAP method call, but may also be used to set other
     * headers such as &quot;Connection&quot; to &quot;keep-alive&quot;
     * or &quot;Close&quot;.
     *
     * <p>
     * <b>Detailed XSL example rules:</b>
     * <table  border="3" cellpadding="4" cellspacing="0" width="90%" align="center">
     * <tr bgcolor="#CCCCFF" >
     *  <th scope="col" bgcolor="#CCCCFF">Rule
     *  <th  bgcolor="#CCCCFF">Sample
     *  <th  bgcolor="#CCCCFF">Equivalent
     * <tr>
     *  <td>elemName
     *  <td>&lt;protocol:httpheader
     *  <td>
     * <tr>
     *  <td>body or select
     *  <td><code>body="abc" select="abc/def"</code>
     *  <td>&lt;protocol:httpheader&lt;abc&lt;/protocol:httpheader&lt;;
     * <tr>
     *  <td>body or select
     *  <td><code>empty body, no select</code><td>Use empty string as the value.
     * </table>
     *
     * @param context The current Xalan processor context.
     * @param extElem The current HTTP transform element.
     * @throws TransformerException If a transformation error occurs.
     */
    public void httpheader(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException {
        //
        // Add the HTTP header name/value pairs to the map.
        //
        if (httpHeaders == null) {
            throw new SolutionsTransformerException(getXslUtils(), "<" + extElem.getTagName() +
                    "> - not valid outside <" + HTTP_TAG_NAME +
                    "> or <" + SOAP_TAG_NAME + ">", extElem);
        }
        String name = getMandatoryStringAttribute(context, extElem, "name");
        String value = evaluateBodyOrSelect(context, extElem, "text");
        httpHeaders.put(name, value);
    }

    /**
     * Executes an SOAP request with a SOAPAction header..
     * Where the&nbsp;<code>&lt;protocol:soap&gt;</code> element
     * takes an attribute "soap-action".
     * The body of the <code>&lt;protocol:soap&gt;</code> is the
     * POST payload text (which normally would be XML).<p>
     *
     * <b>XSL Example Rules:</b><br/>
     * Optionally output can be specified as the HTTP &quot;text&quot;
     * or &quot;xml&quot;.
     * If &quot;xml&quot; then the response text is
     * converted to a Document node and returned, otherwise the text is
     * returned.  The default value is &quot;xml&quot;, because SOAP
     * is less useful if parsed SOAP data isn't accessible.<p>
     *
     * A protocol:soap element can be specified to handle on-error
     * exceptions with an XSL script.
     *
     * <p>
     * <b>Detailed XSL example rules:</b>
     * <table  border="3" cellpadding="4" cellspacing="0" width="90%" align="center">
     * <tr bgcolor="#CCCCFF" >
     *  <th scope="col" bgcolor="#CCCCFF">Rule
     *  <th  bgcolor="#CCCCFF">Sample
     *  <th  bgcolor="#CCCCFF">Equivalent
     * <tr>
     *  <td>elemName
     *  <td>&lt;protocol:soap
     *  <td>
     * <tr>
     *  <td>resource                <td><b><em>required</em></b>
     *  <td><code>resource="othername" resource="{expr-for-othername}"</code>
     * <tr>
     *  <td>url
     *  <td>&lt;protocol:soap  url="abc"&lt;
     *  <td>&lt;protocol:soap&lt;abc&lt;/protocol:soap&lt;;
     * <tr>
     *  <td>body
     *  <td>&lt;protocol:soap  body="abc"&lt;
     *  <td>&lt;protocol:soap&lt;abc&lt;/protocol:soap&lt;;
     * <tr>
     *  <td>select
     *  <td><code>select="abc/def"</code><td>Equivalent to &lt;protocol:soap&lt;{abc/def}&lt;/protocol:soap&lt;
     * <tr>
     *  <td>soap-action (Input)
     *  <td><code>soap-action="myoperation" soap-action="{expr-for-operation}"</code><td>Empty SOAPAction header
     * <tr>
     *  <td>output (Input)
     *  <td><code>output="xml"</code>
     *  <td><code>output="text"</code>
     * <tr>
     *  <td>on-error (Input)
     *  <td><code>on-error="do-that.xsl"</code><td>Defaults to throwing exceptions.
     * <tr>
     *  <td>exception-format (Input)
     *  <td><code>exception-format="detail"</code>
     *  <td><code>exception-format="summary"</code>
     * </table>
     *
     * @param context The current Xalan processor context.
     * @param extElem The current HTTP transform element.
     * @return The HTTP response.
     * @throws TransformerException If a transformation error occurs.
     */
    public Object soap(XSLProcessorContext context, ElemExtensionCall extElem)
            throws TransformerException {
        // SOAPAction is always sent; a missing soap-action attribute gives an empty header value.
        // The map is passed as additionalHttpHeaders, so a protocol:httpheader named SOAPAction in
        // the body overrides it.
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>(1);
        additionalHttpHeaders.put("SOAPAction",
                getStringAttribute(context, extElem, "soap-action", ""));

        HttpResponseDetail responseDetail = performHTTP(context, extElem,
                "xml", additionalHttpHeaders);

        Document doc = null;
        // performHTTP has already parsed the body when output is "xml". With output "text" the
        // body is parsed here anyway, so faults can still be detected. The caller still receives
        // text, because responseXml is left unchanged; a body that is not XML holds no fault and
        // goes on to the status check.
        if (responseDetail.responseXml == null) {
            if (responseDetail.responseBody != null) {
                // convert to a parsed document for further processing
                try {
                    doc = toNode(responseDetail.responseBody, extElem);
                } catch (TransformerException ex) {
                    // not XML: doc stays null
                }
            }
        } else {
            doc = responseDetail.responseXml;
        }

        if (doc != null) {
            try {
                // See if there is a SOAP Fault
                NodeList faults = doc.getElementsByTagNameNS(
                        "http://schemas.xmlsoap.org/soap/envelope/", "Fault");
                // Only the first SOAP Fault element is reported. Both branches end in a throw,
                // which the catch below sends to the on-error script if there is one.
                if (faults.getLength() > 0) {
                    // found one
                    String exceptionFormat = getStringAttribute(context,
                            extElem, "exception-format", "detail");
                    Element fault = (Element) faults.item(0);
                    StringBuffer buf = new StringBuffer(fault.getTagName());
                    // Format "summary" lists only the faultstring, message and detail texts;
                    // "detail" lists every non-blank text node with its element path. Any other
                    // value raises a different error, which the on-error script also handles.
                    if ("summary".equalsIgnoreCase(exceptionFormat)) {
                        addFaultText(fault, "faultstring", buf);
                        addFaultText(fault, "message", buf);
                        addFaultText(fault, "detail", buf);
                    } else if ("detail".equalsIgnoreCase(exceptionFormat)) {
                        addFaultDetail(fault, "", buf);
                    } else {
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + " exception-format=\"" +
                                exceptionFormat + "\"> not supported.  " +
                                "Valid values = \"detail\", \"summary\"",
                                extElem);
                    }
                    throw new SolutionsTransformerException(getXslUtils(),
                            buf.length() > 0 ? buf.toString() : "Found SOAP:Fault", extElem);
                }

                // Try the old SOAP exception syntax (an exception element
                // inside the SOAP Body) if there were no SOAP:Faults
                NodeList bodies = doc.getElementsByTagNameNS(
                        "http://schemas.xmlsoap.org/soap/envelope/", "Body");
                for (int b = 0; b < bodies.getLength(); b++) {
                    NodeList bodyChildren = bodies.item(b).getChildNodes();
                    for (int c = 0; c < bodyChildren.getLength(); c++) {
                        // This is the fallback for responses that have no SOAP Fault: the first
                        // element directly in a SOAP Body whose name contains "exception" in any
                        // case is reported. Only the first text child of each of its child
                        // elements is included.
                        if (Node.ELEMENT_NODE == bodyChildren.item(c).getNodeType() &&
                                bodyChildren.item(c).getNodeName().toLowerCase().indexOf("exception") >= 0) {
                            // found one
                            StringBuffer buf = new StringBuffer(
                                    bodyChildren.item(c).getNodeName());
                            NodeList exceptionChildren = bodyChildren.item(c).getChildNodes();
                            for (int e = 0; e < exceptionChildren.getLength(); e++) {
                                if (Node.ELEMENT_NODE == exceptionChildren.item(e).getNodeType()) {
                                    buf.append("\n  ").append(exceptionChildren.item(e).getNodeName());
                                    buf.append(": ");
                                    // constrained to just looking for one text child node
                                    Node textChild = exceptionChildren.item(e).getFirstChild();
                                    if (textChild != null &&
                                            Node.TEXT_NODE == textChild.getNodeType()) {
                                        buf.append(((Text) textChild).getData());
                                    }
                                }
                            }
                            throw new SolutionsTransformerException(getXslUtils(),
                                    buf.length() > 0 ? buf.toString() : "Found XMLException", extElem);
                        }
                    }
                }
            } catch (TransformerException ex) {
                String onErrorScript = getStringAttribute(context, extElem, "on-error");
                // With a non-blank on-error script, the fault is handed to that script, with the
                // response document as input, instead of being thrown. handleHttpResponse below
                // still raises any HTTP error status afterward.
                if (onErrorScript != null && onErrorScript.trim().length() > 0) {
                    String resourceName = getMandatoryStringAttribute(context, extElem, "resource");
                    Resource res = getXslUtils().getResource(resourceName);
                    debug("SOAP request failed to " + res.getName() + " (" + res.getResourceName() +
                            ") failed...", 2);
                    debug(ex, 2);
                    debug("...using on-error script: " + onErrorScript, 2);
                    Source input = new DOMSource(doc);
                    failScript(input, res, onErrorScript, context, extElem, ex);
                } else {
                    throw ex;
                }
            }
        }

        // Fault checks come before the status check. A 500 response carrying a SOAP Fault is
        // therefore reported with its fault text rather than only its status code.
        handleHttpResponse(responseDetail, extElem);
        return responseDetail.getResult();
    }

    /**
     * Add the text of a child element of the specified fault node to
     * the SOAP:Fault buffer.
     *
     * @param fault The element defining the SOAP Fault.
     * @param nodeName The child nodeName for the SOAP:Fault detail.
     * @param buf The prose buffer being built to describe the fault
     * to the triggering script/xsl.
     */
    private void addFaultText(Element fault, String nodeName, StringBuffer buf)
            throws org.w3c.dom.DOMException {
        NodeList faultstring = fault.getElementsByTagName(nodeName);
        if (faultstring.getLength() > 0) {
            Element el = (Element) faultstring.item(0);
            Node child = el.getFirstChild();
            // Only a text node that is the first child is used. An element that starts with a
            // comment, CDATA or another element adds nothing to the buffer.
            if (child != null && child.getNodeType() == Node.TEXT_NODE) {
                buf.append("\n  ").append(nodeName).append(": ");
                buf.append(((Text) child).getData());
            }
        }
    }

    /**
     * Add all the content of all child elements and their text fields
     * from the specified SOAP Fault element to the specified
     * SOAP Fault prose description buf.
     *
     * @param fault The node for the fault.
     * @param nodeName The ancestry of the current detail node, separated
     * by '/'.
     * @param buf String buffer for prose description of the SOAP Fault.
     */
    private void addFaultDetail(Element fault, String nodeName, StringBuffer buf)
            throws org.w3c.dom.DOMException {
        NodeList children = fault.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            short nodeType = child.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                String data = ((Text) child).getData();
                if (data != null && data.trim().length() > 0) {
                    buf.append("\n  ").append(nodeName).append(": ").append(data);
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Child elements are walked recursively, each named by its path from the fault
                // element. For example, detail/code is shown for text inside detail/code; text
                // directly under the fault has an empty path.
                addFaultDetail((Element) child, (nodeName.length() > 0 ? nodeName + "/" : "")
                        + ((Element) child).getTagName(), buf);
            }
        }
    }

    /**
     * Perform the HTTP or SOAP operation translated to the specified
     * get or post method.<p>
     *
     * For an advanced example see soap(), which performs a SOAP
     * request, above.
     *
     * @param context XSL tranform context.
     * @param extElem Elem extension for the protocol XSL call.
     * @param defaultOutput default value for the output attribute.
     * @param additionalHttpHeaders either null (most of the time) or
     * have Name/Value pairs for headers that are to always be present
     * for this type of call (e.g. SOAPAction).  This argument
     * and the HTTP headers map are switched out and back for the
     * duration of this method.
     * @return The HTTP or SOAP response.
     * @throws TransformerException If error connecting or
     * processing parameters.
     */
    private HttpResponseDetail performHTTP(XSLProcessorContext context,
            ElemExtensionCall extElem, String defaultOutput,
            Map<String, String> additionalHttpHeaders)
            throws TransformerException {
        // recursive entry support
        Map<String, String> nestedHttpHeaders = httpHeaders;
        // The outer try/finally always restores httpHeaders to the caller's map, even on failure.
        // This lets a protocol call nested inside another one (for example, evaluated while
        // building its body) keep the outer call's pending headers intact.
        try {
            String resourceName = getMandatoryStringAttribute(context, extElem,
                    "resource");
            Resource res = getXslUtils().getResource(resourceName);
            String output = getStringAttribute(context, extElem, "output", defaultOutput);
            String httpMethodValue = getStringAttribute(context, extElem,
                    "http-method", "POST");
            long responseTimeout = getLongAttribute(context, extElem,
                    "response-timeout", -1);

            TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
            TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();

            // init request and reply for testing, even if reply is thrown away later
            StatusLine statusLine = null;
            String responseBody = null;
            String prefix = null;  // test case name
            HttpResponseDetail httpResponseDetail = null;
            try {
                // A fresh header map is installed before the body is evaluated, so any
                // protocol:httpheader elements inside the body add to this call's headers. The
                // additional headers are copied in first, so an httpheader with the same name,
                // such as SOAPAction, replaces them.
                httpHeaders = new HashMap<String, String>();
                if (additionalHttpHeaders != null) {
                    httpHeaders.putAll(additionalHttpHeaders);
                }
                // Set the post request content.
                String content = evaluateBodyOrSelect(context, extElem, defaultOutput);
                ActiveTarget activeTarget = getActiveTarget(res.getName());
                boolean allowFailover = getBooleanAttribute(context, extElem, "allow-failover", true);
                String failoverScript = (String) CallUtils.getResourceParameter(res, FAILOVER_SCRIPT, null);
                // At most two attempts are made. A failover on the first attempt does not throw,
                // so the loop runs once more against whatever target the failover script left
                // active; a second failure is always thrown, because canFailover is false when
                // retry is 1.
                for (int retry = 0; retry < 2; retry++) {
                    // Failover is only possible on the first attempt, and only
                    // when a failover script is configured.
                    boolean canFailover = allowFailover && retry == 0
                            && failoverScript != null && failoverScript.trim().length() > 0;

                    // Update the resource to prepare to give the request.
                    prepareResource(res);

                    // Remember the last touch of the active target, so a failover
                    // done by another call in the meantime can be detected.
                    long lastTouch;
                    // The last-touch value is read under the active target's lock before the
                    // request is made. failover() compares it with the current value to tell
                    // whether another call has already failed over since this attempt started.
                    synchronized (activeTarget) {
                        lastTouch = activeTarget.getLastTouch();
                    }
                    
                    // Allow a call specific override of the resource's
                    // response timeout; restored when the attempt is done.
                    long responseTimeoutBefore = res.getResponseTimeOut();
                    // A negative value, which is the default when the attribute is missing, keeps
                    // the resource's own timeout. Zero is passed through as an override.
                    if (responseTimeout >= 0)  {
                        debug("Overriding HTTP response timeout to " +
                                responseTimeout + "ms", 5);
                        res.setResponseTimeOut(responseTimeout);
                    }

                    // Credentials come from the resource, content type and
                    // charset from the &lt:protocol:http&gt; element.
                    String username = (String) CallUtils.getResourceParameter(res, USERNAME, null);
                    String password = (String) CallUtils.getResourceParameter(res, PASSWORD, null);
                    String contentType = getStringAttribute(context, extElem,
                            "content-type", null);
                    String charset = getStringAttribute(context, extElem,
                            "charset", null);

                    if (testCasePlayer != null || testCaseGenerator != null) {
                        // Get a counter number for the test case that is just
                        // supposed to wind up unique within a given run so it can
                        // share replay capture files with other protocol calls.
                        prefix = getXslUtils().counter("protocols", 3) + "-http";
                    }

                    boolean status4xx = false;
                    try {
                        // Path and query of the resource URL.
                        String uri = new URI(res.getResourceName(),
                                false).getPathQuery();

                        // log the request, giving path and query string for GET,
                        // otherwise just POST content.
                        String request;
                        // For logging and test-case keys, GET is identified by its path and query,
                        // and every other method by its body content. The replay player matches on
                        // this same text.
                        if ("GET".equalsIgnoreCase(httpMethodValue)) {
                            request = uri;
                        } else {
                            request = content;
                        }
                        debug("HTTP " + httpMethodValue + ": " + request, 5);

                        // Perform the HTTP method being used.
                        if (testCasePlayer != null) {
                            // test case replay for HTTP call
                            debug("Diverting HTTP request to test case: " + prefix, 5);
                            String fullResponse = recreateHttpResponse(prefix, request, extElem);

                            if (testCaseGenerator != null) {
                                // If test case generator is being used, write out
                                // the replay data.
                                httpReplyMaker(prefix, request, fullResponse, testCaseGenerator);
                            }

                            // break up the response into the appropriate
                            // status line and body text.
                            if (fullResponse.startsWith("HTTP")) {
                                BufferedReader br = new BufferedReader(
                                        new StringReader(fullResponse));
                                String line = br.readLine();
                                if (line == null) {
                                    throw new IllegalStateException(
                                            "No data in HTTP response replay?: " + prefix);
                                }
                                statusLine = new StatusLine(line);
                                // skip the headers up to the empty line
                                while ((line = br.readLine()) != null &&
                                        line.length() != 0) {
                                }
                                responseBody = FileUtils.readerContent(br);
                            } else {
                                // If response file doesn't have a first
                                // line that appears to contain an HTTP status
                                // return OK 200 and treat all other data as
                                // response body.
                                statusLine = new StatusLine("HTTP/1.1 200 OK");
                                responseBody = fullResponse;
                            }
                        } else {
                            if (testCaseGenerator != null) {
                                // Save the HTTP method request as a test case.
                                testCaseGenerator.save(prefix + "-request.txt", request);
                            }

                            // Call the method and process the results.
                            try {
                                HTTPAdapter httpAdapter = new HTTPAdapter(res);
                                HttpClient client = httpAdapter.getHttpClient();
                                // Basic credentials are set only when a username or password is
                                // non-blank. The preemptive-authentication attribute is therefore
                                // ignored when the resource has no credentials.
                                if ((username != null && username.trim().length() > 0) ||
                                        (password != null && password.trim().length() > 0)) {
                                    String realm = (String) CallUtils.getResourceParameter(res, REALM, null);
                                    httpAdapter.setBasicUsernamePassword(username, password, realm);
                                    // the preemptive-authentication attribute
                                    // overrides the client setting unless "default".
                                    String preemptiveAuthentication = getStringAttribute(context, extElem,
                                            "preemptive-authentication", "default");
                                    if (!"default".equalsIgnoreCase(preemptiveAuthentication)) {
                                        client.getParams().setAuthenticationPreemptive(
                                                CallUtils.isTrue(preemptiveAuthentication));
                                    }
                                }
                                String proxyServer = (String) CallUtils.getResourceParameter(res, PROXY_SERVER, null);
                                if (proxyServer != null && proxyServer.trim().length() > 0) {
                                    // A proxy port is required once a proxy server is named. A
                                    // negative or missing port is rejected rather than passed to
                                    // HttpClient.
                                    int proxyPort = CallUtils.getIntResourceParameter(res, PROXY_PORT, -1);
                                    if (proxyPort < 0) {
                                        throw new IllegalArgumentException("Missing " + PROXY_PORT +
                                                " value for PROXY_SERVER \"" + proxyServer + "\"");
                                    }
                                    client.getHostConfiguration().setProxy(proxyServer, proxyPort);

                                    String proxyUsername = (String) CallUtils.getResourceParameter(res, PROXY_USERNAME, null);
                                    // Proxy credentials are sent only when a proxy username is
                                    // configured. The password and realm may be null.
                                    if (proxyUsername != null && proxyUsername.trim().length() > 0) {
                                        String proxyPassword = (String) CallUtils.getResourceParameter(res, PROXY_PASSWORD, null);
                                        String proxyRealm = (String) CallUtils.getResourceParameter(res, PROXY_REALM, null);
                                        AuthScope authScope = new AuthScope(proxyServer, proxyPort, proxyRealm);
                                        Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                                        client.getState().setProxyCredentials(authScope, proxyCredentials);
                                    }
                                }

                                HttpMethod method;
                                if ("POST".equalsIgnoreCase(httpMethodValue)) {
                                    method = new PostMethod(uri);
                                    // This allows control of the content-type and charset:
                                    RequestEntity requestEntity = new StringRequestEntity(content, contentType, charset);
                                    ((PostMethod) method).setRequestEntity(requestEntity);
                                } else if ("GET".equalsIgnoreCase(httpMethodValue)) {
                                    method = new GetMethod(uri);
                                } else {
                                    throw new IllegalArgumentException("<" + extElem.getTagName() +
                                            " http-method=\"" + httpMethodValue + "\"> - expecting POST or GET");
                                }

                                // Add HTTP Headers
                                addHttpHeaders(method);

                                // execute the post
                                try {
                                    client.executeMethod(method);
                                } catch (IOException ex) {
                                    Logger.log(ex);
                                    throw new HTTPAdapterException(7L,
                                            "There was an error while posting: " + ex.toString(), ex);
                                }

                                // Read the response...
                                // Optimize call by saving buffer.
                                if (charBuffer == null) {
                                    charBuffer = new char[CallUtils.getIntParameter(
                                            getXslUtils().getParameters(), HTTP_READ_BUFFER_SIZE, 64 * 1024)];
                                    readBuffer = new StringBuilder(charBuffer.length);
                                }
                                InputStream responseBodyStream = method.getResponseBodyAsStream();
                                Reader responseBodyReader = null;
                                try {
                                    // The response is decoded with the charset HttpClient reports
                                    // for the response. That call is made on HttpMethodBase, which
                                    // is why the method is cast here.
                                    responseBodyReader = new InputStreamReader(responseBodyStream,
                                            ((HttpMethodBase) method).getResponseCharSet());
                                    int read;
                                    while ((read = responseBodyReader.read(charBuffer)) >= 0) {
                                        readBuffer.append(charBuffer, 0, read);
                                    }
                                    responseBody = readBuffer.toString();
                                } finally {
                                    // setting to zero is cheap compared to creating a new one.
                                    readBuffer.setLength(0);
                                    if (responseBodyStream != null) {
                                        try {
                                            responseBodyStream.close();
                                        } catch (Exception ex) {
                                            Logger.log(ex);
                                        }
                                    }
                                }

                                if (testCaseGenerator != null) {
                                    // Test case generation support writes out
                                    // raw response data.
                                    // Use HTTP protocol CR-LF
                                    String crlf = "\r\n";
                                    // Build HTTP formated response data
                                    StringBuilder buf = new StringBuilder(responseBody.length() + 2000);
                                    // The status line is followed by CRLF. Each header is appended
                                    // as Header.toExternalForm() returns it, and one more CRLF
                                    // separates the headers from the body, matching the layout the
                                    // replay parser above expects.
                                    buf.append(method.getStatusLine()).append(crlf);
                                    Header[] responseHeaders = method.getResponseHeaders();
                                    for (Header header : responseHeaders) {
                                        buf.append(header.toExternalForm());
                                    }
                                    buf.append(crlf);
                                    buf.append(responseBody);
                                    String fullResponse = buf.toString();
                                    testCaseGenerator.save(prefix + "-response.txt", fullResponse);
                                    // If HTTP reply maker capture requested, add to
                                    // CI compatible HTTP reply maker format.
                                    httpReplyMaker(prefix, request, fullResponse, testCaseGenerator);
                                }

                                statusLine = method.getStatusLine();
                            } catch (SafeException ex) {
                                if (testCaseGenerator != null) {
                                    testCaseGenerator.save(prefix + "-failure.xml", ex);
                                }
                                throw ex;
                            }
                        }

                        httpResponseDetail = new HttpResponseDetail(res, statusLine, responseBody, httpMethodValue);
                        // Without failover the response is returned whatever its status. Error
                        // statuses are raised later by the caller through handleHttpResponse.
                        if (!canFailover) {
                            // failure will be handled by caller.
                            break;
                        }

                        // Check the reply for a 4XX error indicating a
                        // failover if appropriate.
                        int status = statusLine.getStatusCode();
                        // Only 4xx statuses lead to failover. Calling handleHttpResponse here
                        // throws a SolutionsTransformerException, and status4xx lets the catch
                        // below tell that exception apart from other transformer failures. A 5xx
                        // status breaks out normally and is reported by the caller.
                        if (status >= 400 && status < 500) {
                            status4xx = true;
                            // throws for the error status, so the failover
                            // handling below picks it up
                            handleHttpResponse(httpResponseDetail, extElem);
                        }
                        break;
                    } catch (SafeException ex) {
                        // XSL should get access to SafeExceptions for
                        // better control over error handling.
                        if (allowFailover && canFailover) {
                            failover(failoverScript, res, activeTarget,
                                    lastTouch, context, extElem, ex);
                        } else {
                            throw httpPostFailed(res, httpMethodValue, extElem, ex);
                        }
                    } catch (SolutionsTransformerException ex) {
                        // A 4XX status reported above triggers failover as well.
                        if (allowFailover && canFailover && status4xx) {
                            failover(failoverScript, res, activeTarget,
                                    lastTouch, context, extElem, ex);
                        } else {
                            throw httpPostFailed(res, httpMethodValue, extElem, ex);
                        }
                    } catch (Exception ex) {
                        // No silent resource failover
                        // for any execution errors.
                        throw httpPostFailed(res, httpMethodValue, extElem, ex);
                    } finally {
                        // restore the resource response timeout.
                        res.setResponseTimeOut(responseTimeoutBefore);
                    }
                }
            } catch (Exception ex) {
                // Every failure in the request phase passes through recordFailure, using the test
                // case prefix, which may still be null if no test case is running.
                throw recordFailure(ex, prefix, extElem);
            } finally {
                // Clearing the map after the request makes protocol:httpheader throw when it is
                // used outside a protocol:http or protocol:soap element. The outer finally then
                // puts back the enclosing call's map, if there is one.
                httpHeaders = null;
            }

            // The response is parsed only after the retry loop and the header restore have
            // finished. If parsing fails, an HTTP error status is reported first, because a
            // non-XML body is likely an error page; only a success status rethrows the parse
            // error.
            if ("xml".equalsIgnoreCase(output)) {
                try {
                    if (httpResponseDetail == null) {
                        throw new IllegalStateException("httpResponseDetail not initialized");
                    }
                    httpResponseDetail.responseXml = toNode(responseBody, extElem);
                } catch (TransformerException ex) {
                    if (testCaseGenerator != null) {
                        testCaseGenerator.save(prefix + "-parse-failure.xml", ex);
                    }
                    // if it threw a status exception, report it
                    handleHttpResponse(httpResponseDetail, extElem);
                    // else something else went wrong while trying to
                    // parse the response data, so tell it that.
                    throw ex;
                }
            }
            return httpResponseDetail;
        } finally {
            httpHeaders = nestedHttpHeaders;
        }
    }

    /**
     * Handles the logic to run a failover script and throw failure
     * exception, including the check for successfully failing over
     * in another processor and throwing the exception as appropriate
     * if the failover previously failed.
     *
     * @param failoverScript XSL for failover.
     * @param res Resource being failed over.
     * @param activeTarget Active resource target used for last attempting to access it.
     * @param lastTouch Last touch time for the targetActive before the command that failed.
     * @param context XSL processing context.
     * @param extElem XSL extension element For error reporting.
     * @param ex Exception thrown by processing that requires failover
     * processing.
     * @throws E ex if a failover attempt in another call already failed.
     * @throws TransformerException if there is an error running the failover script.
     */
    private <E extends Exception> void failover(String failoverScript, Resource res, ActiveTarget activeTarget, long lastTouch, XSLProcessorContext context, ElemExtensionCall extElem, E ex) throws E, TransformerException {
        // the failover script is allowed to manipulate the target
        // of the resource.
        Logger.log("HTTP request failed to " + res.getName() +
                " (" + res.getResourceName() + ") failed...");
        Logger.log(ex);
        // The whole check-and-run step is done under the target's lock, so only one call runs the
        // failover script for a given touch value. Callers that waited behind it see a later touch
        // value and retry instead of running the script again.
        synchronized (activeTarget) {
            long latestTouch = activeTarget.getLastTouch();
            // A later touch means another call failed over while this request was in flight. A
            // null target means that failover failed, so the original exception is rethrown.
            // Otherwise the method returns normally and the retry loop uses the new target.
            if (latestTouch > lastTouch) {
                if (activeTarget.getTarget() == null) {
                    Logger.log("...failover already failed in other call");
                    throw ex;
                }
                Logger.log("...failover now successful in other call - using " + activeTarget.getTarget());
                // re-try with new URL as defined by activeTarget
                // on repeat of the retry loop.
            } else {
                Logger.log("...using failover script: " + failoverScript);
                // The failover script gets a placeholder input document. The failure details reach
                // it as the "failure" property set in failScript.
                Source input = new StreamSource(new StringReader("<input/>"));
                failScript(input, res, failoverScript, context, extElem, ex);
            }
        }
    }

    /**
     * Check for an Error status and handle it appropriate.  This
     * is either to throw an SolutionsTransformerException containing
     * a HTTPAdapterException with the status code and message, or
     * to fall through.
     *
     * @param responseDetail Handles access to the elements of the
     * HTTP request.
     * @param extElem XSL element being used to report errors.
     * @throws SolutionsTransformerException Throws exception if the status is the error range (400 to 599).
     */
    private void handleHttpResponse(HttpResponseDetail responseDetail, ElemExtensionCall extElem) throws SolutionsTransformerException {
        // Raise exception for an error status.
        int status = responseDetail.statusLine.getStatusCode();
        String statusReason = responseDetail.statusLine.getReasonPhrase();
        String statusString = status +
                (statusReason != null && statusReason.trim().length() > 0 ?
                " (" + statusReason + ")" : "");
        debug("HTTP Status: " + statusString, 5);
        debug("HTTP Response: " + responseDetail.responseBody, 5);

        // Statuses 400 to 599 are raised as errors; redirects and other statuses below 400 are
        // returned to the caller as they are.
        if (status >= 400 && status < 600) {
            // Error status code.
            // create an exception for the error.
            String[] replaceValues = {String.valueOf(status), statusReason};
            // The replace values carry the status code and reason phrase, and the reason phrase
            // may be null.
            HTTPAdapterException ex = new HTTPAdapterException(777L, "HTTP status code " +
                    statusString + " returned", replaceValues, null,
                    getXslUtils().getCallID(), null);
            // report via flow exception (transformer exception).
            throw httpPostFailed(responseDetail.resource, responseDetail.httpMethodValue, extElem, ex);
        }
    }

    /**
     * Capture in format expected by the HTTPMessageHandler classes.
     * Since these code fragments intend to be inserted inside controlled
     * test cases, do all writes into a single string writer and save
     * on cleanup.
     *
     * @param prefix Current test case name.
     * @param content The HTTP request data.
     * @param result The HTTP response data.
     * @param testCaseGenerator The TestCaseGenerator in use.
     */
    private void httpReplyMaker(String prefix, String content, String result, TestCaseGenerator testCaseGenerator) {
        // Capture text is built up in memory across calls and written once in close(). The header
        // line is written only once, before the first captured request.
        if (CallUtils.getYesNoParameter(getXslUtils().getParameters(),
                HTTP_RECORD_REPLY_MAKER, false)) {
            if (writer == null) {
                testCaseString = new StringWriter();
                writer = new PrintWriter(testCaseString);
                writer.println("CodedReplyMaker replyMaker = new CodedReplyMaker(\"\");");
            }
            writer.println("// " + prefix);
            writer.println("replyMaker.addRequest(" + TestCaseGenerator.escapeAndQuote(content) +
                    ",\n\n" + TestCaseGenerator.escapeAndQuote(result) + ");\n");
        }
    }

    /**
     * Handle the response from an HTTP Server.
     */
    private class HttpResponseDetail {
        private Resource resource;
        private StatusLine statusLine;
        private String responseBody;
        private String httpMethodValue;
        private Document responseXml;

        private HttpResponseDetail(Resource resource, StatusLine statusLine,
                String responseBody, String httpMethod) {
            this.resource = resource;
            this.statusLine = statusLine;
            this.responseBody = responseBody;
            this.httpMethodValue = httpMethod;
        }

        /**
         * If the respnse was parsed as XML, return it as such, otherwise
         * return the text.
         *
         * @return The parsed reponse if that was requested, otherwise the
         * reponse text.
         */
        private Object getResult() {
            if (responseXml != null) {
                return responseXml;
            }
            return responseBody;
        }
    }

    /**
     * Create the appropriate exception for a failure of an HTTP post.
     *
     * @param res The resource being used.
     * @param httpMethodValue The HTTP method being used (POST or GET).
     * @param extElem The call generating the failure (for error reporting).
     * @param ex The underlying exception being reported, GENERALLY a
     * HTTPAdapterException, except in SOAP protocol level processing,
     * where it can be an TransformerException.
     * @return A TransformerException wrapped around ex with a description
     * of the failure.
     */
    private SolutionsTransformerException httpPostFailed(Resource res,
            String httpMethodValue, ElemExtensionCall extElem, Exception ex) {
        StringBuilder buf = new StringBuilder(100);
        buf.append("HTTP " + httpMethodValue + " to \"");
        buf.append(res.getResourceName());
        buf.append('"');

        String proxyServer = (String) CallUtils.getResourceParameter(res, PROXY_SERVER, null);
        if (proxyServer != null && proxyServer.trim().length() > 0) {
            // String.valueOf turns a missing port into the text "null" in the message instead of
            // failing.
            String proxyPort = String.valueOf(CallUtils.getResourceParameter(res, PROXY_PORT, null));
            buf.append(" (Proxy server=");
            buf.append(proxyServer);
            buf.append(':');
            buf.append(proxyPort);
            buf.append(')');
        }
        buf.append(" failed - ");
        buf.append(ex);
        return new SolutionsTransformerException(getXslUtils(), buf.toString(), extElem, ex);
    }

    //
    // Support methods for testing.
    //
    /**
     * Recreate an HTTP reponse from the test case player.  If the test
     * case recorded a failure, get the detailed failure info from
     * the test case ObjectTreeNode and use it to reconstruct the
     * appropriate detailed exception.
     *
     * @param requestName The request name identifying the call in
     * the test case.
     * @param content The request text for the call.
     * @param extElem The Xalan XSL element that issued the call,
     * for annotating any exeptions with source script information.
     * @return The response for the call to the specified resource.
     * @throws IOException Problem reading the response.
     * @throws HTTPAdapterException for the http call
     * @throws SolutionsTransformerException For other problems.
     */
    protected String recreateHttpResponse(String requestName, String content,
            ElemExtensionCall extElem) throws HTTPAdapterException, IOException, SolutionsTransformerException {
        TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
        if (testCasePlayer == null) {
            // this method shouldn't be called without the test case player.
            throw new IllegalStateException(
                    "Test case response requested without player - missing replay file?");
        }
        try {
            return testCasePlayer.responseTo(requestName, content);
        } catch (TestCaseRequestFailureException ex) {
            ObjectTreeNode failureNode = ex.getFailureNode();
            String message = XmlUtils.getChildNode(failureNode, "message").getBodyText();
            String className = XmlUtils.getChildNode(failureNode, "exception-class").getBodyText();
            // Only HTTPAdapterException failures can be rebuilt from a recorded test case. Any
            // other recorded class is reported as a transformer error that shows the class name
            // and message.
            if (!HTTPAdapterException.class.getName().equals(className)) {
                throw new SolutionsTransformerException(getXslUtils(),
                        "Failed to reconstruct test case request failure - " +
                        "unsupported exception class: \n" + className + ": " + message, extElem);
            }
            String id = XmlUtils.getChildNode(failureNode, "id").getBodyText();
            String[] replaceValues = XmlUtils.recreateReplaceValues(failureNode);
            // The recorded id must be a decimal long, or parsing throws NumberFormatException.
            throw new HTTPAdapterException(Long.parseLong(id), message,
                    replaceValues, null, getXslUtils().getCallID(), null);
        }
    }

    /**
     * Adds all the HTTP headers as name-value pairs
     * to the HTTP method.  These define headers used with HTTP method
     * calls, such as the SOAPAction header used for SOAP calls.
     *
     * @param httpMethod HTTP method with which to associate the
     * HTTP headers.
     */
    private void addHttpHeaders(HttpMethod httpMethod) {
        Iterator<Map.Entry<String, String>> iter = httpHeaders.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            httpMethod.setRequestHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Run a failure script, such as a failover or on-error script.
     *
     * @param input XML input to the generated XSLT. To allow generic use
     * this method has to be passed this argument.
     * @param res HTTP resource being used.
     * @param failScript XSL resource for the failure callback.
     * @param context Current XSL context.
     * @param extElem The XSL element of the failed call.
     * @param failure the exception thrown while trying to connect.
     * @throws TransformerException If an exception occurs while transforming.
     */
    private void failScript(Source input, Resource res, String failScript,
            XSLProcessorContext context, ElemExtensionCall extElem,
            Throwable failure)
            throws TransformerException {
        Source xslSource = getXslUtils().resolve(failScript, extElem.getSystemId());
        DOMResult result = new DOMResult();
        Map<String, Object> additionalProperties = new HashMap<String, Object>();
        // HTTP adaptations.
        additionalProperties.put("http-resource", res.getName());
        additionalProperties.put("failure", exceptionNode(context, extElem, failure));
        getXslUtils().transformInternal(input, failScript, xslSource, result,
                additionalProperties);
    }



    @Override
    public void close() throws TransformerException {
        charBuffer = null;
        readBuffer = null;
        try {
            TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
            if (testCaseGenerator != null && writer != null) {
                writer.flush();
                int replyMakerNumber = testCaseGenerator.nextReplyCaptureNumber();
                String fileName;
                // The first capture of a run is named http-capture.txt, and later ones are
                // zero-padded to three digits. For example, 7 gives http-capture-007.txt; numbers
                // of four or more digits would make substring throw.
                if (replyMakerNumber > 1) {
                    String num = String.valueOf(replyMakerNumber);
                    // left pad with zeros to 3 digits
                    num = "000".substring(num.length()) + num;
                    fileName = "http-capture-" + num + ".txt";
                } else {
                    fileName = "http-capture.txt";
                }
                testCaseGenerator.save(fileName, testCaseString.toString());
            }
        } catch (IOException ex) {
            throw new SolutionsTransformerException(getXslUtils(), null, ex);
        } finally {
            // The capture writer is reset even when saving fails, so a later close() neither
            // writes the same capture again nor reuses a stale writer.
            writer = null;
            testCaseString = null;
        }
        super.close();
    }

    /**
     * Null except while performHTTP runs; httpheader uses this to reject headers given outside a
     * request.
     */
    private Map<String, String> httpHeaders = null;

    /** Used to capture data for generating HTTPMessageHandler (CodedReplyMaker). */
    private StringWriter testCaseString = null;

    /** Used to capture data for generating HTTPMessageHandler (CodedReplyMaker). */
    private PrintWriter writer;

    /** Character buffer for reader used to cull data from response stream. */
    private char[] charBuffer = null;

    /** Read buffer used with the char buffer to process HTTP responses. */
    private StringBuilder readBuffer = null;
}
