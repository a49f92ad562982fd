/*
 * Runs TL1 commands from an XSL transformation against device resources and returns the reply as
 * text or as an XML node. The command element reads its attributes and builds the command text. It
 * then either answers from a test case being played back, or gets a device from getTL1Device and
 * sends the command to it. Devices are cached by resource name, and shared gateways by gateway
 * name, for the life of the extension so that later calls reuse a connection; close shuts the
 * devices and empties both caches. While a test case generator is active, request and response
 * text are saved under a per-call prefix.
 */
package com.lanlaria.solution.common.xsl;

import axiom.net.tl1.TL1CommandString;
import axiom.net.tl1.TL1ErrorResponseException;
import axiom.safe.exceptions.SafeException;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.testing.TestCaseGenerator;
import com.lanlaria.solution.common.testing.TestCasePlayer;
import com.lanlaria.solution.common.testing.telnet.ReplyMaker;
import com.lanlaria.solution.common.tl1.SolutionsTL1Device;
import com.lanlaria.solution.common.tl1.SolutionsTL1Gateway;
import com.lanlaria.solution.common.tl1.SolutionsTL1Listener;
import com.lanlaria.solution.common.tl1.SolutionsTL1Response;
import com.lanlaria.solution.common.tl1.SolutionsTL1TestCaseWriter;
import com.lanlaria.solution.common.tl1.SolutionsTL1Utils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.w3c.dom.NodeList;

public class XalanTL1Extension extends XalanProtocolBase 
{
    /**
     * Attribute read by getTL1Device. Its default value "resource" defers to the device's
     * CONNECTION_SHARING parameter; any other value is read as a yes/no flag.
     */
    public static final String CONNECTION_SHARING = "connection-sharing";
    /**
     * Attribute read by getTL1Device, default true; it must stay true whenever connection sharing
     * is on.
     */
    public static final String AUTO_LOGIN = "auto-login";
    
    /**
     * Shared gateways keyed by the gateway name as given or as taken from ELEMENT_MANAGER, without
     * the TL1 suffix. Entries are added only when connection sharing is on.
     */
    private Map<String,SolutionsTL1Gateway> gateways = new HashMap<String,SolutionsTL1Gateway>();
    /**
     * Open devices keyed by device resource name. A cached device stays bound to the gateway it
     * was opened with, and a later call that resolves a different gateway fails.
     */
    private Map<String, SolutionsTL1Device> devices = new HashMap<String, SolutionsTL1Device>();
    /**
     * Built lazily by getTL1Utils and dropped again in close.
     */
    private SolutionsTL1Utils tl1Utils;

    /**
     * Creates the TL1 extension
     */
    public XalanTL1Extension(XslUtils xslUtils)
    {
        super(xslUtils);
    }
    
//---------------------------------------------------------------------------
//  TL1 extension functions
//---------------------------------------------------------------------------
    
