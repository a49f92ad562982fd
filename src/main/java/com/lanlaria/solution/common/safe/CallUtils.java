package com.lanlaria.solution.common.safe;

import axiom.net.oracle.Oracle;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.common.util.Base64Coder;
import com.lanlaria.solution.common.Wildcards;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 *  Utilities that help manage SAFE calls.
 **/
public class CallUtils {
    /**
     * Special parameter names.
     */
    public static final String TARGET_SPECIAL = "target";
    public static final String SERVER_PORT_SPECIAL = "server-port";
    public static final String RESPONSE_TIMEOUT_SPECIAL = "response-timeout";
    public static final String RETRIES_SPECIAL = "retries";
    public static final String CONNECT_TIMEOUT_SPECIAL = "connect-timeout";
    public static final String CONNECT_RETRIES_SPECIAL = "connect-retries";
    public static final String DEVICE_OBJECT_NAME = "DEVICE_OBJECT_NAME";
    public static final String DEVICE_OBJECT_CLASS = "DEVICE_OBJECT_CLASS";
    /**
     * Used only in error messages, so it must list every name the special getter and setter
     * accept.
     */
    private static final List<String> VALID_RESOURCE_SPECIALS = Arrays.asList(new String[] {
        TARGET_SPECIAL,
        SERVER_PORT_SPECIAL,
        RESPONSE_TIMEOUT_SPECIAL,
        RETRIES_SPECIAL,
        CONNECT_TIMEOUT_SPECIAL,
        CONNECT_RETRIES_SPECIAL
    });
    
    // various constants
    public static final String DATABASE = "DATABASE";
    public static final String SYNC = "SYNC";
    public static final String ASYNC = "ASYNC";
    public static final String SAFE = "SAFE";
    public static final String CALL = "CALL";
    public static final String FUNCTION = "FUNCTION";
    public static final String RESOURCE = "RESOURCE";
    public static final String PARAM = "PARAM";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String RETRIES = "RETRIES";
    public static final String PRIORITY = "PRIORITY";
    public static final String VALUE = "VALUE";
    public static final String NAME = "NAME";
    public static final String TYPE = "TYPE";
    public static final String PASSWORD = "Password";

    /**
     *  Not instantiable
     */ 
    private CallUtils() {
        // Only fires when assertions are enabled; the private constructor is what keeps callers
        // from creating instances.
        assert false : "Should not be called";
    }

    /**
     *  Submits a call to the SAFE server using POST over HTTP(S) and returns the results.
     *  @param  safeUrl     Url for SAFE HTTP listener (e.g. http://localhost:7005/SafeServer/safe
     *  @param  username    The user for authentication
     *  @param  password    The password for authentication
     *  @param  call        The call to be submitted
     *  @return             The results of the call in XML format
     **/
    @Deprecated
    public static String submitCall(String safeUrl, String username, String password, Call call)
    throws IOException
    {
        return submitCall(safeUrl, username, password, toXML(call));
    }
    
    /**
     *  Submits a call in SAFE XML format to the SAFE server using POST over HTTP(S) and 
     *  returns the result.
     *  @param  safeUrl     Url for SAFE HTTP listener (e.g. http://localhost:7005/SafeServer/safe
     *  @param  username    The user for authentication
     *  @param  password    The password for authentication
     *  @param  xml         The call in SAFE xml format to be submitted
     *  @return             The results of the call in XML format
     */
    @Deprecated
    public static String submitCall(String safeUrl, String username, String password, String xml)
    throws IOException 
    {
        // The credentials are joined as user:password in UTF-8 and base64-encoded for HTTP Basic
        // auth. A colon inside the username would shift where the server splits the pair.
        String encUserPass = Base64Coder.encode((username + ":" + password).getBytes("UTF-8"));
        String data = "";
        
        URL url = new URL(safeUrl);
        URLConnection urlcon = url.openConnection();
        urlcon.setDoOutput(true);
        urlcon.setDoInput(true);
        urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlcon.setRequestProperty("Authorization", "Basic " + encUserPass);

        // A null xml still sends an empty DATA field, so a POST is always made.
        if (xml == null) {
            data = "DATA=";
        } else {
            // The single-argument URLEncoder.encode uses the platform default charset, while the
            // body is then written as UTF-8. This matches only when the default charset is UTF-8.
            data = "DATA=" + URLEncoder.encode(xml);
        }
        
        // The whole body must be written and closed before getInputStream, which is what sends the
        // request and waits for the response; reversing these steps fails.
        OutputStream os = urlcon.getOutputStream();
        os.write(data.getBytes("UTF-8"));
        os.flush();
        os.close();
        
        InputStream is = urlcon.getInputStream();
        final int BUFFSIZE = 4096;
        byte[] buffer = new byte[BUFFSIZE];

        StringBuffer result = new StringBuffer("");
        int bytes_read;
        
        while ((bytes_read = is.read(buffer)) != -1) {
            // Each chunk is decoded on its own with the platform default charset. A multi-byte
            // character that spans two reads can therefore be broken. The stream is never closed
            // here.
            result.append(new String(buffer, 0, bytes_read));
        }
        
        return result.toString();
    }
    
