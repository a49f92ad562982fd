package com.lanlaria.solution.common.telnet.commands;

import com.lanlaria.solution.common.telnet.filters.AndFilter;
import com.lanlaria.solution.common.telnet.xml.AttributeSetter;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;command-mapping&gt;: the config lines whose command is its &lt;command&gt; (one or more
 * words), in its mode (attribute "mode"; without one, in every mode), and that pass its filters
 * (&lt;matches&gt;, &lt;starts-with&gt;... on the trimmed line). A matching line becomes an object
 * of its &lt;class&gt;, named by its &lt;name&gt; (else by the line), that its &lt;attribute&gt;
 * and &lt;set-property&gt; steps fill in; without a class the steps fill in the object of the
 * mode. The properties "command", "line", "value" (the words after the command) and "1", "2"...
 * (each of those words) can be used in them. set-mode="..." enters a mode for the lines that
 * follow, under the new object; exit-mode="yes" goes back to the mode before. With comment="yes"
 * the mapping only takes lines that start with its command (or any line, without one): they are
 * left out, or leave the mode with exit-mode="yes".
 */
class CommandMapping
{
	/**
	 * Child element names that AndFilter must not treat as filters.
	 */
	private static final String[] NOT_FILTERS = { "command", "class", "name", AttributeSetter.ATTRIBUTE, AttributeSetter.SET_PROPERTY };

	private ConfigMapper mapper;

	private String baseName = "";

	private String modeName;

	private String setMode;

	private boolean exitMode;

	private boolean comment;

	private String className;

	private TextSubstitutionValue name;

	private AttributeSetter attributeSetter;

	private AndFilter filter;

	CommandMapping(ConfigMapper mapper, Element element, String fileName)
		throws XmlParseException
	{
		this.mapper = mapper;
		modeName = getAttribute(element, "mode");
		setMode = getAttribute(element, "set-mode");
		exitMode = XmlUtils.getBooleanAttribute(element, "exit-mode", false);
		comment = XmlUtils.getBooleanAttribute(element, "comment", false);
		attributeSetter = new AttributeSetter(mapper, "(" + fileName + ")");

		NodeList childNodes = element.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// A later <command> replaces an earlier one. A mapping has only one command.
				if ("command".equals(child.getNodeName())) baseName = getCommandText(mapper, (Element) child);
				else if ("class".equals(child.getNodeName())) className = getText((Element) child);
				else if ("name".equals(child.getNodeName())) name = new TextSubstitutionNode(mapper, (Element) child);
				else attributeSetter.addElement((Element) child);
			}
		}
		// Any other element is a filter
		filter = new AndFilter(mapper, element, NOT_FILTERS);

		// A comment mapping may leave out <command>. Its baseName is then "", which every line
		// starts with.
		if ((baseName.length() == 0) && !comment) throw new XmlParseException("Missing <command> under <" + element.getNodeName() + ">", element);

		// A comment mapping is registered only as a comment, whatever its mode. set-mode is
		// registered only for a mapping that has a mode.
		if (comment) mapper.addComment(this);
		else if (modeName == null) mapper.addModelessMapping(this);
		else {
			mapper.addCommandMapping(modeName, this);
			if (setMode != null) mapper.addModeSetter(this);
		}
	}

	/**
	 * The words of a &lt;command&gt; with single spaces between them, in lower case when options
	 * are not case sensitive.
	 */
	static String getCommandText(ConfigMapper mapper, Element element)
	{
		String text = getText(element);
		if (text == null) return "";
		// For example, "ip   access-list\n  extended" becomes "ip access-list extended". The text
		// was already trimmed by getText.
		text = text.replaceAll("\\s+", " ");
		return mapper.getOptionsCaseSensitive() ? text : text.toLowerCase();
	}

	private static String getText(Element element)
	{
		String text = XmlUtils.getElementText(element);
		// Blank text gives null, which getCommandText turns into "".
		return ((text == null) || (text.trim().length() == 0)) ? null : text.trim();
	}

	private static String getAttribute(Element element, String attributeName)
	{
		String value = element.getAttribute(attributeName);
		// DOM gives "" for a missing attribute, so a missing attribute and a blank one both give
		// null.
		return (value.trim().length() == 0) ? null : value.trim();
	}

	String getBaseName()
	{
		return baseName;
	}

	String getModeName()
	{
		return modeName;
	}

	String getSetMode()
	{
		return setMode;
	}

	boolean isExitMode()
	{
		return exitMode;
	}

	String getClassName()
	{
		return className;
	}

	boolean matchesComment(String trimmedLine)
	{
		if (!comment) return false;
		// Case is folded only for the prefix test. The filters still see the line as given.
		String line = mapper.getOptionsCaseSensitive() ? trimmedLine : trimmedLine.toLowerCase();
		// A fresh Properties object keeps what the filters set for a comment line out of the
		// caller's properties.
		return line.startsWith(baseName) && filter.performTest(trimmedLine, mapper, null, new Properties());
	}

	boolean matches(String configLine, Properties properties)
	{
		// The filters may add properties that the name and attribute steps then use.
		return filter.performTest(configLine.trim(), mapper, null, properties);
	}

	/**
	 * Returns null when the mapping has no &lt;name&gt;.
	 */
	String getObjectName(Properties properties)
	{
		return (name == null) ? null : name.getText(null, properties);
	}

	void setAttributeValues(ObjectTreeNode node, ObjectTreeNode searchObjectNode, Properties properties)
	{
		attributeSetter.setAttributeValues(node, searchObjectNode, properties.getProperty(AttributeSetter.VALUE), properties);
	}
}