    /**
     * <pre>
     *
     * TL1 Extension
     * -------------
     * 
     * Sends a TL1 command to a device resource and returns the response.
     * The command is taken from the body or select; with output method xml
     * it is converted from XML into a TL1 command.
     *   
     * Attributes:
     *  
     *      resource - name of the device resource to send the command to
     *      output   - type of output format returned
     *          xml  - TL1 response converted to XML (default)
     *          text - TL1 response text
     *      gateway-resource - gateway resource to connect through (optional, defaults
     *                         to the device's ELEMENT_MANAGER parameter)
     *      bypass-return    - return null instead of the response
     *      hide-request     - keep the command out of debug output and error messages
     * 
     * </pre>
     * 
     * @param context transformation context
     * @param extElem extension element
     * @return an Object
     * @throws TransformerException if errors found
     */
    public Object command(XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException
    {
        String deviceResourceName = getMandatoryStringAttribute(context, extElem, "resource");
        String gatewayResourceName = getStringAttribute(context, extElem, "gateway-resource");
        TestCasePlayer testCasePlayer = getXslUtils().getTestCasePlayer();
        TestCaseGenerator testCaseGenerator = getXslUtils().getTestCaseGenerator();
        
        String prefix = null;
        if (testCasePlayer != null || testCaseGenerator != null)
        {   
            // The prefix is built only when recording or playing back. Otherwise it stays null,
            // which is what recordFailure receives in a plain run.
            prefix = getXslUtils().counter("protocols", 3) + "-" + "tl1";
        }
        
        // The output method (default text) controls how the command is read, and the output
        // attribute (default xml) controls how the reply is returned; the two are independent.
        String method = getOutputMethod(context, extElem, "text");
        String output = getStringAttribute(context, extElem, "output", "xml");
       
        boolean bypassReturn = getBooleanAttribute(context, extElem, "bypass-return", false);
        boolean hideRequest = getBooleanAttribute(context, extElem, "hide-request", false);
        
        try
        {
            String content;
            if ("xml".equalsIgnoreCase(method))
            {
                // With method xml the body is taken as nodes and translated into TL1 command text;
                // otherwise the evaluated body text is sent as it is.
                NodeList nodeList = evaluateBodyOrSelectAsNodeList(context, extElem);
                content = getTL1Utils().xmlToCommand(nodeList);
            }
            else
                content = evaluateBodyOrSelect(context, extElem, "text");
            
            Object result;
            // Playback diverts to the recorded response only when the player has no "tl1-capture"
            // reply maker. With one, the call takes the device path, and getTL1Device hands that
            // reply maker to the device.
            if (testCasePlayer != null && !testCasePlayer.supportsReplyMaker("tl1-capture"))
            {
                debug("Diverting TL1 request to test case: " + prefix, 5);
                // Here output xml parses the recorded text into a node, and any other output value
                // returns the text unchanged; the live branch rejects unknown output values
                // instead.
                result = responseTo(prefix, content, extElem);                                
                if (bypassReturn)
                    result = null;
                else if ("xml".equalsIgnoreCase(output))
                    result = toNode((String)result, extElem);
            }
            else
            {
                // The request is saved before connecting, so it is recorded even if connecting or
                // sending fails.
                if (testCaseGenerator != null)
                    testCaseGenerator.save(prefix + "-request.txt", content);
                
                SolutionsTL1Device device = getTL1Device(gatewayResourceName, deviceResourceName, context, extElem);
                
                if (!hideRequest)
                    debug("Sending TL1 request: " + content, 5);
                
                SolutionsTL1Response response;
                try
                {
                    response = device.send(new TL1CommandString(content));
                }
                catch(TL1ErrorResponseException ex)
                {
                    // ICNC error responses get a message that includes the command text. Every
                    // other TL1 error response, and ICNC when hide-request is set, goes through
                    // standardException.
                    if (!hideRequest && "ICNC".equals(ex.getTL1ErrorCode()))
                    {
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + "> failed.  " +
                                "(Command = " + content + ")\n" +
                                ex, extElem, ex);                              
                    }
                    else
                        throw standardException(extElem, ex);
                }
                catch(Exception ex)
                {
                    // Any other send failure reports the command text unless hide-request is set.
                    if (hideRequest)
                        throw standardException(extElem, ex);
                    else
                        throw new SolutionsTransformerException(getXslUtils(),
                                "<" + extElem.getTagName() + "> failed.  " +
                                "(Command = " + content + ")\n" +
                                ex, extElem, ex);  
                }
                
                debug("TL1 response: " + response.getResponseData(), 5);                                

                // While a generator is active, bypass-return does not skip building the response,
                // so the response file is still saved; the result is discarded at the bypass check
                // below.
                if (bypassReturn && testCaseGenerator == null)
                    result = null;
                else if ("xml".equalsIgnoreCase(output))
                {
                    // The reply is turned into an object tree using the command text, and
                    // outputObjectTreeNode returns it, with the file name under which the response
                    // is saved.
                    ObjectTreeNode resultNode = response.getResponseNode(content, getTL1Utils());
                    result = outputObjectTreeNode(resultNode, context, extElem, 
                            prefix + "-response.txt");
                }
                else if ("text".equalsIgnoreCase(output))
                {
                    result = response.getResponseData();
                    if (testCaseGenerator != null)
                        testCaseGenerator.save(prefix + "-response.txt", (String)result);
                }
                else
                    throw new SolutionsTransformerException(getXslUtils(), 
                            "<" + extElem.getTagName() + " " + 
                            "output" + "=\"" + output + "\"> not valid.  " + 
                            "Valid output values: \"" + "text" + "\" + \"" +
                            "xml" + "\"", extElem);
                
                if (bypassReturn)
                    result = null;
            }
                    
            return result;
        }
        catch(Exception ex)
        {
            // Every failure passes through recordFailure with this call's prefix, including the
            // transformer exceptions raised above.
            throw recordFailure(ex, prefix, extElem);
        }
    }

    
    
