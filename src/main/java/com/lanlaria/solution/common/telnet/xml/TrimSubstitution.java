package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

/**
 * Telnet parser text substitution that trims the text's leading and trailing whitespace
 * 
 * <pre><code>
 *   <i><request></i>
 *     <b><trim></b>
 *       <i>text stuff</i>
 *      </b></trim></b>
 *    </request>
 *  </code></pre>
 *  
 */
public class TrimSubstitution implements TextSubstitution {

	private XmlProcessorInterface xmlProcessor;

	public TrimSubstitution(XmlProcessorInterface xmlProcessor) throws XmlParseException {
		this.xmlProcessor = xmlProcessor;
	}
	
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		// Trims everything accumulated so far from earlier sibling steps, not only the text that
		// follows.
		return text.trim();
	}

}
