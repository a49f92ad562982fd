package com.lanlaria.solution.common.telnet.commands;

import com.lanlaria.solution.common.telnet.xml.AttributeSetter;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;command-prefix&gt;: leading words (its &lt;command&gt;, such as "no") that are clipped off
 * a command before it is matched, and whose &lt;attribute&gt; and &lt;set-property&gt; steps are
 * then applied to the node that the mapping made. The prefix made without an element matches
 * every command and clips nothing.
 */
class CommandPrefix
{
	private String baseName = "";

	private AttributeSetter attributeSetter;

	/**
	 * Without an element, the base name stays empty and there is no attribute setter, so this
	 * prefix matches every command and setAttributeValues does nothing.
	 */
	CommandPrefix(ConfigMapper mapper)
	{
	}

	CommandPrefix(ConfigMapper mapper, Element element, String fileName)
		throws XmlParseException
	{
		attributeSetter = new AttributeSetter(mapper, "(" + fileName + ")");
		NodeList childNodes = element.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// If there are several <command> children, the last one is kept.
				if ("command".equals(child.getNodeName())) baseName = CommandMapping.getCommandText(mapper, (Element) child);
				else if (!attributeSetter.addElement((Element) child)) throw new XmlParseException("Expecting <command>, <attribute> or <set-property> under <" + element.getNodeName() + ">, found <" + child.getNodeName() + ">", (Element) child);
			}
		}
		// An empty base name would make this prefix match every command, as the element-less
		// prefix does.
		if (baseName.length() == 0) throw new XmlParseException("Missing <command> under <" + element.getNodeName() + ">", element);
	}

	String getBaseName()
	{
		return baseName;
	}

	boolean matches(String command)
	{
		// The prefix must end at a word boundary: "no" matches "no shutdown" but not "normal".
		return (baseName.length() == 0) || command.equals(baseName) || command.startsWith(baseName + " ");
	}

	String clipCommand(String command)
	{
		// Only correct after matches is true. For example, "no shutdown" with base name "no" gives
		// "shutdown".
		return command.substring(baseName.length()).trim();
	}

	/**
	 * The prefix itself is the value of the steps.
	 */
	void setAttributeValues(ObjectTreeNode node, Properties properties)
	{
		if ((attributeSetter != null) && (node != null)) attributeSetter.setAttributeValues(node, null, baseName, properties);
	}
}
