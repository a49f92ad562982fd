package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The <code><set-property></code> setter step, which sets the given
 * value as a property in the additional properties.
 * Since properties have values, does the value substitutions in the XML file.
 * <p>
 * If the <code>inherited</code> attribute is true, the value is also stored in a
 * separate set of <b><u>inherited</u></b> properties, kept as a user property
 * of the tree node.
 */
public class SetProperty extends SetterStep {

	/**
	 * Key under which the inherited Properties object is stored as a user property of the tree
	 * node.
	 */
	public static final String INHERITED_PROPERTIES = "inherited-properties";
	
	private String name;
	private TextSubstitutionValue valueSubstitution;
	private boolean inherited = false;
	
	public SetProperty(XmlProcessorInterface xmlProcessor, String location, Element node) throws XmlParseException {
		super(xmlProcessor);

		// An absent attribute comes back as an empty string from DOM, which the blank check below
		// also rejects.
		this.name = node.getAttribute("name");
		if ((name == null) || (name.trim().length() == 0)) {
			throw new XmlParseException("Missing \"name\" attribute on <" + node.getNodeName() + ">", node );
		}
		
		this.inherited = XmlUtils.getBooleanAttribute(node,"inherited",false);
		
		// The element's own body is the value, so valueSubstitution is never null here. An empty
		// body yields "", not the telnet value.
		valueSubstitution = new TextSubstitutionNode( xmlProcessor, node );
	}

	protected boolean set(ObjectTreeNode node, ObjectTreeNode searchObjectNode, String telnetValue, Properties additionalProperties) {
		
		// Properties are the only target of this step, so a missing set cannot be skipped
		// silently.
		if (additionalProperties == null) 
			throw new IllegalStateException("<set-property>: No additionalProperties available to set.");
		
		String setValue;
		if (valueSubstitution == null) {
			setValue = telnetValue;
		}
		else {
			setValue = valueSubstitution.getText(null,additionalProperties);
		}
		
		// Properties rejects a null value, which is why the value must resolve to a non-null
		// string.
		additionalProperties.put(this.name,setValue);
		
		if ( inherited ) {
			Properties inheritedProperties = getOrCreateInheritedProperties(node);
			// The value is stored twice, once in the per-run properties and once on the node, so
			// that it outlives this additionalProperties.
			inheritedProperties.put(this.name,setValue);
		}
		
		// Never a collision, because the value being set last always wins.
		return false;
	}
	
	/**
	 * Returns null when nothing inherited has been set on this node yet.
	 */
	public static Properties getInheritedProperties(ObjectTreeNode node) {
		return (Properties)node.getUserProperty(INHERITED_PROPERTIES);
	}
	
	/**
	 * Lazily creates the Properties on the node, so later calls return the same shared object.
	 */
	public static Properties getOrCreateInheritedProperties(ObjectTreeNode node) {
		Properties inheritedProperties = getInheritedProperties(node);
		if (inheritedProperties == null) {
			inheritedProperties = new Properties();
			node.setUserProperty(INHERITED_PROPERTIES,inheritedProperties);
		}
		return inheritedProperties;
	}

}
