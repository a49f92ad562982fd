package com.lanlaria.solution.common.telnet.xml;

/**
 * Represents whatever gets passed in to the setter steps and substitutions
 * as the <code>xmlProcessor</code> arg.
 */
public interface XmlProcessorInterface {
	
	/** Returns true if you can send commands and otherwise communicate
	 * with the device over Telnet. */
	public boolean supportsTelnet();
	
	/**
	 * Should substitutions preserve ignorable whitespace or not?
	 */
	public boolean substitutionsPreserveIgnoreableWhitespace();
	
	/** Print the given String out as a debug message at the given level. */
	public void debug(String text, int level);

	/**
	 * Returns the file name of this processor,
	 * to help with building error messages.
	 */
	public String getFileName();
}
