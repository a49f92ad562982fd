package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base class for &lt;device&gt; and &lt;device-alias&gt; elements.
 *
 */
abstract class DeviceScriptsReference extends ScriptElement {

    /**
     * A script element that must refer to a particular ScriptSet 
     * is initialized with that ScriptSet object.
     */
    private ScriptSet scriptSet;
    
    /**
     * The chassis type, defaults to null.
     * If null, any chassis type
     * can be used to select resource(s).
     */ 
    private String chassisType;
    
    /**
     * The connection type, defaults to null.
     * If null, any connection type
     * can be used to select resource(s).
     */
    private String connectionType;
    
    /**
     * The value of the "name" attribute on this element, 
     * as found by the static method, getDeviceName.
     * If not found directly, there is a default.
     * @see #getDeviceName
     */
    private String name;
    /**
     * The value of the "name" attribute on this element, if it exists,
     * as found in the XML.  Unlike the similarly named "name", this variable
     * could be null only if the name attribute is missing.
     */
    private String specifiedName;

    
    /**
     * Name and types are read here so subclass constructors can check them right after super.
     */
    public DeviceScriptsReference(ScriptSet parent, Element element) throws XmlParseException {
	super(parent);
	this.scriptSet = parent;
	// Throws when neither a name nor both types are given, so every element has a lookup key.
	this.name = getDeviceName(element);
	// Kept raw so error messages show only what the XML actually said.
	this.specifiedName = extractNameOptional(element);
	this.chassisType = getChassisType(element);
	this.connectionType = getConnectionType(element);
    }
    
    /**
     * @return The ScriptSet to which this element belongs
     */
    public ScriptSet getScriptSet() {
        return scriptSet;
    }

    
    public String getName() {
        return name;
    }

    public String getConnectionType() {
        return connectionType;
    }
    
    /**
     * @return The chassis type
     */
    public String getChassisType() {
        return chassisType;
    }


    protected abstract DeviceScripts getDeviceScripts(Map<String, DeviceScriptsReference> deviceDescriptionLookup);

    protected abstract String getSpec();
    
    /**
     * Shared by both subclasses' getSpec so messages list attributes in the same order.
     */
    protected void addNameChassisConnectionSpec(StringBuilder buf) {
	if (specifiedName != null) {
	    buf.append(" name=\"");
	    buf.append(specifiedName);
	    buf.append('"');
        }
        if (getChassisType() != null) {
            buf.append(" chassis-type=\"");
            buf.append(getChassisType());
            buf.append('"');
        }
        if (getConnectionType() != null) {
            buf.append(" connection-type=\"");
            buf.append(getConnectionType());
            buf.append('"');
        }
    }


    protected abstract void validate(Map<String, DeviceScriptsReference> deviceScriptsLookup) throws XmlParseException;

    static String getDeviceName(Element element) throws XmlParseException {
	String name = extractNameOptional(element);
	if (name == null) {
	    String newChassisType = getChassisType(element);
	    String newConnectionType = getConnectionType(element);
	    if (newChassisType == null || newConnectionType == null) {
		throw new XmlParseException("<"+element.getNodeName()+"> element must have a \"name\" attribute or \"chassis-type\" and \"connection-type\" attributes", element);
	    } else {
		// Derived key, for example chassis-type="ABC" and connection-type="Ssh" give "abc-ssh".
		name = newChassisType.toLowerCase()+"-"+newConnectionType.toLowerCase();
	    }
	} else {
	    // Names are lowercased so lookups by name are case-insensitive.
	    name = name.toLowerCase();
	}
	return name;
    }
    
    private static String getChassisType(Element element) {
	String chassisType = element.getAttribute("chassis-type");
        // Blank attributes become null, which elsewhere means "any chassis type".
        if (chassisType != null && chassisType.trim().length() == 0) chassisType = null;
	return chassisType;
    }
    
    private static String getConnectionType(Element element) {
	String connectionType = element.getAttribute("connection-type");
        if (connectionType != null && connectionType.trim().length() == 0) connectionType = null;
	return connectionType;
    }
}
