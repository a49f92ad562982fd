/*
 * Appends the value of a named entry from the caller's Properties to the text so far. The name
 * comes from a name attribute or, when that is blank, from the element's own local name, so
 * <host/> reads "host".
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * This class supports two kinds of element:<br>
 * &lt;property name="a"/&gt;<br>
 * &lt;a/&gt;
 */
public class PropertySubstitution implements TextSubstitution {
	
	private XmlProcessorInterface xmlProcessor;

	private String property;
	
	private TextSubstitutionValue defaultValue;

	public PropertySubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		this.xmlProcessor = xmlProcessor;
		this.property = element.getAttribute("name");
		if (property == null || property.trim().length() == 0) {
			property = XmlUtils.getLocalName(element);
		}
		if (element.getChildNodes().getLength() > 0) {
			defaultValue = new TextSubstitutionNode(xmlProcessor, element);
		}
	}

	public String getProperty() {
		return property;
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		String value = null;
		// Only additionalProperties is consulted. When it is null or lacks the key, child content
		// is evaluated as the fallback, and an empty element puts its own tag text, such as
		// <host/>, into the output.
		if (additionalProperties != null) {
			value = additionalProperties.getProperty(property);
		}
		if (value == null) {
			if (defaultValue != null) {
				value = defaultValue.getText(telnet, additionalProperties);
			}
			else {
				value = "<" + property + "/>";
				xmlProcessor.debug("Property " + property + " not found - using default value: " + value, 5);
			}
		}
		return text + value;
	}

}
