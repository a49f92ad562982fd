package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;

import java.util.Properties;

/** 
 * One possible part of an XML <code>text-block</code>'s child
 * nodes.  This includes text from an XML <code>parameter</code> node,
 * a <code>value</code> node from request/response, a set of parameter
 * substitutions, a literal control char, and control char functions
 * like <code>trim</code>.
 */
public interface TextSubstitution {
	
	/**
	 * Transforms text built up so far, returning the new accumulated text; steps are chained in
	 * document order.
	 */
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties);
}
