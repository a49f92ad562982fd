package com.lanlaria.solution.common.telnet.scripts;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.common.util.StringUtils;
import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.telnet.xml.TextLiteral;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The rules for a particular chassis-type and
 * connection-type, specified as a &lt;device&gt; element.
 */
public class DeviceScripts extends DeviceScriptsReference {
    /** The value of the "test" attribute on this element */
    private String deviceTestNames;
    /** The name of the default test on this combination of chassis type
	and connection type.*/
    private String defaultTestName = "prompt";
    /** Contains TextSubstitutionValue values of the default terminator */
    private TextSubstitutionValue defaultTerminator;

    /** A name to Script lookup for this device */
    private Map<String, Script> scripts = new HashMap<String, Script>();
    /** Parameter values to set on the Resource */
    private List<ResourceParameter> resourceParameters =  new ArrayList<ResourceParameter>();

    /**
     * Create a new DeviceScripts instance.
     * @param parent    The ScriptSet to which this element belongs
     * @param element   The XML element
     */
    public DeviceScripts(ScriptSet parent, Element element) 
	throws XmlParseException {

	// The base constructor fills name, chassis type and connection type, which the check below
	// reads.
	super(parent, element);

	// Default terminator is a newline unless a <default-terminator> child replaces it during
	// parse.
	this.defaultTerminator = new TextLiteral(parent, "\n");
	
	this.deviceTestNames = getTest(element);
	// A blank "test" attribute counts as absent, so it neither satisfies the check below nor runs
	// as a test.
	if (deviceTestNames != null && deviceTestNames.trim().length() == 0) deviceTestNames = null;

	// Must either have chassis type and connection type or test
	if (deviceTestNames == null && (getChassisType() == null || getConnectionType() == null)) {
	    // A device needs both chassis-type and connection-type, or a test, or all three; one of
	    // the pair alone is rejected.
	    throw new XmlParseException(getSpec()+" - element must have \"chassis-type\" and \"connection-type\" attributes or a \"test\" attribute (or both)", element);
	}
    }