    /**
     *  Change the type of password parameters to String, so they are no
     *  longer treated as passwords.
     **/
    public static void changePasswordParameters(Function func) {
        Parameter[] param = func.getParameters();
        if (param != null) {
            for (int i = 0; i < param.length; i++) {
                // Any type ending in "Password" (case-sensitive) is switched to java.lang.String
                // so it is no longer treated as a password; the data value itself is untouched.
                // Null types and a null array are skipped.
                if (param[i].getType() != null && param[i].getType().endsWith(PASSWORD)) {
                    param[i].setType(String.class.getName());
                }
            }
        }
    }

    /**
     *  Constructs the XML representation of the call
     **/
    public static String toXML(Call call) throws IOException {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("<" + SAFE + ">\n");
        // The call name and lang are written without XML escaping, unlike resource names and
        // targets in the resource toXML. A quote or angle bracket in them produces malformed XML.
        strBuf.append("\t<" + CALL + " " + NAME + "=\"").append(call.getName()).append("\">\n");
        
        if (call.getLang() != null) {
            strBuf.append("\t\t<LANG");
            strBuf.append(" COUNTRY"
                    + "=\"").append(call.getLang()).append("\"/>\n");
        }
        if (call.getCallType() != null) {
            // The call type becomes an empty element named by the type itself, e.g. <ASYNC/> for
            // an async call.
            strBuf.append("\t\t<").append(call.getCallType().getType()).append("/>\n");
        }
        
        strBuf.append("\t\t<" + TIMEOUT + " " + VALUE+"=\"");
        strBuf.append(call.getTimeOut()).append("\"/>\n");
        strBuf.append("\t\t<" + RETRIES + " " + VALUE + "=\"");
        strBuf.append(call.getNumberOfRetries()).append("\"/>\n");
        
        Function[] func = call.getFunctions();
        // getFunctions must not be null, or this loop throws NullPointerException; an empty array
        // writes a CALL with no FUNCTION elements.
        for (int i = 0; i < func.length; i++) {
            strBuf.append(toXML(func[i]));
        }
        strBuf.append("\t</" + CALL + ">\n");
        strBuf.append("</" + SAFE + ">\n");

        return strBuf.toString();
    }
    
    /**
     *  Constructs the XML representation of the function
     **/
    public static String toXML(Function function) throws IOException {
        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append("\t\t<" + FUNCTION + " " + NAME + "=\"");
        // The function name is written unescaped, and a null function type leaves TYPE="" rather
        // than dropping the attribute.
        strBuf.append(function.getName() + "\" " + TYPE + "=\"");
        if (function.getFunctionType() != null) {
            strBuf.append(function.getFunctionType().getType());
        }
        strBuf.append("\">\n");

        Resource[] res = function.getResources();
        for (int i = 0; i < res.length; i++) {
            // Function XML always uses base64 for parameter data and never hides passwords, so
            // secret values are sent in full, only base64-encoded.
            strBuf.append(toXML(res[i], null, false, true));
        }
        
        Parameter[] param = function.getParameters();
        for (int i = 0; i < param.length; i++) {
            // Function-level parameters share the three-tab indent of RESOURCE elements; resource
            // parameters are indented one tab further.
            strBuf.append(toXML(param[i], "\t\t\t", false, true));
        }
        strBuf.append("\t\t</" + FUNCTION + ">\n");

        return strBuf.toString();
    }
    
    /**
     *  Constructs the XML representation of the resource.
     *  @param resource             The Resource
     *  @param resourceName         The name of the resource (optional, defaults to Resource name)
     *  @param replacePasswords     If true and param type is "Password", replace value
     *                              with [password_removed]
     */
    public static String toXML(Resource resource, String resourceName, boolean replacePasswords, boolean base64) throws IOException {
        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append("\t\t\t<" + RESOURCE + " " + NAME + "=\"");
        // A null resourceName means the resource's own name is used.
        strBuf.append(XmlUtils.encode(resourceName == null ? resource.getName() : resourceName) + "\">\n");
        // TARGET is escaped, but the numeric settings are written as they stand, which needs no
        // escaping.
        strBuf.append("\t\t\t\t<TARGET VALUE=\"").append(XmlUtils.encode(resource.getResourceName())).append("\"/>\n");
        strBuf.append("\t\t\t\t<SERVERPORT VALUE=\"").append(String.valueOf(resource.getServerPort())).append("\"/>\n");
        strBuf.append("\t\t\t\t<CONNECTTIMEOUT VALUE=\"").append(resource.getConnectTimeOut()).append("\"/>\n");
        strBuf.append("\t\t\t\t<RESPONSETIMEOUT VALUE=\"").append(resource.getResponseTimeOut()).append("\"/>\n");
        strBuf.append("\t\t\t\t<CONNECTRETRIES VALUE=\"").append(resource.getNumberConnectRetries()).append("\"/>\n");
        strBuf.append("\t\t\t\t<RETRIES VALUE=\"").append(resource.getNumberOfRetries()).append("\"/>\n");

        List<Parameter> parVec = resource.getParameters();
        Parameter[] param = null;
        if (parVec != null) {
            // A null parameter list is skipped, so the RESOURCE element simply has no PARAM
            // children.
            param = parVec.toArray(new Parameter[0]);
            for (int i = 0; i < param.length; i++) {
                strBuf.append(toXML(param[i], "\t\t\t\t", replacePasswords, base64));
            }
        }
        
        strBuf.append("\t\t\t</" + RESOURCE + ">\n");
        return strBuf.toString();
    }

