package com.lanlaria.solution.common.telnet.commands;

import com.lanlaria.solution.common.telnet.xml.AttributeSetter;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Where the config mapper stands while reading lines: a mode and the object that the lines of the
 * mode are added under, in a chain back to the initial mode's context.
 */
class CommandParserContext
{
	private ConfigMapper mapper;

	private CommandMode mode;

	private ObjectTreeNode objectsNode;

	private ObjectTreeNode searchObjectNode;

	private ObjectTreeNode searchesNode;

	private CommandParserContext parentContext;

	private ObjectTreeNode lastNode;

	private int lineNo;

	CommandParserContext(ConfigMapper mapper, CommandMode mode, ObjectTreeNode objectsNode, ObjectTreeNode searchesNode)
	{
		this.mapper = mapper;
		this.mode = mode;
		this.objectsNode = objectsNode;
		this.searchesNode = searchesNode;
	}

	/**
	 * The context of a mode entered by a line, whose object (with its search entry) the lines of
	 * the mode go under.
	 */
	private CommandParserContext(CommandParserContext parentContext, CommandMode mode, ObjectTreeNode objectNode, ObjectTreeNode searchObjectNode)
	{
		// A child context shares the mapper and the searches node of its parent; only the objects
		// node changes.
		this(parentContext.mapper, mode, objectNode, parentContext.searchesNode);
		this.parentContext = parentContext;
		this.searchObjectNode = searchObjectNode;
		// Until a line in the new mode maps, getLastNode returns the object of the line that
		// entered the mode.
		lastNode = objectNode;
	}

	CommandParserContext getParentContext()
	{
		return parentContext;
	}

	CommandMode getMode()
	{
		return mode;
	}

	/**
	 * The node that the last line made or filled in.
	 */
	ObjectTreeNode getLastNode()
	{
		return lastNode;
	}

	/**
	 * When the command sets a mode (its mapping has set-mode) that an outer context is in, the line
	 * leaves the modes up to that context, which is returned; else null.
	 */
	CommandParserContext processSetMode(String command, String configLine)
	{
		CommandMapping modeSetter = mapper.getModeSetter(command);
		if (modeSetter == null) return null;

		CommandMode setterMode = mapper.getMode(modeSetter.getModeName());
		// Walks outward from this context, and the nearest context in the setter's mode wins.
		for (CommandParserContext context = this; context != null; context = context.parentContext) {
			if (context.mode == setterMode) {
				// A line that sets the mode already in effect stays in this context.
				if (context == this) return null;
				mapper.debug("\"" + configLine.trim() + "\" leaves mode \"" + mode.getName() + "\" for \"" + setterMode.getName() + "\"", 5);
				return context;
			}
		}
		return null;
	}

	/**
	 * Maps the line by the first mapping of the command (this mode's, then the modeless ones) that
	 * it passes, else by the mode's group of the command.
	 *
	 * @param command the command, without its prefix
	 * @param wordsInCommand the words of the line that the command and prefix take
	 * @param words the words of the line
	 * @return the context for the next line, or null when nothing maps the line
	 */
	CommandParserContext processLine(String command, String configLine, int lineNo, int wordsInCommand, String[] words)
	{
		// Kept so that processMapping and addConfigNode can name the node they add by this line's
		// number.
		this.lineNo = lineNo;
		Properties properties = getProperties(command, configLine, wordsInCommand, words);

		List<CommandMapping> mappings = new ArrayList<CommandMapping>();
		// This mode's mappings are tried before the modeless ones, and the first mapping that
		// matches decides the line.
		if (mode.getMappings(command) != null) mappings.addAll(mode.getMappings(command));
		if (mapper.getModelessMappings(command) != null) mappings.addAll(mapper.getModelessMappings(command));
		Iterator<CommandMapping> mappingsIter = mappings.iterator();
		while (mappingsIter.hasNext()) {
			CommandMapping mapping = mappingsIter.next();
			if (mapping.matches(configLine, properties)) return processMapping(mapping, configLine, properties);
		}

		// A group is only used when no mapping matched, and its lines never change the context.
		CommandGroup group = mode.getGroup(command);
		if (group != null) {
			lastNode = group.addLine(objectsNode, searchesNode, configLine, lineNo, properties);
			return this;
		}
		return null;
	}

	private CommandParserContext processMapping(CommandMapping mapping, String configLine, Properties properties)
	{
		ObjectTreeNode node = objectsNode;
		ObjectTreeNode nodeSearchObject = searchObjectNode;
		if (mapping.getClassName() != null) {
			node = mapper.addConfigNode(objectsNode, mapping.getClassName(), mapper.padLineNo(lineNo), configLine, searchesNode);
			// addConfigNode adds the node's search entry last
			nodeSearchObject = searchesNode.getChildAt(searchesNode.getChildCount() - 1);
			String objectName = mapping.getObjectName(properties);
			if (objectName != null) node.setObjectName(objectName.trim());
		}
		mapping.setAttributeValues(node, nodeSearchObject, properties);
		lastNode = node;

		// When a mapping has both set-mode and exit-mode, set-mode wins.
		if (mapping.getSetMode() != null) return new CommandParserContext(this, mapper.getMode(mapping.getSetMode()), node, nodeSearchObject);
		// Exit-mode in the initial context, which has no parent, keeps the line in this context.
		if (mapping.isExitMode() && (parentContext != null)) {
			// After leaving, the outer context's last node is the node this line made or filled
			// in.
			parentContext.lastNode = node;
			return parentContext;
		}
		return this;
	}

	/**
	 * The properties that a mapping's steps can use.
	 */
	private Properties getProperties(String command, String configLine, int wordsInCommand, String[] words)
	{
		Properties properties = new Properties();
		properties.setProperty("command", command);
		properties.setProperty("line", configLine.trim());
		StringBuffer value = new StringBuffer();
		for (int i=wordsInCommand; i<words.length; i++) {
			// Words are joined by single spaces, so the line's own spacing is not kept in the
			// value.
			if (value.length() > 0) value.append(' ');
			value.append(words[i]);
			properties.setProperty(String.valueOf(i - wordsInCommand + 1), words[i]);
		}
		properties.setProperty(AttributeSetter.VALUE, value.toString());
		return properties;
	}

	/**
	 * Adds the line as an object of the class, named by its line number and text.
	 */
	void addConfigNode(String configLine, String objectClass)
	{
		lastNode = mapper.addConfigNode(objectsNode, objectClass, mapper.padLineNo(lineNo), configLine, searchesNode);
	}
}
