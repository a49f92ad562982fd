/*
 * Models a <device-alias> element, which holds no scripts of its own and instead points at another
 * device entry by the name in its alias attribute. The constructor rejects a missing or blank
 * alias. validate checks that the alias is a key in the lookup map. getDeviceScripts follows
 * references through that map until it reaches a DeviceScripts, which returns itself.
 */
package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Used for a &lt;device-alias&gt; element.
 * The alias attribute names another device element
 * whose scripts are used for this element.
 */
public class DeviceScriptsAlias extends DeviceScriptsReference {
    /** Identifies the device element that this refers to */
    private String alias;
    
    public DeviceScriptsAlias(ScriptSet parent, Element element) throws XmlParseException {
	super(parent, element);
	alias = element.getAttribute("alias");
	if (alias == null || alias.trim().length() == 0) throw new XmlParseException("Missing \"alias\" attribute on "+getSpec(), element);
    }
    
    public DeviceScripts getDeviceScripts(Map<String, DeviceScriptsReference> deviceScriptsLookup) {
	DeviceScriptsReference scriptsReference = deviceScriptsLookup.get(this.getAlias());
	if (scriptsReference == null) {
	    throw new IllegalStateException("Unable to resolve alias for "+getSpec());
	}
	// An alias that points at another alias is resolved by that element's own getDeviceScripts,
	// and each hop uses the same map.
	return scriptsReference.getDeviceScripts(deviceScriptsLookup);
    }

    
    public String getAlias() {
        return alias;
    }
    
    public String getSpec() {
        StringBuilder buf = new StringBuilder("<device-alias");
	addNameChassisConnectionSpec(buf);
	if (getAlias() != null) {
            buf.append(" alias=\"");
            buf.append(getAlias());
            buf.append('"');
	}
        buf.append('>');
        return buf.toString();
    }

    public void validate(Map<String, DeviceScriptsReference> deviceScriptsLookup) throws XmlParseException {
        // This only checks that the alias exists as a key. Whether the target itself resolves is
        // left to getDeviceScripts, which throws IllegalStateException when a hop is missing.
        if (! deviceScriptsLookup.containsKey(getAlias())) {
	    throw new XmlParseException("No match for alias name \""+getAlias()+"\" for "+getSpec());
        }
    }
}
