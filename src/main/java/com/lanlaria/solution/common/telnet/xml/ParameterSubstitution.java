/*
 * Looks up a named parameter for the current Telnet session and appends its value to the text so
 * far. Attributes choose the source: function parameters, the session's next resource, or its
 * current resource. Element content, if any, is a fallback evaluated only when no value is found.
 */
package com.lanlaria.solution.common.telnet.xml;

import axiom.safe.objects.Parameter;
import axiom.safe.objects.Resource;

import com.lanlaria.solution.common.safe.CallUtils;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Represents a &lt;parameter&gt; element in a config or personality file.
 */
public class ParameterSubstitution extends Substitution implements TextSubstitution {
	
	private String name;
	
	private boolean function = false;
	
	private boolean nextResource = false;
	
	private TextSubstitutionValue defaultValue;

	public ParameterSubstitution(XmlProcessorInterface xmlProcessor, Element element) throws XmlParseException {
		super(xmlProcessor, element);
		checkTelnetSupported(element);
		this.name = element.getAttribute("name");
		if (name == null || name.trim().length() == 0) {
			throw new XmlParseException("Missing \"name\" attribute on <" + element.getNodeName() + ">", element);
		}
		this.function = XmlUtils.getBooleanAttribute(element, "function", function);
		this.nextResource = XmlUtils.getBooleanAttribute(element, "next-resource", nextResource);
		// Any child node, including whitespace text, creates a fallback. An empty element leaves
		// it null, so the placeholder text below is used.
		if (element.getChildNodes().getLength() > 0) {
			defaultValue = new TextSubstitutionNode(xmlProcessor, element);
		}
	}

	public String getName() {
		return name;
	}

	@Override
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (telnet == null) {
			throw new IllegalStateException("<" + getNodeName() + " name=" + getName() + "> not valid outside Telnet session - parameters currently only supported for personality files");
		}
		Resource resource;
		if (nextResource) {
			resource = telnet.getNextResource();
		}
		else {
			resource = telnet.getResource();
		}
		String value = null;
		if (function) {
			value = (String) CallUtils.getParameter(telnet.getFunctionParameters(), name, null);
		} else if (resource != null) {
			Vector<Parameter> parameters = resource.getParameters();
			// Names match case-insensitively and parameters with null data are skipped. The loop
			// does not stop at a match, so with two PORT entries the last one wins.
			for (int i=0; i<parameters.size(); i++) {
				Parameter p = parameters.get(i);
				if (name.equalsIgnoreCase(p.getName()) && p.getData() != null) {
					value = p.getData().toString();
				}
			}
		}
		if (value == null) {
			if (defaultValue != null) {
				value = defaultValue.getText(telnet, additionalProperties);
			}
			else {
				// A missing parameter without a fallback does not fail; the literal message text
				// goes into the output.
				value = "(Parameter \"" + name + "\" not found)";
			}
			getXmlProcessor().debug("Parameter " + name + " not found - using default value: " + value, 5);
		}
		return text + value;
	}

}