    /**
     * Parse the &lt;device&gt; element's child elements for scripts and overrides for
     * scripts.  The scripts and overrides will apply only to this chassis type and connection type.
     * @param element The &lt;device&gt; element
     * @throws XmlParseException If the child elements are invalid
     */
    void parse(Element element) throws XmlParseException {
        // Children are handled in document order, so a later <script> with the same name overrides
        // or merges into an earlier one.
        NodeList nl = element.getChildNodes();
        Node child = null;
        for (int i = 0; i < nl.getLength(); i++) {
            child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("default-test".equals(child.getNodeName())) {
                    // A later <default-test> replaces an earlier one; a missing name attribute
                    // yields an empty name.
                    defaultTestName = ((Element)child).getAttribute("name");
                } else if ("default-terminator".equals(child.getNodeName())) {
		    defaultTerminator = new TextSubstitutionNode(this, (Element)child);
		} else if ("script".equals(child.getNodeName())) {
                    String scriptName = extractName((Element)child);
                    Script script = scripts.get(scriptName);
                    if (script != null) {
                        // Override or merge?
                        String override = ((Element)child).getAttribute("override");
                        // A missing or blank "override" means merge into the existing script.
                        if (override == null || override.trim().length() == 0) override = "merge";
                        if ("replace".equalsIgnoreCase(override)) {
                            // Clearing the script here makes the block below build a fresh one
                            // that replaces the old entry.
                            script = null;
                        } else if ("merge".equalsIgnoreCase(override)) {
                            script.parse((Element)child);
                        } else {
                            // Any other override value is rejected, case-insensitively compared
                            // against "replace" and "merge".
                            throw new XmlParseException("Invalid value for \"override\" attribute on <"+element.getNodeName()+"> - valid values = {\"replace\", \"merge\"}", element);
                        }
                    }
                    if (script == null) {
                        // Add new or replace (because script name exists)
                        script = new Script(this.getScriptSet(), this, (Element)child);
                    }
                    // Keyed by the script's own name, so a replacement overwrites the earlier map
                    // entry.
                    scripts.put(script.getName(), script);
                } else if ("set-resource-parameter".equals(child.getNodeName())) {
		    String parameterName = extractName((Element)child);
		    String type = ((Element)child).getAttribute("type");
		    // With no "type" attribute the parameter is treated as a java.lang.String.
		    if (type == null || type.trim().length() == 0) type = java.lang.String.class.getName();
		    resourceParameters.add(new ResourceParameter(parameterName, type,
								 new TextSubstitutionNode(this, (Element)child)));
		} else if (! parseNode(child)) { 
		    // Elements the base class does not recognise through parseNode are rejected.
		    throw new XmlParseException("Expecting <script> under <"+element.getNodeName()+">, found <"+child.getNodeName()+">", (Element)child);
                }
            }
        }
    }

    /**
     * A <device> resolves to itself; aliases chain through the lookup until they reach one of
     * these.
     */
    public DeviceScripts getDeviceScripts(Map<String, DeviceScriptsReference> deviceScriptsLookup) {
	return this;
    }
    
    /**
     * Validate the scripts.
     * @throws XmlParseException If a script fails validation
     */
    public void validate(Map<String, DeviceScriptsReference> deviceScriptsLookup) throws XmlParseException {
        // Checks every script defined on this device, merged or replaced; the lookup is unused
        // here.
        Iterator<Script> iter = scripts.values().iterator();
        while (iter.hasNext()) {
            Script script = iter.next();
            script.validate();
        }
    }

    Script getScript(String scriptName) throws SolutionsTelnetException {
        Script script = scripts.get(scriptName);
        // Throws rather than returning null, so callers wanting a soft check should use hasScript
        // first.
        if (script == null) throw new SolutionsTelnetException("Script \""+scriptName+"\" not defined for chassis-type \""+getChassisType()+"\", connection-type \""+getConnectionType()+"\" in file "+getScriptSet().getFileName()+".");
        return script;
    }
    
    boolean hasScript(String scriptName) {
	return scripts.containsKey(scriptName);
    }
    
    /**
     * A null chassis or connection type matches any device; all present criteria must match,
     * case-insensitively.
     */
    boolean matchesDevice(Resource resource, SolutionsTelnet telnet, Properties additionalProperties) {
	boolean match = true;
        if (match && getChassisType() != null) {
            String incomingChassisType = telnet.getChassisType(resource);
            match = getChassisType().equalsIgnoreCase(incomingChassisType);
        }
        if (match && getConnectionType() != null) {
            String incomingConnectionType = telnet.getConnectionType(resource);
            match = getConnectionType().equalsIgnoreCase(incomingConnectionType);
        }
        // Tests run only after the type checks pass, and stop at the first test that fails.
        if (match && deviceTestNames != null && deviceTestNames.trim().length() > 0) {
            // Resources without DEVICE_OBJECT_CLASS are tested with an empty string.
            String deviceObjectClass = (String)CallUtils.getResourceParameter(resource,"DEVICE_OBJECT_CLASS","");
            // Execute each test separated by spaces 
            String[] tests = StringUtils.split(deviceTestNames, " ");
            for (int t = 0; match && t < tests.length; t++) {
                match = performTest(tests[t], deviceObjectClass, telnet, additionalProperties);
            }
        }
	return match;
    }

    /**
     * Parameters are set in the order their elements appeared, so a later one with the same name
     * wins.
     */
    void prepareResource(Resource resource, SolutionsTelnet telnet, Properties additionalProperties) {
	Iterator<ResourceParameter> params = resourceParameters.iterator();
	while (params.hasNext()) {
	    ResourceParameter resourceParameter = params.next();
	    // The value is substituted at call time, so it reflects current telnet and script state.
	    String parameterValue = resourceParameter.value.getText(telnet, additionalProperties);
	    debug("Setting resource parameter name=\""+resourceParameter.name+"\", type=\""+resourceParameter.type+"\" to \""+parameterValue+"\"", 5);
	    Parameter param = CallUtils.parameterFromString(resourceParameter.name, resourceParameter.type, parameterValue);
	    CallUtils.setResourceParameter(resource, param);
	}
    }

    public String getDefaultTestName() {
        return defaultTestName;
    }

    public TextSubstitutionValue getDefaultTerminator() {
        return defaultTerminator;
    }

    /**
     * @return A description of the device for use in an error message
     */
    public String getSpec() {
        StringBuilder buf = new StringBuilder("<device");
	addNameChassisConnectionSpec(buf);
        if (deviceTestNames != null) {
            buf.append(" test=\"");
            buf.append(deviceTestNames);
            buf.append('"');
        }
        buf.append('>');
        return buf.toString();
    }

    protected boolean supportsFilters() { return true;  }

    private static String getTest(Element element) {
	return element.getAttribute("test");
    }

    private static class ResourceParameter {
	private String name, type;
	private TextSubstitutionValue value;
	ResourceParameter(String name, String type, TextSubstitutionValue value) {
	    this.name = name;
	    this.type = type;
	    this.value = value;
	}
    }
}