    // Gets the device object for the command.  Maintains hashtable of 
    // previously accessed devices identified by name.
    //
    private SolutionsTL1Device getTL1Device(String gatewayResourceName, String deviceResourceName, 
            XSLProcessorContext context, ElemExtensionCall extElem) throws TransformerException, 
            SafeException, IOException
    {
        Resource deviceResource = getXslUtils().getResource(deviceResourceName);
        prepareResource(deviceResource);
        
        // For example, connection-sharing="yes" turns sharing on regardless of the resource, while
        // the default reads the resource's CONNECTION_SHARING parameter (false if unset).
        String connectionSharingVal = getStringAttribute(context, extElem, CONNECTION_SHARING, "resource");
        boolean connectionSharing;
        if ("resource".equalsIgnoreCase(connectionSharingVal))
            connectionSharing = CallUtils.getYesNoResourceParameter(deviceResource, 
                    "CONNECTION_SHARING", false);
        else
            connectionSharing = CallUtils.isTrue(connectionSharingVal);
        
        boolean autoLogin = getBooleanAttribute(context, extElem, AUTO_LOGIN, true);
        
        // Sharing without auto-login is rejected before any gateway or device is opened.
        if (connectionSharing && !autoLogin)
        {
            throw new SolutionsTransformerException(getXslUtils(), 
                    "<" + extElem.getTagName() + CONNECTION_SHARING + "=\"" + connectionSharing + "\" " +
                    AUTO_LOGIN + "=\"" + autoLogin + "\">\n" + 
                    "  " + AUTO_LOGIN + " must be enabled when using " + CONNECTION_SHARING, extElem);
        }
        
        SolutionsTL1Gateway gateway = null;
        // If no gateway given, fall back to the device's element manager
        if ((gatewayResourceName == null) || gatewayResourceName.trim().length() == 0)
            gatewayResourceName = (String)CallUtils.getResourceParameter(deviceResource, "ELEMENT_MANAGER", null);
        
        Resource gatewayResource = null;
        if (gatewayResourceName != null && gatewayResourceName.trim().length() > 0)
        {
            // Prefer the TL1 version of the gateway resource
            try
            {
                // The fallback to the plain name relies on getResource signalling a missing
                // resource with IllegalArgumentException.
                gatewayResource = getXslUtils().getResource(gatewayResourceName + "TL1");
            }
            catch(IllegalArgumentException ex1)
            {
                try
                {
                    gatewayResource = getXslUtils().getResource(gatewayResourceName);
                }
                catch(IllegalArgumentException ex2)
                {
                    throw new SolutionsTransformerException(getXslUtils(), 
                            "<" + extElem.getTagName() + "> - TL1 gateway resource \"" + 
                            gatewayResourceName + "TL1" + "\" not found", 
                            extElem);
                }
            }
            prepareResource(gatewayResource);
       
            // Without sharing, gateway stays null even when a gateway resource exists. The
            // resource then goes straight to the device constructor below, giving each device its
            // own connection.
            if (connectionSharing)
            {
                // The key is the unsuffixed name, so a gateway found as "X" or as "XTL1" is stored
                // under "X".
                gateway = gateways.get(gatewayResourceName);
                if (gateway == null)
                {
                    gateway = SolutionsTL1Gateway.gateway(gatewayResource);
                    gateways.put(gatewayResourceName, gateway);
                }
            }
        }
        
        SolutionsTL1Device device = devices.get(deviceResourceName);
        if (device == null)
        {
            List<SolutionsTL1Listener> listeners = null;
            // A test case writer listener is attached only when recording without playback;
            // listeners stay null otherwise.
            if (getXslUtils().getTestCaseGenerator() != null && getXslUtils().getTestCasePlayer() == null)
            {
                listeners = new ArrayList<SolutionsTL1Listener>();
                SolutionsTL1Listener listener = new SolutionsTL1TestCaseWriter(
                        getXslUtils().getTestCaseGenerator(), getDebug());
                listeners.add(listener);
            }
            
            ReplyMaker replyMaker = null;
            // During playback the device gets the player's "tl1-capture" reply maker, if there is
            // one. This is the same reply maker whose presence makes command take this path.
            if (getXslUtils().getTestCasePlayer() != null)
                replyMaker = getXslUtils().getTestCasePlayer().getReplyMaker(
                        "tl1-capture", false);
                
            // A shared gateway opens the device itself. Otherwise the device is built directly and
            // connected, with autoLogin deciding whether it logs in.
            if (gateway != null)
                device = gateway.openDevice(deviceResource, getDebug(), getXslUtils().getDebugLevel(), 
                        listeners, replyMaker);
            else
            {
                device = new SolutionsTL1Device(gatewayResource, deviceResource, getDebug(), 
                        getXslUtils().getDebugLevel(), replyMaker);
                device.setListeners(listeners);
                try
                {
                    device.connect(autoLogin);
                }
                catch(SafeException ex)
                {
                    // A failed connect surfaces as a transformer error carrying the SafeException
                    // text.
                    throw new SolutionsTransformerException(getXslUtils(), ex.toString(), extElem, ex);
                }
            }
            // The device is cached only after it opened successfully, so a failed connect is tried
            // again on the next call.
            devices.put(deviceResourceName, device);
        }
        else if (device.getGateway() != gateway)
        {
            String openGateway = gatewayName(device.getGateway());
            String specifiedGateway = gatewayName(gateway);
            
            throw new SolutionsTransformerException(getXslUtils(), 
                    "Same device (resource name = \"" + deviceResourceName + 
                    "\") already open with different gateway\n" + 
                    "\tOpen = \"" + openGateway + "\", Specified = \"" + specifiedGateway + "\"",
                    extElem);
        }
            
        // Edit mode is applied on every call, cached devices included. For example "true" starts a
        // command session, "false" stops it, and the default "unchanged" leaves the session as it
        // is.
        String editMode = getStringAttribute(context, extElem, "edit-mode", "unchanged");
        if (!"unchanged".equalsIgnoreCase(editMode))
        {
            if ("true".equalsIgnoreCase(editMode))
                device.startCommandSession();
            else if ("false".equalsIgnoreCase(editMode))
                device.stopCommandSession();
            else
                throw new SolutionsTransformerException(getXslUtils(),
                        "<" + extElem.getTagName() + " edit-mode=\"" + editMode + "\"> - invalid edit-mode.  " +
                        "Valid values = true, false, unchanged",
                        extElem);
        }
        
        return device;
    }
    
    
    // Helper methods

