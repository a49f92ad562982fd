package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.functions.ObjectTreeNode;

import java.util.Properties;

/** 
 * The superclass of <code><set-property></code>, <code><set-attribute></code>,
 * and any other subclasses that set values on the tree node that we're populating.
 */
public abstract class SetterStep {
	
	/** When we're defining a multi-level node, this means "set
    * the attribute on the parent node, not this one."
    */
   public static final String ON_PARENT = "on-parent";
	
	private XmlProcessorInterface xmlProcessor;

	/**
	 * Subclasses get the processor only through getXmlProcessor(); the field itself is never
	 * reassigned.
	 */
	protected SetterStep(XmlProcessorInterface xmlProcessor) {
		this.xmlProcessor = xmlProcessor;
	}
	
	protected XmlProcessorInterface getXmlProcessor() {
		return xmlProcessor;
	}

	/** Sets the given value in the tree node that we're populating.
	 * 
	 * @param nodeToSet The node to set the value of the <code>set-*</code> step on.
	 * @param searchObjectNode The node to set "search" values on if we need to.
	 * @param value The telnet response value to use in the setting.
	 * @param additionalProperties Properties available for substitutions.
	 * 
	 * @return a "collision" flag indicating whether we attempted to set a value 
	 *     that already had a value.
	 */
	protected abstract boolean set(ObjectTreeNode nodeToSet, ObjectTreeNode searchObjectNode, String value, Properties additionalProperties);

}
