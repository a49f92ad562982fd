package com.lanlaria.solution.common.telnet;

import com.lanlaria.solution.common.xml.XmlUtils;
import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.HashMap;
import java.util.Map;

public class CommandSpec {

	private String commandName;
	private int level = -1;
	private boolean indent = false;
	private boolean outdent = false;
	private int continuationWords = 0;
	private Map<String, CommandOption> options = new HashMap<String, CommandOption>();

	/**
	 * Constructs a command which will be placed at the level determined by the 
	 * configuration file. Command will neither indent nor outdent.
	 * 
	 * @param commandName The compressed name of the command
	 */
	public CommandSpec(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * Constructs a command which will be placed at the level specified by
	 * the 'level' parameter, or at the level determined by the configuration
	 * file if 'level' is negative. Command will optionally indent. 
	 * 
	 * @param commandName The compressed name of the command
	 */
	public CommandSpec(String commandName, int level, boolean indent) {
		this.commandName = commandName;
		this.level = level;
		this.indent = indent;
	}

	/**
	 * Constructs a command which will be placed at the level determined by the 
	 * configuration file. Command will optionally indent. 
	 * 
	 * @param commandName The compressed name of the command
	 */
	public CommandSpec(String commandName, boolean indent) {
		this.commandName = commandName;
		this.indent = indent;
	}
	
	/**
	 * Converts a line of Cisco configuration text into an element, by parsing the 
	 * configuration text and adding the element to the current node of the 
	 * ConfigToXML process
	 * 
	 * @param configLine	The actual config line
	 * @param split			The array of words, produced by the pre-parsing function
	 * @param offset		The offset of the command name within 'split', calculated
	 * 						by the pre-parsing function
	 * @param currentNode	The node representing the place in config where this line
	 * 						should go 
	 * @return				The newly created, or retrieved, node for the line. This
	 * 						node should be selected as the new current for the
	 * 						converter. 
	 */
	public ObjectTreeNode processLine(String configLine, String[] split, int offset, ObjectTreeNode currentNode) 
	{
		//set the level from our own level, parent's, or config line
		int depth;
		int forceIndent;
		// A fixed level wins over the line's leading whitespace; the parent's forced indent is
		// still read so it can be passed on.
		if(getLevel() >= 0) {
			currentNode = ConfigToXML.parentForLevel(currentNode, getLevel());
			depth = getLevel();
			forceIndent = ConfigToXML.getForceIndent(currentNode);
		}
		else {
			int leadingSpaces = 0;
			// Assumes the line has a non-whitespace character; a blank or all-whitespace line runs
			// past the end and throws.
			while(Character.isWhitespace(configLine.charAt(leadingSpaces))) {
				leadingSpaces++;
			}
			forceIndent = ConfigToXML.getForceIndent(currentNode);
			// Depth is the count of leading whitespace plus the forced indent inherited from the
			// current node, e.g. 1 space under a forceIndent of 2 gives depth 3.
			depth = leadingSpaces + forceIndent;
			currentNode = ConfigToXML.parentForLevel(currentNode, depth);
		}
		String command = getCommandName();
		// Continuation words become part of the command name, e.g. "ip" with one continuation word
		// on "ip route ..." gives "ip route"; offset then moves past them.
		if(getContinuationWords() > 0) {
			for(int i=0; i<getContinuationWords() && offset + i < split.length; i++) {
				command += " " + split[offset + i];
			}
			offset = Math.min(offset + getContinuationWords(), split.length);
		}
		ObjectTreeNode commandNode;
		if(XmlUtils.isValidElementName(command)) { 
			commandNode = currentNode.addChild(command);
		}
		else {
			commandNode = currentNode.addChild("command");
			commandNode.setMetadata("name", command);
		}
		commandNode.setMetadata("config", configLine);
		ConfigToXML.setIndentLevel(commandNode, depth);
		
		//do the tail
		int tailOffset = 0; 
		// Finds the end of each word before the offset in the raw line, so the tail keeps the
		// line's original spacing; a word that isn't found leaves the position as it was.
		for(int i=0; i<offset; i++) {
			int next = configLine.indexOf(split[i], tailOffset);
			if(next >= 0) {
				tailOffset = next + split[i].length();
			}
		}
		while(tailOffset < configLine.length() 
			  && Character.isWhitespace(configLine.charAt(tailOffset))) 
		{
			tailOffset++;
		}
		commandNode.setMetadata("tail", configLine.substring(tailOffset));

		CommandOption option = null;
		// Each word after the command is stored as an indexed parameter even when it is an option,
		// so options show up both as option nodes and as plain parameters.
		for(int i=offset; i<split.length; i++) {
			option = getOption(split[i]);
			if(option != null) {
				option.processOption(split, i + 1, commandNode, this);
			}
			ObjectTreeNode paramNode = commandNode.addChild("parameter");
			// Index is the position in split, not counted from 1.
			paramNode.setMetadata("index", String.valueOf(i));
			paramNode.setBodyText(split[i]);
		}
		// An indenting command raises the forced indent that its children inherit.
		if(isIndent()) {
			forceIndent++;
		}
		ConfigToXML.setForceIndent(commandNode, forceIndent);
		if(isOutdent()) {
			// Outdent climbs to the first ancestor whose forced indent is below this command's, so
			// later lines attach above it.
			while(ConfigToXML.getForceIndent(commandNode) >= forceIndent && commandNode.getParent() != null) {
				commandNode = commandNode.getParent();
			}
		}
		return commandNode;
	}

	public String getCommandName() {
		return commandName;
	}

	public boolean isIndent() {
		return indent;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public boolean isOutdent() {
		return outdent;
	}

	public void setOutdent(boolean outdent) {
		this.outdent = outdent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getContinuationWords() {
		return continuationWords;
	}
	
	public void setContinuationWords(int continuationWords) {
		this.continuationWords = continuationWords;
	}
	
	public void addOption(CommandOption option) {
		options.put(option.getName(), option);
	}

	public void addOption(String name) {
		addOption(new CommandOption(name));
	}

	public void addOption(String name, int params) {
		addOption(new CommandOption(name, params));
	}
	
	public CommandOption getOption(String name) {
		return options.get(name);
	}
	
	public boolean isOption(String name) {
		return options.containsKey(name);
	}
}
