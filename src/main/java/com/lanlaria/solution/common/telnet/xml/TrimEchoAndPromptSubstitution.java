package com.lanlaria.solution.common.telnet.xml;

import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Telnet parser text substition that trims off the command echoed
 * by the network device at the beginning of a response and the
 * terminating prompt.
 * 
 * <pre>
 *   <i><request></i>
 *     <b><trim-echo-and-prompt></b>
 *       <i>text stuff</i>
 *     </b></trim-echo-and-prompt></b>
 *   </request>
 * </pre>
 * 
 */
public class TrimEchoAndPromptSubstitution extends Substitution implements TextSubstitution {

	public TrimEchoAndPromptSubstitution(XmlProcessorInterface xmlProcessor, Element node) throws XmlParseException {
		super(xmlProcessor,node);
		checkTelnetSupported(node);
	}
	
	/**
	 * The parse-time check does not cover a null session at run time, so this second check is
	 * needed.
	 */
	public String getText(String text, SolutionsTelnet telnet, Properties additionalProperties) {
		if (telnet == null) {
			throw new IllegalStateException( "<" + getNodeName() + "> not valid outside Telnet session" );
		}
		// Strips the echoed request and the response identifier used as the prompt.
		return telnet.trimEchoAndPrompt(text, 
				telnet.getRequest(), 
				new String[] {
					telnet.getResponseIdentifier()
				});
	}

}
