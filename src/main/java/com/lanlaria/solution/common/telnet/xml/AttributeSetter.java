package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Class for setting an attribute or property from within config or personality files.
 */
public class AttributeSetter {
	
	/** Name of word that can be used in substitutions to refer to the value of the response we are processing. */
	public static final String VALUE = "value";
	
	public static final String ATTRIBUTE = "attribute";
	
	public static final String SET_PROPERTY = "set-property";
	
	private XmlProcessorInterface xmlProcessor;
	
	private String location;
	
	private List<SetterStep> setterSteps = new ArrayList<SetterStep>();
	
	/**
	 * @param location used in log messages to indicate where setters have failed
	 *   (e.g. "transmitResponse")
	 */
	public AttributeSetter(XmlProcessorInterface xmlProcessor, String location) {
		this.xmlProcessor = xmlProcessor;
		this.location = location;
	}

	/**
	 * Adds an Element to this AttributeSetter.
	 * @return true if the Element is recognised as a setter, false if not
	 * @throws XmlParseException if the element is of a recognised type, but is invalid
	 */
	public boolean addElement(Element element) throws XmlParseException {
		// Unrecognised elements are left for the caller to handle rather than rejected here.
		boolean result = true;
		String elementName = XmlUtils.getLocalName(element);
		if (ATTRIBUTE.equals(elementName)) {
			// Steps run in the order their elements were added.
			setterSteps.add(new SetAttribute(xmlProcessor, location, element));
		}
		else if (SET_PROPERTY.equals(elementName)) {
			setterSteps.add(new SetProperty(xmlProcessor, location, element));
		}
		else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Uses this AttributeSetter object to set attribute values on the specified Element.
	 * @param node current node (returned at end of matching this AttributeSetter)
	 * @param value value to use as #value#
	 * @return true if a name conflict was detected, false if not
	 */
	public boolean setAttributeValues(ObjectTreeNode node, String value) {
		return setAttributeValues(node, null, value, null);
	}
	
	/**
	 * Uses this AttributeSetter object to set attribute values on the specified Element.
	 * @param node current node (returned at end of matching this AttributeSetter)
   * @param objectNode <code>#object#</code>, may be null
   * @param value value to use as <code>#value#</code> (see {@link #VALUE}), if this is null or empty then
   * additionalProperties are still set but with their values (that would be set as <code>#value#</code>) set to ""
   * @param additionalProperties added to the properties used in this substitution, may be null
	 * @return true if a name conflict was detected, false if not
	 */
	public boolean setAttributeValues(ObjectTreeNode node, ObjectTreeNode objectNode, String value,
			Properties additionalProperties) {
    // The caller's properties object is modified in place, so #value# stays set after this call
    // returns.
    if (additionalProperties != null)
    {
      // Blank values are stored as "" rather than left out, so #value# never falls back to an
      // earlier call's value.
      if ((value != null) && (value.trim().length() > 0))
      {
        additionalProperties.setProperty(VALUE, value);
      }
      else
      {
        additionalProperties.setProperty(VALUE, "");
      }
    }
    boolean collision = false;
		// Every step runs even after a collision is found; the result is the OR of all steps.
		for (int i=0; i<setterSteps.size(); i++)
		{
			SetterStep setterStep = setterSteps.get(i);
			collision |= setterStep.set(node, objectNode, value, additionalProperties);
		}
		return collision;
	}

}
