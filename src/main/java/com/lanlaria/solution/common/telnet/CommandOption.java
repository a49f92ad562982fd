/*
 * Builds the tree node for one option word of a command line and attaches the words after it as
 * that option's values, taking words from offset onward until the array ends or a word the owning
 * CommandSpec also knows as an option.
 */
package com.lanlaria.solution.common.telnet;

import com.lanlaria.solution.functions.ObjectTreeNode;

public class CommandOption {
	private String name;
	private int params = 1;
	
	public CommandOption(String name) {
		this.name = name;
	}
	
	public CommandOption(String name, int params) {
		this.name = name;
		this.params = params;
	}
	
	ObjectTreeNode processOption(
		String[] split, 
		int offset, 
		ObjectTreeNode commandNode, 
		CommandSpec commandSpec)
	{
		ObjectTreeNode optionNode;
		// A name containing a space is stored on a generic "option" node instead of being used as
		// the node name.
		if(getName().indexOf(' ') < 0) {
			optionNode = commandNode.addChild(getName());
		}
		else {
			optionNode = commandNode.addChild("option");
			optionNode.setMetadata("name", getName());
		}
		if(offset >= split.length) {
			return optionNode;
		}
		if(commandSpec.isOption(split[offset])) {
			return optionNode;
		}
		// A one-word option with one parameter stores the next word as body text, e.g. "mtu 1500"
		// gives node mtu with body "1500".
		if(getParams() == 1 && name.indexOf(' ') < 0) {
			optionNode.setBodyText(split[offset]);
			return optionNode;
		}
		// Otherwise up to params words become "parameter" children indexed from 1, stopping early
		// at another option.
		for(int i=0; i<getParams() && offset + i < split.length; i++) {
			String param = split[offset + i];
			if(commandSpec.isOption(param)) {
				return optionNode;
			}
			ObjectTreeNode paramNode = optionNode.addChild("parameter");
			paramNode.setMetadata("index", String.valueOf(i + 1));
			paramNode.setBodyText(param);
		}
		return optionNode;
	}
	
	public String getName() {
		return name;
	}
	
	public int getParams() {
		return params;
	}
	
	public void setParams(int params) {
		this.params = params;
	}
}