    /**
     *  Constructs the XML representation of the parameter.
     *  @param parameter            The parameter
     *  @param indent               White space at beginning of parameter
     *  @param replacePasswords     If true and param type is "Password", replace value
     *                              with [password_removed]
     *  @param base64               If true, encode as base64 binary string
     **/
    public static String toXML(Parameter parameter, String indent, boolean replacePasswords, boolean base64) throws IOException {
        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append(indent).append("<" + PARAM + " " + TYPE + "=\"");
        // TYPE and NAME are written unescaped, and a null type prints as the text "null";
        // parseParameter then reads that back as a type string and rejects it as unsupported.
        strBuf.append(parameter.getType() + "\" ");
        strBuf.append(NAME + "=\"").append(parameter.getName() + "\">");
        Object data;
        if (replacePasswords && parameter.getType() != null
                && parameter.getType().endsWith(PASSWORD)) 
        {
            // The password check runs before encoding, so in base64 mode the placeholder itself is
            // base64-encoded.
            data = "[password_removed]";
        } else {
            data = parameter.getData();
        }
        if (base64) {
            // Base64 data goes on its own line between newlines and the indent. The reader must
            // cope with this extra whitespace around the encoded text, because parseParameter
            // passes the raw text node to the decoder.
            strBuf.append("\n");
            if (data != null) {
                // A null value writes no data at all, so it reads back as "" rather than null. Any
                // other object is sent as its toString().
                strBuf.append(Base64Coder.encode(data.toString().getBytes("UTF-8")));
            }
            strBuf.append("\n").append(indent);
        } else {
            if (data != null) strBuf.append(XmlUtils.encode(data.toString()));
        }
        strBuf.append("</" + PARAM + ">\n");
        return strBuf.toString();
    }

    /**
     *  Parse a function input file in SAFE XML format into a Function.  The base64
     *  text strings for parameter values are converted to regular strings.
     *
     *  @param  inputNode       the top level XML DOM element (must be "input")
     *  @param  fileName        the file name, used for the error message
     **/
    public static Function parseFunctionXML(Element inputNode, String fileName)    {
        if (!"input".equals(inputNode.getTagName())) {
            throw new IllegalArgumentException("Function XML file " + fileName
                    + " should have a top level <input> node");
        }
        
        // Pick out the top level information
        Element callNode = (Element) inputNode.getElementsByTagName("CALL").item(0);
        Element functionNode = 
            (Element) callNode.getElementsByTagName("FUNCTION").item(0);
        
        // Input files are read with base64 off, so PARAM text is taken as plain text, not decoded.
        return parseFunction(functionNode, false);
    }

    /**
     *  Parse a function in SAFE XML format into a Function.
     *
     *  @param  functionElement the XML DOM element for the function
     *  @param  base64          expect base64 data string if true, otherwise normal
     **/
    public static Function parseFunction(Element functionElement, boolean base64) {
        String functionName = functionElement.getAttribute("NAME");
        Function function = new Function(functionName);
        
        Resource[] resources = parseResources(functionElement, base64);
        function.addResources(resources);
        
        Parameter[] parameters = parseParameters(functionElement, base64);
        function.addParameters(parameters);

        return function;
    }
    
    /**
     *  Parse the resources from an XML node and return in Resource array.
     *
     *  @param  parentElement   the parent element
     *  @param  base64          expect base64 data string if true, otherwise normal
     **/
    public static Resource[] parseResources(Element parentElement, boolean base64) {
        NodeList nl = parentElement.getChildNodes();
        List<Resource> resourceList = new ArrayList<Resource>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node child = nl.item(i);
            // Only direct children are scanned (getChildNodes), so RESOURCE elements nested deeper
            // are not picked up. The name compare is exact and case-sensitive.
            if (child.getNodeType() == Node.ELEMENT_NODE
                && "RESOURCE".equals(child.getNodeName()))
            {
                resourceList.add(parseResource((Element)child, base64));
            }
        }

        Resource[] resources = new Resource[resourceList.size()];
        resourceList.toArray(resources);

