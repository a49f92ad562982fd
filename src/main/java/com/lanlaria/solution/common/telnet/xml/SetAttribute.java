package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The <code><set-attribute></code> setter step, which sets the given
 * value as an attribute on the tree node we're setting.
 */
public class SetAttribute extends SetterStep {
	
	/** A list of metadata names that we handle specially. They are filtered
	 * out of the attributes of <code><set-attribute></code> elements when building the
	 * <code>metaData</code> map.
	 */
	private static final List<String> knownMetadataNames = 
			Collections.unmodifiableList(Arrays.asList(new String[] { 
					"omit-from-class",
					"on-parent"			 // When we're defining a multi-level node, this means "set
					                     // the attribute on the parent node, not this one."
			}));
	
	private String name;
	private TextSubstitutionValue valueSubstitution;
	
	/**
	 * Metadata for this attribute, taken from the other attributes of the
	 * <code><set-attribute></code> element.
	 * 
	 * Keys are metadata names, values are metadata values.
	 */
	private Map<String,String> metaData;

	public SetAttribute(XmlProcessorInterface xmlProcessor, String location, Element node) throws XmlParseException {
		super(xmlProcessor);
		
		NodeList nodes = node.getChildNodes();
		Node child = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childName = XmlUtils.getLocalName((Element) child);
				if ("name".equals(childName)) {
					// A repeated <name> child overwrites the earlier one, so the last one in
					// document order wins.
					this.name = XmlUtils.getElementText((Element) child);
				} else if ("value".equals(childName)) {
					// Likewise a second <value> replaces the first; with no <value> at all, set()
					// falls back to the telnet response value.
					valueSubstitution = new TextSubstitutionNode(getXmlProcessor(),(Element)child);
				} else {
					// Text, comments and other non-element children are skipped, but any
					// unexpected element is rejected here at parse time.
					throw new XmlParseException("Expecting <name> and <value> under <" + node.getNodeName() + ">, found <" + child.getNodeName() + "> " +
							location, (Element) child);
				}
			}
		}
		// A whitespace-only name counts as missing, so every built step has a non-blank attribute
		// name.
		if ((name == null) || (name.trim().length() == 0)) {
			throw new XmlParseException("Missing <name> for <" + node.getNodeName() + "> under <" + node.getParentNode().getNodeName() + "> " +
					location, node);
		}
		
		// Capture the other attributes on this <set-attribute> as metadata for our tree node.
		// Skip the known metadata names.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null && attributes.getLength() > 0) {
			// The map is created whenever the element has any attributes at all, even if every one
			// is a known name. In that case metadata stays non-null but empty, and set() still
			// attaches it.
			metaData = new HashMap<String,String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr a = (Attr)attributes.item(i);
				// Known names such as "on-parent" are consumed elsewhere and must not become node
				// metadata. "search" is not filtered here; set() removes it from the node's
				// attribute metadata after it has been attached.
				if (!knownMetadataNames.contains(a.getName())) {
					metaData.put(a.getName(), a.getValue());
				}
			}
		}		
	}

	/**
	 * Returns true only when the attribute already exists on the node; in that case nothing is
	 * changed, not even the search node.
	 */
	protected boolean set(ObjectTreeNode node, ObjectTreeNode searchObjectNode, String telnetValue, Properties additionalProperties) {
		
		boolean collision = false;
		
		String setValue;
		
		if (valueSubstitution == null) {
			setValue = telnetValue;
		}
		else {
			// The substitution is evaluated without a telnet session, so any step inside <value>
			// that needs one will fail at this point.
			setValue = valueSubstitution.getText(null, additionalProperties);		
		}
		
		if (!node.hasAttribute(name)) {
			node.setAttribute(name, setValue);
			if ( metaData != null ) {
				// Metadata is attached before "search" is removed from the node's attribute
				// metadata, so the order of these two calls matters.
				node.setAttributeMetadata( name, metaData );
				
				// The "search" metadata is taken off the node's attribute metadata;
				// if it is true, the attribute is also set on the search object node.
				String search = metaData.get("search");
				if ( search != null ) {
					node.removeAttributeMetadata( name,"search" );
					// A search value that is not recognised as true defaults to false. The
					// metadata is still removed, so the node never keeps it.
					if ( XmlUtils.isTrue( search, false )) { 
						searchObjectNode.setAttribute( name, setValue );
					}
				}
			}
		} else {
			collision = true;
		}
		
		return collision;
	}

}
