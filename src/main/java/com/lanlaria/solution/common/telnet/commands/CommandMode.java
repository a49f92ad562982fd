package com.lanlaria.solution.common.telnet.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A configuration mode (such as the global mode or an interface's mode): the command mappings,
 * by base name, and the command groups that apply to the lines read in it.
 */
class CommandMode
{
	private String name;

	private Map<String, List<CommandMapping>> mappings = new HashMap<String, List<CommandMapping>>();

	private List<CommandGroup> groups = new ArrayList<CommandGroup>();

	CommandMode(ConfigMapper mapper, String name)
	{
		this.name = name;
	}

	String getName()
	{
		return name;
	}

	/**
	 * Several mappings can share a base name; they are tried in the order they were added.
	 */
	void addMapping(CommandMapping mapping)
	{
		// The list for a base name is made when its first mapping is added, so getMappings returns
		// either null or a list that is not empty.
		List<CommandMapping> mappingList = mappings.get(mapping.getBaseName());
		if (mappingList == null) {
			mappingList = new ArrayList<CommandMapping>();
			mappings.put(mapping.getBaseName(), mappingList);
		}
		mappingList.add(mapping);
	}

	void addGroup(CommandGroup group)
	{
		groups.add(group);
	}

	/**
	 * Returns null when no mapping of this mode has the base name.
	 */
	List<CommandMapping> getMappings(String command)
	{
		return mappings.get(command);
	}

	/**
	 * Returns the first group holding the command, or null.
	 */
	CommandGroup getGroup(String command)
	{
		Iterator<CommandGroup> groupsIter = groups.iterator();
		while (groupsIter.hasNext()) {
			CommandGroup group = groupsIter.next();
			// Groups are searched in the order they were added, so when two groups hold the same
			// command the one added first takes its lines.
			if (group.holdsCommand(command)) return group;
		}
		return null;
	}

	boolean definesCommand(String command)
	{
		// A command counts as defined if this mode has a mapping for it or a group holds it.
		return (mappings.containsKey(command) || (getGroup(command) != null));
	}
}