        return resources;
    }
    
    /**
     *  Parse a resource from an XML node and return in Resource type.
     *
     *  @param  resourceElement the XML DOM element for the resource
     *  @param  base64          expect base64 data string if true, otherwise normal
     **/
    public static Resource parseResource(Element resourceElement, boolean base64) {
        String resourceName = resourceElement.getAttribute("NAME");
        // The -1 passed here is then overwritten only by values found in the XML. NAME is stored
        // both as the constructor's first argument and through setName, so getName returns the XML
        // name.
        Resource resource = new Resource(resourceName, -1);
        resource.setName(resourceName);
        
        // getChildNum already throws NumberFormatException with the element name for bad text. The
        // catch blocks around the setters only relabel a NumberFormatException thrown by a setter
        // itself.
        Long numVal = getChildNum(resourceElement, "CONNECTRETRIES");
        if (numVal != null) {
            try {
                // intValue() truncates silently: a value outside the int range, e.g. 4294967297,
                // wraps to 1 instead of failing.
                resource.setNumberConnectRetries(numVal.intValue());
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("CONNECTRETRIES not valid: "
                        + numVal);
            }
        }
        
        numVal = getChildNum(resourceElement, "CONNECTTIMEOUT");
        if (numVal != null) {
            try {
                resource.setConnectTimeOut(numVal);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("CONNECTTIMEOUT not valid: "
                        + numVal);
            }
        }
        
        numVal = getChildNum(resourceElement, "RETRIES");
        if (numVal != null) {
            try {
                resource.setNumberOfRetries(numVal.intValue());
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("RETRIES not valid: "
                        + numVal);
            }
        }
        
        numVal = getChildNum(resourceElement, "RESPONSETIMEOUT");
        if (numVal != null) {
            try {
                resource.setResponseTimeOut(numVal);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("RESPONSETIMEOUT not valid: "
                        + numVal);
            }
        }

        String val = getChildValue(resourceElement, "TARGET");
        if (val != null) resource.setResourceName(val);
        
        numVal = getChildNum(resourceElement, "SERVERPORT");
        if (numVal != null) {
            try {
                resource.setServerPort(numVal.intValue());
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("SERVERPORT not valid: "
                        + numVal);
            }
        }
        
        // Only direct PARAM children of the RESOURCE element are taken, in document order, and
        // each is appended with addParameter, so duplicate names are all kept.
        Parameter[] parameters = parseParameters(resourceElement, base64);
        for (int i = 0; i < parameters.length; i++) {
            resource.addParameter(parameters[i]);
        }

        return resource;
    }
    
    /**
     *  Parse the parameters from an XML node and return in Parameter array.
     *
     *  @param  parentElement   the parent element
     *  @param  base64          expect base64 data string if true, otherwise normal
     **/
    public static Parameter[] parseParameters(Element parentElement, boolean base64) {
        NodeList nl = parentElement.getChildNodes();
        List<Parameter> paramList = new ArrayList<Parameter>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE
                && "PARAM".equals(child.getNodeName()))
            {
                paramList.add(parseParameter((Element)child, base64));
            }
        }

        Parameter[] param = new Parameter[paramList.size()];
        paramList.toArray(param);

        return param;
    }

    /**
     *  Parse a function parameter from an XML node and return a Parameter.
     *
     *  @param  parameterElement    the XML DOM element for the parameter
     *  @param  base64              expect base64 data string if true, otherwise normal
     **/
    public static Parameter parseParameter(Element parameterElement, boolean base64) {
        String paramName = parameterElement.getAttribute("NAME");
        String type = parameterElement.getAttribute("TYPE");
        String data = "";
        
        Node child = parameterElement.getFirstChild();
        // Only the first child is read, and only if it is a text node. Data split across several
        // text nodes is cut short, and data starting with a comment or CDATA node comes back as
        // "".
        if (child != null && child.getNodeType() == Node.TEXT_NODE) {
            data = ((Text)child).getData();
        }
        
        if (base64) {
            try {
                // In base64 mode an empty element decodes to an empty string. The decoded bytes
                // are read as UTF-8 to mirror toXML, which encodes data.toString() as UTF-8 before
                // base64.
                data = new String(Base64Coder.decode(data), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported by the Java platform, so this branch is not expected
                // to run; it turns the checked exception into an unchecked one.
                throw new IllegalStateException(ex.toString());
            }
        }

        return parameterFromString(paramName, type, data);
    }

    /**
     *  Create a Parameter from the string representation.
     *
     *  Currently supports String, Short, Integer, Long and Boolean.  The different
     *  types of String are distinguished by substrings (see below:  PASS, etc.)
     *  Case is immaterial.
     *
     *  @param  paramName       Name of the parameter
     *  @param  type            The Safe type of the parameter ("String", "Short", etc.
     *  @param  data            The data in string form
     *  @return                 The data in the appropriate object form
     *  @throws IllegalArgumentException    thrown if type is unsupported
     *  @throws NullPointerException        thrown if type is null
     **/
    public static Parameter parameterFromString(String paramName, String type, String data)
            throws IllegalArgumentException
    {
        Object dataObject;
        // A null type throws NullPointerException here, as the javadoc states. parseParameter
        // never passes null, because a missing TYPE attribute reads as an empty string, which
        // falls through to the unsupported-type exception.
        String typeUpper = type.toUpperCase();
        // Matching is by substring on the upper-cased type, and the order of the tests decides
        // ties: a type containing both STRING and LONG is kept as a String, and "Password" or any
        // type with PASS stays a String. Reordering these branches changes how such types parse.
        if (typeUpper.indexOf("STRING") >= 0 || typeUpper.indexOf("PASS") >= 0) {
            dataObject = data;
        } else if (typeUpper.indexOf("SHORT") >= 0) {
            // Number types throw NumberFormatException on empty or non-numeric data;
            // parseParameter passes "" when the element has no text, so an empty Short, Integer or
            // Long parameter fails here rather than defaulting to zero.
            dataObject = new Short(data);
        } else if (typeUpper.indexOf("INTEGER") >= 0) {
            dataObject = new Integer(data);
        } else if (typeUpper.indexOf("LONG") >= 0) {
            dataObject = new Long(data);
        } else if (typeUpper.indexOf("BOOLEAN") >= 0) {
            // Boolean data goes through isTrue, so it never fails: anything not starting with Y or
            // T and not "1" becomes false.
            dataObject = new Boolean(isTrue(data));
        } else {
            throw new IllegalArgumentException(
                    "CallUtils: Parameter type \"" + type + " not supported");
        }

        return new Parameter(paramName, type, dataObject);
    }

    private static String getChildValue(Element element, String name) {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE
                && name.equals(child.getNodeName()))
            {
                // Only the first matching direct child counts. A child present without a VALUE
                // attribute returns "" rather than null, since DOM getAttribute gives an empty
                // string for a missing attribute.
                return ((Element)child).getAttribute("VALUE");
            }
        }
        
        return null;
    }

    private static Long getChildNum(Element element, String name) {
        String val = getChildValue(element, name);
        // A missing child element and a present one with a blank VALUE both give null, so the
        // caller leaves the resource's existing setting unchanged. Non-numeric text throws here,
        // naming the element and the raw text.
        if (val != null && val.trim().length() > 0) {
            try {
                return new Long(val);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException(name + " not valid: "
                        + val);
            }
        }
        return null;
    }

    /**
     *  Get a parameter Object from the Parameter array
     *  @throws IllegalArgumentException    if not found
     **/
    public static Object getParameter(Parameter[] p, String name) 
            throws IllegalArgumentException
    {
        for (int i = 0; i < p.length; i++) {
            // The first match wins, null entries are skipped, and a null array throws
            // NullPointerException. A parameter that exists but holds null data returns null
            // rather than throwing.
            if (p[i] != null && name.equals(p[i].getName())) {
                return p[i].getData();
            }
        }
        throw new IllegalArgumentException("No parameter named \"" + name + "\"");
    }

    /**
     *  Return an array of Objects that match the name parameter.
     *  May return a zero length array.
     **/
    public static Object[] getParameters(Parameter[] p, String name) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null && name.equals(p[i].getName())) {
                list.add(p[i].getData());
            }
        }
        
        Object[] result = new Object[list.size()];
        list.toArray(result);
        return result;
    }
    

    /**
     *  Optionally Get a parameter Object from the Parameter array
     **/
    public static Object getParameter(Parameter[] p, String name, Object defaultValue) {
        // A parameter that is present with null data returns null, not the default; the default is
        // used only when no entry has the name.
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null && name.equals(p[i].getName())) {
                return p[i].getData();
            }
        }
        return defaultValue;

    }

    /**
     *  Get a YES/NO or TRUE/FALSE parameter.  YES or TRUE is true.
     *  @return         true if YES or TRUE
     */
    public static boolean getYesNoParameter
            (Parameter[] p, String name, boolean defaultValue) 
    {
        // The default is passed in as "YES" or "NO" text so it goes through the same isTrue rule
        // as a stored value.
        Object val = getParameter(p, name, (defaultValue ? "YES" : "NO"));
        return isTrue(val);
    }

    /**
     *  Get a YES/NO or TRUE/FALSE resource parameter.  YES or TRUE is true.
     *  @return         true if YES or TRUE
     */
    public static boolean getYesNoResourceParameter
            (Resource res, String name, boolean defaultValue) 
    {
        Object val = getResourceParameter(res, name, (defaultValue ? "YES" : "NO"));
        return isTrue(val);
    }

    public static boolean isTrue(Object val) {
        if (val != null) {
            String str = val.toString().toUpperCase();
            // Any value whose text starts with Y or T (any case) counts as true, as does exactly
            // "1"; null, empty, "0", "NO", "FALSE" and everything else are false. So "Tuesday" and
            // "yellow" are also true.
            if (str.startsWith("Y") || str.startsWith("T") || str.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Get a long parameter.  If value is not a number,
     *  throw IllegalArgumentException.  Accept String value.
     *  @return         the long value or defaultValue if not present
     **/
    public static long getLongParameter(Parameter[] p, String name, long defaultValue) {
        Object val = getParameter(p, name, new Long(defaultValue));
        return longValue(name,val);
    }
    
    /**
     *  Get a long parameter.  If value is not a number,
     *  throw IllegalArgumentException. Accept String value.
     *  @return         the long value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static long getLongParameter(Parameter[] p, String name) 
    {
        Object val = getParameter(p, name);
        return longValue(name, val);
    }
    
    /**
     *  Get a long resource parameter.  If value is not a number,
     *  throw IllegalArgumentException. Accept String value.
     *  @return         the long value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static long getLongResourceParameter(Resource res, String name, long defaultValue) 
    {
        Object val = getResourceParameter(res, name, new Long(defaultValue));
        return longValue(name, val);
    }

    /**
     *  Get a long resource parameter.  If value is not a number,
     *  throw IllegalArgumentException. Accept String value.
     *  @return         the long value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static long getLongResourceParameter(Resource res, String name) 
    {
        Object val = getResourceParameter(res, name);
        return longValue(name, val);
    }

    private static long longValue(String name, Object val) throws IllegalArgumentException {
        long result;
        // Number types are narrowed without checks. A Double is truncated, e.g. 2.9 becomes 2. A
        // blank or whitespace-only string becomes 0 rather than an error.
        if (val instanceof Number) {
            result = ((Number)val).longValue();
        } else if (val instanceof String) {
            if (((String)val).trim().length() == 0) {
                result = 0;
            } else {
                try {
                    result = Long.parseLong((String)val);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Parameter " + name 
                            + " not a valid number: " + val);
                }
            }
        } else {
            // A null value, e.g. a stored parameter whose data is null, reaches this branch, and
            // val.getClass() then throws NullPointerException instead of IllegalArgumentException.
            throw new IllegalArgumentException("Parameter "
                    + name + " not valid type: " + val
                    + " (" + val.getClass().getName() + ")");
        }

        return result;
    }
    
    /**
     *  Get an integer parameter.
     *  @param defaultValue     default value if not found
     *  @return         the int value
     */
    public static int getIntParameter(Parameter[] p, String name, int defaultValue) 
    {
        Object val = getParameter(p, name, new Integer(defaultValue));
        return intValue(name, val);
    }

    /**
     *  Get an integer parameter.  If value is not a number,
     *  throw IllegalArgumentException.  Accept String value.
     *  @return         the int value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static int getIntParameter(Parameter[] p, String name) 
    {
        Object val = getParameter(p, name);
        return intValue(name, val);
    }
    
    /**
     *  Get an integer resource parameter.  If value is not a number,
     *  throw IllegalArgumentException.  Accept String value.
     *  @return         the int value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static int getIntResourceParameter(Resource res, String name, int defaultValue) {
        Object val = getResourceParameter(res, name, new Integer(defaultValue));
        return intValue(name, val);
    }

    /**
     *  Get an integer resource parameter.  If value is not a number,
     *  throw IllegalArgumentException. Accept String value.
     *  @return         the integer value
     *  @throws IllegalArgumentException    if value is not valid number
     */
    public static int getIntResourceParameter(Resource res, String name) 
    {
        Object val = getResourceParameter(res, name);
        return intValue(name, val);
    }

    private static int intValue(String name, Object val) throws IllegalArgumentException {
        int result;
        if (val instanceof Number) {
            // Longs outside the int range wrap silently, e.g. 4294967297L becomes 1; only String
            // input is range-checked by parseInt.
            result = ((Number)val).intValue();
        } else if (val instanceof String) {
            if (((String)val).trim().length() == 0) {
                result = 0;
            } else {
                try {
                    // Integer.parseInt does not trim, so " 5" is rejected here even though a
                    // whitespace-only string is accepted as 0.
                    result = Integer.parseInt((String)val);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Parameter " + name
                            + " not a valid number: " + val);
                }
            }
        } else {
            throw new IllegalArgumentException("Parameter "
                    + name + " not valid type: " + val
                    + " (" + val.getClass().getName() + ")");
        }

        return result;
    }
    
    /**
     *  Optionally Get a resource parameter from the resource
     **/
    public static Object getResourceParameter(Resource res, String name, 
            Object defaultValue) 
    {
        List<Parameter> params = res.getParameters();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Parameter param = params.get(i);
                // Names are matched exactly, case-sensitively, with the first match winning. A
                // null entry in the list would throw NullPointerException here.
                if (name.equals(param.getName())) {
                    return param.getData();
                }
            }
        }
        return defaultValue;
    }

    /**
     *  Get a resource parameter Object from the Resource
     *  @throws IllegalArgumentException if not found 
     **/
    public static Object getResourceParameter(Resource res, String name) 
            throws IllegalArgumentException
    {
        List<Parameter> params = res.getParameters();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Parameter param = params.get(i);
                if (name.equals(param.getName())) {
                    return param.getData();
                }
            }
        }
        throw new IllegalArgumentException("Parameter "
                + name + " not found on resource " + res.getName());
    }

    /**
     *  Get a special parameter for a resource.  These parameters are 
     *  TARGET, SERVER-PORT, RESPONSE-TIMEOUT, RETRIES, CONNECT-TIMEOUT, and
     *  CONNECT-RETRIES.  The corresponding values will be returned as 
     *  Integers, Longs or Strings as appropriate.
     */
    public static Object getSpecialResourceParameter(Resource res, String name) {
        // Special names are matched case-insensitively by lower-casing, so "Server-Port" works.
        // The error message therefore shows the lower-cased name.
        name = name.toLowerCase();
        Object result;
        if (TARGET_SPECIAL.equals(name)) {
            result = res.getResourceName();
        } else if (SERVER_PORT_SPECIAL.equals(name)) {
            result = new Integer(res.getServerPort());
        } else if (RESPONSE_TIMEOUT_SPECIAL.equals(name)) {
            result = new Long(res.getResponseTimeOut());
        } else if (RETRIES_SPECIAL.equals(name)) {
            result = new Integer(res.getNumberOfRetries());
        } else if (CONNECT_TIMEOUT_SPECIAL.equals(name)) {
            result = new Long(res.getConnectTimeOut());
        } else if (CONNECT_RETRIES_SPECIAL.equals(name)) {
            result = new Integer(res.getNumberConnectRetries());
        } else {
            throw new IllegalArgumentException("\"" + name 
                    + "\" not valid as special resource parameter." 
                    + "  Valid values: " + VALID_RESOURCE_SPECIALS);
        }
        return result;
    }

    /**
     *  Return an Object array of resource parameter matching a wildcard
     *  name (format described in the Wildcards class).
     *
     *  @param res          The resource
     *  @param wildcard     The name with wildcards to match
     *  @returns            An Object array with values for each matching parameter
     */
    public static Object[] getMatchingResourceParameters(Resource res, String wildcard) {
        Parameter[] param = getMatchingResourceParameterObjects(res, wildcard);
        Object[] result = new Object[param.length];
        for (int i = 0; i < param.length; i++) {
            result[i] = param[i].getData();
        }

        return result;
    }

    /**
     *  Return an array of resource parameter matching a wild
     *  name (format described in the Wildcards class).
     *
     *  @param res          The resource
     *  @param wildcard     The name with wildcards to match
     *  @returns            A Parameter array for matching resource parameters
     */
    public static Parameter[] getMatchingResourceParameterObjects(Resource res, 
            String wildcard) 
    {
        List<Parameter> params = res.getParameters();
        List<Parameter> list = new ArrayList<Parameter>();
        // Unlike the other resource lookups, this one does not check the list for null and throws
        // NullPointerException if the resource has no parameter list.
        for (int i = 0; i < params.size(); i++) {
            Parameter param = params.get(i);
            if (Wildcards.match(wildcard, param.getName())) {
                list.add(param);
            }
        }

        Parameter[] result = new Parameter[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     *  Set the data in a resource parameter Object in the Resource.  
     *  If the parameter doesn't exist, we add it.
     *  @param  res             The Resource
     *  @param  name            The name of the parameter to change
     **/
    public static void setResourceParameter(Resource res, String name, String type, Object data) {
        Parameter p;
        // Only the data of an existing parameter is replaced; its type stays as it was and the
        // type argument is used only when a new parameter is added. This needs getParameters to be
        // non-null.
        for (int i = 0; i < res.getParameters().size(); i++) {
            p = res.getParameters().get(i);
            if (name.equals(p.getName())) {
                p.setData(data);
                return;
            }
        }
        p = new Parameter(name, type, data);
        res.addParameter(p);
    }
    
    /**
     *  Set the data in a resource parameter Object in the Resource.  
     *  If the parameter doesn't exist, we add it.
     *
     *  @param  res             The Resource
     *  @param  newParam        The new parameter
     **/
    public static void setResourceParameter(Resource res, Parameter newParam) {
        Parameter p;
        for (int i = 0; i < res.getParameters().size(); i++) {
            p = res.getParameters().get(i);
            if (newParam.getName().equals(p.getName())) {
                p.setData(newParam.getData());
                return;
            }
        }
        res.addParameter(newParam);
    }

    /**
     *  Set a "special" resource parameter.  These parameters are TARGET, 
     *  SERVER-PORT, RESPONSE-TIMEOUT, RETRIES, CONNECT-TIMEOUT, and
     *  CONNECT-RETRIES.  The corresponding values will be run through <code>intValue()</code>
     *  or <code>longValue()</code> as required to convert to the appropriate type.
     *  @param  name    name of the parameter (see above)
     *  @param  data    new data value (see above)
     */
    public static void setSpecialResourceParameter(Resource res, String name, Object data) {
        name = name.toLowerCase();
        if (TARGET_SPECIAL.equals(name)) {
            // The cast requires String data; any other type throws ClassCastException, while null
            // clears the target.
            res.setResourceName((String)data);
        } else if (SERVER_PORT_SPECIAL.equals(name)) {
            // Numeric specials take a Number or a numeric String. A blank string sets 0, and null
            // throws NullPointerException from intValue or longValue.
            res.setServerPort(intValue(name, data));
        } else if (RESPONSE_TIMEOUT_SPECIAL.equals(name)) {
            res.setResponseTimeOut(longValue(name, data));
        } else if (RETRIES_SPECIAL.equals(name)) {
            res.setNumberOfRetries(intValue(name, data));
        } else if (CONNECT_TIMEOUT_SPECIAL.equals(name)) {
            res.setConnectTimeOut(longValue(name, data));
        } else if (CONNECT_RETRIES_SPECIAL.equals(name)) {
            res.setNumberConnectRetries(intValue(name, data));
        } else {
            throw new IllegalArgumentException("\"" + name 
                    + "\" not valid as special resource parameter." 
                    + "  Valid values: " + VALID_RESOURCE_SPECIALS);
        }
    }

    /**
     *  Set the data in a function parameter Object in the Parameter array.  
     *  If the parameter doesn't exist, we add it.
     *  @param  params          The Parameter array to change
     *  @param  newParam        The new parameter
     *  @return                 The (possibly different) Parameter array
     *                          (the original parameter array is guaranteed
     *                          to be unchanged if a new element is added.
     *                          You must check the return value.)
     **/
    public static Parameter[] setParameter(Parameter[] params, Parameter newParam) {
        // A null array is treated as empty and yields a new one-element array.
        if (params == null) {
            return new Parameter[]{ newParam };
        }

        Parameter p;
        for (int i = 0; i < params.length; i++) {
            p = params[i];
            // When the name exists, the existing Parameter object is changed in place and the same
            // array is returned. Only when a new parameter is appended is the caller's array left
            // untouched and a longer copy returned.
            if (newParam.getName().equals(p.getName())) {
                p.setData(newParam.getData());
                return params;
            }
        }

        Parameter[] newParams = new Parameter[params.length + 1];
        System.arraycopy(params, 0, newParams, 0, params.length);
        newParams[params.length] = newParam;

        return newParams;
    }

    /**
     *  Get a connection to a database for a SAFE function.  If JDBC_URL parameter 
     *  exists in p (along with any JDBC_USER and JDBC_PASSWORD parameters), then 
     *  it is used to find the connection.  Otherwise the oracle class is used.
     *
     *  @param  res         The resource for the database
     *  @param  p           The parameters
     *  @return             the open connection with autocommit false
     *  @throws ClassNotFoundException      if the driver class is missing
     *  @throws SQLException                if the connection fails
     */
    public static Connection getConnection(Resource res, Parameter[] p) 
    throws ClassNotFoundException, SQLException, SafeException
    {
        String jdbcUrl = (String)getParameter(p,"JDBC_URL", null);
        
        Connection connection;
        // A blank JDBC_URL counts as absent. JDBC_USER and JDBC_PASSWORD are optional and may be
        // passed to the driver as null; any non-String value throws ClassCastException.
        if (jdbcUrl != null && jdbcUrl.trim().length() > 0) {
            // use JDBC if specified
            String jdbcUser = (String)getParameter(p,"JDBC_USER", null);
            String jdbcPassword = (String)getParameter(p,"JDBC_PASSWORD", null);
            // Loads the Oracle thin driver class so DriverManager can find it; this throws
            // ClassNotFoundException if it is not on the classpath.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            connection = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
        } else {
            // no JDBC, let Oracle handle it
            Oracle oracle = new Oracle(res);
            connection = oracle.getConnection();
        }
        // Both paths return a connection with autocommit off, so the caller must commit or roll
        // back and close it.
        connection.setAutoCommit(false);

        return connection;
    }

    /**
     *  Logs a throwable by converting it to string if necessary and
     *  then logging it.
     *  @param ex   Can be <code>Exception</code> or <code>Error</code>
     */
    public static final void logThrowable(Throwable ex) {
        if (ex instanceof Exception) {
            // Exceptions go to the Logger's Exception form. Errors and other Throwables are turned
            // into their full stack-trace text first, because only those two forms are used.
            Logger.log((Exception)ex);
        } else {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.log(sw.toString());
        }
    }
    
    /**
     *  Like logThrowable but uses Debug rather than Logger
     */
    public static final void debugThrowable(Debug db, Throwable ex, int level) {
        if (ex instanceof Exception) {
            // Same split as logThrowable: Exceptions are passed as they are, and anything else
            // goes in as stack-trace text at the same level.
            db.out((Exception)ex, level);
        } else {
            Writer writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            db.out(writer.toString(), level);
        }
    }
    
    
    /**
     *  Utility for testing CallUtils functions
     **/
    public static void main(String[] args) throws Exception {
        Call call = new Call("Test CallUtils");
        call.setCallType(Call.CallType.ASYNC);
        
        Function function = new Function("com.lanlaria.solution.functions.DelayedCall");
        function.setFunctionType(Function.FunctionType.FUNCTION);
        call.addFunction(function);
            
        function.addParameter(new Parameter("DELAY", Long.class.getName(), new Long(60000)));

        Resource database = new Resource();
        database.setName("DATABASE");
        function.addResource(database);
        
        // Write call XML
        String xml = toXML(call);
        System.out.println(xml);
        System.out.println();
        
        // Runs a full round trip: the call XML printed above is posted to the HTTP listener and
        // the raw XML response is printed, so a reachable listener and valid credentials are
        // needed.
        String result = submitCall("http://safe-server.example:7005/SafeServer/safe", "user", "pass123", xml);
        System.out.println(result);
    }

}
