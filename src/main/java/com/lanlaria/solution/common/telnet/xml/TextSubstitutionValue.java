package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.Properties;

/** 
 * A value that's being substituted into a telnet XML.
 * This is a specialized case of TextSubstitution, which
 * substitutes value into a node's text.  Things like the
 * values in set-property and set-attribute use this,
 * since they don't apply to a previous node's text.
 */
public interface TextSubstitutionValue {	
	/**
	 * Produces a standalone value with no preceding text; used by set-property and set-attribute.
	 */
	public String getText(SolutionsTelnet telnet, Properties additionalProperties);
}
