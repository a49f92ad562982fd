package com.lanlaria.solution.common.telnet.commands;

import com.lanlaria.solution.common.telnet.xml.TextSubstitutionNode;
import com.lanlaria.solution.common.telnet.xml.TextSubstitutionValue;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A &lt;command-group&gt;: lines whose command is one of its &lt;command&gt;s, in its mode
 * (attribute "mode", else the initial mode), each become an object of its &lt;class&gt;. With a
 * &lt;parent-class&gt; the lines are gathered under one object of that class for each name that
 * its &lt;name&gt; gives (else one for each command), such as the lines of one access list.
 */
class CommandGroup
{
	private ConfigMapper mapper;

	private List<String> commands = new ArrayList<String>();

	private String className;

	private String parentClass;

	private TextSubstitutionValue name;

	CommandGroup(ConfigMapper mapper, Element element, String fileName)
		throws XmlParseException
	{
		this.mapper = mapper;
		NodeList childNodes = element.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Commands are normalized as in CommandMapping, so holdsCommand matches the same
				// spacing and case. Several <command>s are allowed here.
				if ("command".equals(child.getNodeName())) commands.add(CommandMapping.getCommandText(mapper, (Element) child));
				else if ("class".equals(child.getNodeName())) className = XmlUtils.getElementText((Element) child);
				else if ("parent-class".equals(child.getNodeName())) parentClass = XmlUtils.getElementText((Element) child);
				else if ("name".equals(child.getNodeName())) name = new TextSubstitutionNode(mapper, (Element) child);
				else throw new XmlParseException("Expecting <command>, <class>, <parent-class> or <name> under <" + element.getNodeName() + ">, found <" + child.getNodeName() + ">", (Element) child);
			}
		}
		// Both checks run before registration, so a group without a command or class is never
		// added to the mapper.
		if (commands.isEmpty()) throw new XmlParseException("Missing <command> under <" + element.getNodeName() + ">", element);
		if ((className == null) || (className.trim().length() == 0)) throw new XmlParseException("Missing <class> under <" + element.getNodeName() + ">", element);

		String modeName = element.getAttribute("mode");
		// A missing mode attribute is read as "", so a missing or blank mode registers the group
		// under null, the initial mode.
		mapper.addCommandGroup((modeName.trim().length() > 0) ? modeName.trim() : null, this);
	}

	boolean holdsCommand(String command)
	{
		return commands.contains(command);
	}

	/**
	 * Adds the line's object under objectsNode, or under the parent object of its name, which is
	 * made on the first line of that name.
	 */
	ObjectTreeNode addLine(ObjectTreeNode objectsNode, ObjectTreeNode searchesNode, String configLine, int lineNo, Properties properties)
	{
		// Without a parent class, each line is its own object directly under objectsNode, keyed by
		// its padded line number.
		if ((parentClass == null) || (parentClass.trim().length() == 0)) return mapper.addConfigNode(objectsNode, className, mapper.padLineNo(lineNo), configLine, searchesNode);

		// Without a <name>, the command itself is the group name, so all lines of one command
		// share one parent.
		String groupName = ((name != null) ? name.getText(null, properties) : properties.getProperty("command")).trim();
		// Parents are looked up again for each line, so lines of one name need not be adjacent to
		// be grouped.
		ObjectTreeNode parentNode = findParent(objectsNode, groupName);
		if (parentNode == null) parentNode = XmlUtils.directChildSearch(objectsNode, searchesNode, groupName, parentClass, null, null, parentClass + ": " + groupName, true);

		// Each line of the group is numbered within it
		return mapper.addConfigNode(parentNode, className, mapper.padSectionNo(parentNode.getChildCount() + 1), configLine, searchesNode);
	}

	private ObjectTreeNode findParent(ObjectTreeNode objectsNode, String groupName)
	{
		Iterator<ObjectTreeNode> children = objectsNode.getChildren();
		while (children.hasNext()) {
			ObjectTreeNode child = children.next();
			// Only SEARCH nodes with exactly one child, a parent object, are considered.
			if (XmlUtils.SEARCH.equals(child.getElementName()) && (child.getChildCount() == 1)) {
				ObjectTreeNode object = child.getChildAt(0);
				if (parentClass.equals(object.getObjectClass()) && groupName.equals(object.getObjectName())) return object;
			}
		}
		return null;
	}
}