    private String gatewayName(SolutionsTL1Gateway gateway)
    {
        // Used only for the gateway mismatch message, where a missing gateway is shown as
        // placeholder text.
        if (gateway == null)
            return "(no gateway)";
        else
            return gateway.getResource().getName();
    }
    
    
    private SolutionsTL1Utils getTL1Utils()
    {
        // Created on first use with the current debug object and kept until close.
        if (tl1Utils == null)
        {
            tl1Utils = new SolutionsTL1Utils(getDebug()); 
        }
        return tl1Utils;
    }
    
//---------------------------------------------------------------------------
//  Other methods
//---------------------------------------------------------------------------

    /**
     * Method used to close external resources
     */
    @Override
    public void close() throws TransformerException
    {
        // Each device is closed in turn. A failing close is logged and the device is still
        // removed, so one failure does not stop the others from closing.
        for(Iterator<SolutionsTL1Device> iter = devices.values().iterator(); iter.hasNext();)
        {
            SolutionsTL1Device device = iter.next();
            try
            {
                device.close();
            }
            catch(Exception ex)
            {
                Logger.log(ex);
            }
            iter.remove();
        }
        // The gateways map is cleared here, so later shared connections create fresh gateways.
        gateways.clear();
        // Cleared so that a later call builds it again from getDebug().
        tl1Utils = null;
        
        // The base class is closed only after this extension's devices and gateways are released.
        super.close();
    }
}
