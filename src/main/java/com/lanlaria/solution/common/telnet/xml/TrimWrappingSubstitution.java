/*
 * Substitution step that replaces the running text with the result of ConfigParser.trimWrapping.
 * It ignores the telnet session and properties, so it works outside a telnet session too.
 */
package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.ConfigParser;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

/**
 * Does <code>trimWrapping</code> on the result text.
 *
 * <pre><code>
 *   <i><request></i>
 *     <b><trim-wrapping></b>
 *       <i>text stuff</i>
 *      </b></trim-wrapping></b>
 *    </request>
 *  </code></pre>
 * 
 * @see ConfigParser#trimWrapping(String)
 *  
 */
public class TrimWrappingSubstitution implements TextSubstitution {

	private XmlProcessorInterface xmlProcessor;

	public TrimWrappingSubstitution(XmlProcessorInterface xmlProcessor) throws XmlParseException {
		this.xmlProcessor = xmlProcessor;
	}
	
	/**
	 * Applies to the whole text accumulated so far by the enclosing TextSubstitutionNode, not just
	 * to the children that follow it.
	 */
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		return ConfigParser.trimWrapping(text);
	}

}
