/*
 * Loads an XML file of device script definitions, and every file it imports, into one lookup of
 * devices and aliases, then checks each reference against that lookup. The constructor may turn on
 * schema validation and then calls importFile on the top-level file. importFile recurses once for
 * each import element, so all files add to the same map and list. Later calls turn a dotted name
 * such as next-resource.login.enter into a resource, then a DeviceScripts, then a Script or
 * Action. getDeviceScripts returns the first definition, in file order, whose matchesDevice
 * accepts the resource. Every construction runs while holding one static lock.
 */
package com.lanlaria.solution.common.telnet.scripts;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;
import axiom.safe.utils.Logger;
import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;
import com.lanlaria.solution.common.FileResolver;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.DebuggingErrorListener;
import com.lanlaria.solution.common.xml.XmlEntityResolver;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class ScriptSet extends ScriptElement
{
    /**
     * Name of the yes/no parameter read from params; it defaults to false, so schema validation is
     * off unless the parameter turns it on.
     */
    public static final String PERSONALITY_FILE_VALIDATE_SCHEMA = "PERSONALITY_FILE_VALIDATE_SCHEMA"; 
    
    /**
     * Boolean attribute on an import element; when true, an imported file that cannot be found is
     * skipped instead of failing the whole load.
     */
    public static final String ALLOW_MISSING = "allow-missing";
    
    /**
     * These schema names are passed together, no-namespace schema first, as the JAXP schemaSource
     * list when validation is on.
     */
    public static final String SCRIPTS_SCHEMA = "scripts.xsd";
    public static final String TESTS_SCHEMA = "tests.xsd";
    public static final String SCRIPTS_SCHEMA_NO_NAMESPACE = "scripts-no-namespace.xsd";

    // Prefix on a file name that prevents caching of schema validation,
    // so the file is re-validated every time it is used.
    public static final String NO_CACHE = "NO_CACHE";

    /** Set of files that have already been schema validated! */
    private static final Set<String> validatedFiles = new HashSet<String>();
    /**
     * Guards validatedFiles; the constructor holds it for the whole parse, so two ScriptSets are
     * never built at the same time.
     */
    private static final Object validatedFilesLock = new Object();
    
    private String fileName;
    private Debug db;
    
    /**
     * Keyed by device name or alias name; it holds both DeviceScripts and DeviceScriptsAlias
     * entries, and each one is validated against the full map after loading.
     */
    private Map<String,DeviceScriptsReference> deviceScriptsLookup = new HashMap<String,DeviceScriptsReference>();
    /**
     * Holds only real device definitions, in order of first appearance; getDeviceScripts scans
     * this list, so an earlier definition wins over a later one that also matches.
     */
    private List<DeviceScripts> deviceScripts = new ArrayList<DeviceScripts>();
    private FileResolver fileResolver;
    private DocumentBuilderFactory documentBuilderFactory;

    /**
     * Both stay null unless validation is on; importFile treats a non-null entityResolver as the
     * signal to install both on the builder.
     */
    private XmlEntityResolver entityResolver;
    private ErrorHandler errorHandler;

    public ScriptSet(String fileName, Debug parentDebug, Parameter[] params, FileResolver fileResolver)
            throws IOException
    {
        // Passes no parent; this class overrides getFileName and getScriptSet itself.
        super(null);

        // The field keeps the name exactly as given, including any NO_CACHE prefix; only the local
        // parameter is stripped below, so getFileName returns the prefixed form.
        this.fileName = fileName;
        this.fileResolver = fileResolver;
        
        this.db = DebugFactory.getDebug(parentDebug, getClass());

        documentBuilderFactory = DocumentBuilderFactory.newInstance();

        boolean validateSchema = CallUtils.getYesNoParameter(params, PERSONALITY_FILE_VALIDATE_SCHEMA, false);
        boolean cacheValidation = true;
        synchronized(validatedFilesLock) {
            // Checked against the unstripped name. Because prefixed names are never cached, a
            // NO_CACHE name never matches here and is validated on every use.
            if ( validatedFiles.contains(fileName) ) {
                validateSchema = false;
            } else if ( fileName.toUpperCase().startsWith(NO_CACHE) ) {
                fileName = fileName.substring(NO_CACHE.length());
                if ( fileName.startsWith(";") || fileName.startsWith(":")) { // skip semi-colon or colon separator if present
                    fileName = fileName.substring(1);
                }
                cacheValidation = false;
            }

            if ( validateSchema ) {
                // Validation, namespace awareness and the two JAXP 1.2 attributes together make
                // the parser check against the XSD list rather than a DTD.
                documentBuilderFactory.setValidating(true);
                
                documentBuilderFactory.setNamespaceAware(true);
                try {
                    documentBuilderFactory.setAttribute(
                            "http://java.sun.com/xml/jaxp/properties/schemaLanguage", 
                            "http://www.w3.org/2001/XMLSchema");
                    documentBuilderFactory.setAttribute(
                            "http://java.sun.com/xml/jaxp/properties/schemaSource", 
                            new String[]{SCRIPTS_SCHEMA_NO_NAMESPACE, SCRIPTS_SCHEMA, TESTS_SCHEMA} );
                } catch ( IllegalArgumentException ex ) {
                    // A parser that does not know these attributes throws
                    // IllegalArgumentException; it is rethrown with a hint to set the parameter to
                    // NO.
                    throw new SolutionsTelnetException(
                            "XML Parser does not support JAXP 1.2.  Either verify environment, or change " +
                            PERSONALITY_FILE_VALIDATE_SCHEMA +" to NO",
                            ex);
                }
                
                // The resolver loads schemas and entities through the same FileResolver used for
                // the script files.
                entityResolver = new XmlEntityResolver(fileResolver);
                errorHandler = DebuggingErrorListener.createXmlValidationErrorHandler(db, params);
            }
            // The root file is loaded with allowMissing false, so a missing root file still throws
            // FileNotFoundException.
            importFile(fileName, false);
            // Validate the references after all definitions
            // have been added (i.e. look through the entire list of definitions,
            // as well as imports, to resolve all references).
            Iterator<DeviceScriptsReference> iter = deviceScriptsLookup.values().iterator();
            try {
                while ( iter.hasNext() ) {
                    DeviceScriptsReference scripts = iter.next();
                    scripts.validate(deviceScriptsLookup);
                }
            } catch (Exception ex) {
                throw new SolutionsTelnetException(
                        "Unable to validate script definitions file: " + fileName,
                        ex);
            }

            // The name is stored only after parsing and reference checks succeed, and whether or
            // not this instance validated. A failed load leaves the name uncached, so the next
            // construction tries again.
            if ( cacheValidation ) {
                validatedFiles.add(fileName);
            }
        }
    }

    /**
     * Parses one file and adds its top-level elements to this set's shared map and list. Imports
     * recurse in document order, so an imported file's definitions exist before any later sibling
     * element is handled.
     */
    private void importFile(String fileName, boolean allowMissing)
            throws SolutionsTelnetException, IOException
    {
        InputSource source;
        try {
            // Only FileNotFoundException is tolerated, and only when allowMissing is true; any
            // other IOException from the resolver propagates.
            source = fileResolver.inputSource(fileName);
        } catch ( FileNotFoundException ex ) {
            if ( allowMissing ) {
                debug("allow-missing=\"true\" - ignoring missing file: "+ fileName, 2);
                return;
            }
            throw ex;
        }
        Document doc;
        try {
            // A new builder is made for each file from the shared factory, so the constructor's
            // validation settings apply to every imported file.
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            if ( entityResolver != null ) {
                // Debugging - to allow printing of location of all errors
                entityResolver.addSourcePath(source);
                // Handle entity (xsd:import) resolution...
                docBuilder.setEntityResolver(entityResolver);
                docBuilder.setErrorHandler(errorHandler);
            }
            // Any parse failure, including a schema error reported through errorHandler, is
            // rethrown with the location extracted by XmlUtils.
            doc = docBuilder.parse(source);
        } catch ( Exception ex ) {
            // Add information on location of error to exception.
            throw new SolutionsTelnetException(
                    "Unable to parse personality file: "+
                    XmlUtils.extractLocation(fileName, ex),
                    ex);
        }

        try {
            Element element = doc.getDocumentElement();
            NodeList children = element.getChildNodes();
            Node child = null;
            for ( int i=0; i<children.getLength(); i++ ) {
                child = children.item(i);
                // Text, comment and other non-element children are skipped.
                if ( child.getNodeType() != Node.ELEMENT_NODE ) {
                    continue;
                }

                // The base class gets the first chance at each element; an element it handles is
                // not examined further here.
                if ( parseNode(child) ) {
                    // processed by super class
                    continue;
                }
                // A device name seen again merges into the existing definition instead of
                // replacing it. If the name is an alias, getDeviceScripts follows the alias to its
                // target, and parse adds the new element's content to that definition.
                if ( "device".equals(child.getNodeName()) ) {
                    String name = DeviceScriptsReference.getDeviceName( (Element)child );
                    DeviceScriptsReference scriptsReference = deviceScriptsLookup.get(name);
                    DeviceScripts scripts;
                    if ( scriptsReference == null ) {
                        scripts = new DeviceScripts( this, (Element)child );
                        deviceScriptsLookup.put(name, scripts);
                        deviceScripts.add(scripts);
                    } else {
                        scripts = scriptsReference.getDeviceScripts(deviceScriptsLookup);
                    }
                    scripts.parse((Element)child);
                } else if ( "device-alias".equals(child.getNodeName()) ) {
                    // The first alias with a given name is kept. A repeat whose spec matches,
                    // ignoring case, is ignored; a different spec is an error.
                    DeviceScriptsAlias deviceAlias = new DeviceScriptsAlias( this, (Element)child );
                    DeviceScriptsReference existingReference = deviceScriptsLookup.get(deviceAlias.getName());
                    if ( existingReference == null ) {
                        deviceScriptsLookup.put(deviceAlias.getName(), deviceAlias);
                    } else if ( ! existingReference.getSpec().equalsIgnoreCase(
                        deviceAlias.getSpec() )) {
                        throw new XmlParseException(
                                deviceAlias.getSpec() +
                                " - overlapping definition already present: " +
                                existingReference.getSpec(),
                                (Element)child);
                    }
                } else if ( "import".equals(child.getNodeName()) ) {
                    String importName = ((Element)child).getAttribute("name");
                    // DOM returns an empty string for a missing attribute, so the blank check also
                    // covers an absent name.
                    if ( importName == null || importName.trim().length() == 0 ) {
                        throw new XmlParseException(
                                "Expecting name attribute in <"+child.getNodeName()+"> under <"+element.getNodeName()+">",
                                (Element)child);
                    }
                    boolean allowMissingImport = XmlUtils.getBooleanAttribute((Element)child, ALLOW_MISSING, false);
                    importFile(importName, allowMissingImport);
                } else {
                    throw new XmlParseException(
                            "Expecting <device>, <device-alias>, <test>, <action> or <import> under <"+element.getNodeName()+">, "+
                            "found <"+child.getNodeName()+">",
                            (Element)child);
                } // child node types
            } // loop children element nodes
        } catch (Exception ex) {
            // Every failure here, including those from nested imports, is wrapped with this file's
            // name, so an error in a nested import is wrapped once per level.
            throw new SolutionsTelnetException(
                    "Unable to parse script definitions file: " + fileName,
                    ex);
        }
    }

    /**
     * Returns the first definition that matches. If none matches, the error message reports the
     * chassis type, the connection type and DEVICE_OBJECT_CLASS; if reading that parameter fails,
     * the failure is logged and its text is shown in place of the value.
     */
    DeviceScripts getDeviceScripts(Resource resource, SolutionsTelnet telnet,
            Properties additionalProperties)
        throws SolutionsTelnetException
    {
        for ( DeviceScripts scripts : deviceScripts ) {
            if (scripts.matchesDevice(resource, telnet, additionalProperties)) {
                return scripts;
            }
        }
        String deviceObjectClass;
        try {
            deviceObjectClass = (String)CallUtils.getResourceParameter(
                    resource, "DEVICE_OBJECT_CLASS", "");
        } catch ( Exception ex ) {
            Logger.log(ex);
            deviceObjectClass = ex.toString();
        }
        throw new SolutionsTelnetException(
            "Unable to find matching definition for <device " +
            "chassis-type=\""+ telnet.getChassisType(resource).toLowerCase() +"\" "+
            "connection-type=\""+ telnet.getConnectionType(resource).toLowerCase() +"\"> " +
            "(device object class = \""+ deviceObjectClass +"\") in file " +
            getFileName());
    }
    
    /**
     * Checked exception thrown by getScript when the part before the first dot is not a known
     * resource keyword; the public entry points turn it into SolutionsTelnetException.
     */
    static class IllegalScriptNameException extends Exception {
        private IllegalScriptNameException(String message) {
            super(message);
        }
    }
    
    /**
     * The script name is everything after the first dot. Example: "next-resource.login" gives
     * resource getNextResource() and script "login"; "login" with no dot uses the current
     * resource. A third part would stay in the script name, which is why scriptForAction removes
     * it first.
     */
    Script getScript(String fullScriptName, SolutionsTelnet telnet, Properties additionalProperties)
        throws IllegalScriptNameException, SolutionsTelnetException
    {
        int dotIndex = fullScriptName.indexOf('.');
        String scriptName;
        Resource resource;
        if ( dotIndex < 0 ) {
            // Default to current-resource if no resource specified.
            scriptName = fullScriptName;
            resource = telnet.getResource();
        } else {
            scriptName = fullScriptName.substring(dotIndex + 1);
            if ( fullScriptName.toLowerCase().startsWith("current-resource") ) {
                resource = telnet.getResource();
            } else if ( fullScriptName.toLowerCase().startsWith("next-resource") ) {
                resource = telnet.getNextResource();
                if ( resource == null ) {
                    throw new IllegalStateException(
                            "next-resource used in action name \""+
                            fullScriptName + "\" - " +
                            "no next resource defined - used outside a \"telnet\" script?");
                }
            } else {
                throw new IllegalScriptNameException(fullScriptName);
            }
        }
        // The telnet's current resource is switched to the target while matching, so device checks
        // see that resource. It is restored in finally even if matching throws.
        Resource savedResource = telnet.getResource();
        DeviceScripts scripts;
        try {
            telnet.setResource(resource);
            scripts = getDeviceScripts(resource, telnet, additionalProperties);
        } finally {
            telnet.setResource(savedResource);
        }
        return scripts.getScript(scriptName);
    }
    
    /**
     * Looks up the definition for the given resource and lets it prepare that resource.
     */
    public void prepareResource(Resource resource, SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        getDeviceScripts(resource, telnet, additionalProperties)
            .prepareResource(resource, telnet, additionalProperties);
    }

    public boolean hasScript(String scriptName, SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        // Always matches against the current resource; scriptName is passed through without being
        // split on dots.
        DeviceScripts scripts = getDeviceScripts(telnet.getResource(), telnet, additionalProperties);
        return scripts.hasScript(scriptName);
    }

    public String runScript(String scriptName, String response, SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        try {
            // Clears any next action left by an earlier run before this script starts.
            telnet.setNextAction(null);
            Script script = getScript(scriptName, telnet, additionalProperties);
            return script.runScript(response, telnet, additionalProperties);
        } catch ( IllegalScriptNameException ex ) {
            // Only name-format errors are converted here; the IllegalStateException for a missing
            // next resource propagates unchanged.
            throw new SolutionsTelnetException( "Script \""+scriptName+"\" not not valid.");
        }
    }

    public boolean performTest(String scriptName, String testName, String response,
            SolutionsTelnet telnet, Properties additionalProperties)
            throws SolutionsTelnetException
    {
        try {
            return getScript(scriptName, telnet, additionalProperties)
                   .performTest(testName, response, telnet, additionalProperties);
        } catch ( IllegalScriptNameException ex ) {
        	throw new SolutionsTelnetException( "Script \""+scriptName+"\" not not valid.");
        }
    }

    @Override
    public void debug(String text, int level)
    {
        // Writes to the Debug that DebugFactory derived from the parent debug for this class.
        db.out(text, level);
    }


    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public ScriptSet getScriptSet() {
        return this;
    }

    /**
     * Example: "current-resource.login.enter" has its first dot at 16 and its second at 22. The
     * script is resolved from "current-resource.login" and only action "enter" is returned.
     * "current-resource.login" returns all of the script's actions.
     */
    Action[] getActions( String actionName, SolutionsTelnet telnet, Properties additionalProperties )
            throws IllegalScriptNameException, SolutionsTelnetException
    {
        // The script is resolved before the format check below, so a name without a dot is
        // rejected by scriptForAction's identical check.
        Script script = scriptForAction(actionName, telnet, additionalProperties);
        int resourceDotIndex = actionName.indexOf('.');
        if ( resourceDotIndex < 0 ) {
            // Used "current-resource/next-resource/" as a semaphore to determine 
            // a valid action name - "script-name" should be valid.
            throw new IllegalStateException(
                "ScriptSet.getActions() must be called with actionName of the format "+
                "\"(current-resource/next-resource)/script-name[/action-name]\"");
        }
        int scriptDotIndex = actionName.indexOf('.', resourceDotIndex + 1);
        if ( scriptDotIndex < 0 ) {
            scriptDotIndex = actionName.length();
        }
        
        if ( scriptDotIndex < actionName.length() ) {
            // Return the matching action of the script,
            // if an action is registered for it.
            Action action = script.getAction( actionName.substring(scriptDotIndex+1) );
            if ( action != null ) {
                return new Action[]{action};
            } else {
                // An unknown action name returns the shared empty array, not null.
                return Script.NO_ACTIONS;
            }
        } else {
            // Return all actions of the matching script.
            return script.getActions();
        }
    }
    
    /**
     * Cuts the name at the second dot, so getScript receives only resource.script even when an
     * action part follows.
     */
    Script scriptForAction(String actionName, SolutionsTelnet telnet, Properties additionalProperties)
            throws IllegalScriptNameException, SolutionsTelnetException
    {
        int resourceDotIndex = actionName.indexOf('.');
        if ( resourceDotIndex < 0 ) {
            // Used "current-resource/next-resource/" as a semaphore to determine 
            // a valid action name - "script-name" should be valid.
            throw new IllegalStateException(
                "ScriptSet.scriptForAction() must be called with actionName of the format "+
                "\"(current-resource/next-resource)/script-name[/action-name]\"");
        }
        int scriptDotIndex = actionName.indexOf('.', resourceDotIndex + 1);
        if ( scriptDotIndex < 0 ) {
            scriptDotIndex = actionName.length();
        }
        return  getScript( actionName.substring(0,scriptDotIndex), telnet, additionalProperties );
    }
}
