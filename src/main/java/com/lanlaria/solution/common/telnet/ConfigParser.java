package com.lanlaria.solution.common.telnet;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Class containing convenience methods to parse router configuration.
* 
*/
public class ConfigParser {
	
	//{{{ constants
	/**
	 * string constant for interface
	 */
	private static final String INTERFACE_TX = "interface";
	//}}}
	
	//{{{ getFilteredLinesFromConfig method
	/**
	 * Gets the config for a device and returns the lines as a String array.
	 *
	 * @param telnet The SolutionsTelnet object to use
	 * @param filter The filter, e.g. interfaces, static-routes, router ospf, ...
	 * @return The lines of the config, as a String array
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static String[] getFilteredLinesFromConfig(SolutionsTelnet telnet, 
		String filter) throws SolutionsTelnetException 
	{
		return extractLines(getFilteredConfigNoConfT(telnet, filter));
	}
	
	/**
	 * Gets the config for a device and returns the lines as a String array.
	 *
	 * @param telnet The SolutionsTelnet object to use
	 * @param filter The filter, e.g. interfaces, static-routes, router ospf, ...
	 * @param confT  Will we arrive in config mode for this request?
	 * @return The lines of the config, as a String array
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static String[] getFilteredLinesFromConfig(SolutionsTelnet telnet, String filter, boolean confT) 
		throws SolutionsTelnetException
	{
		String config = confT ? getFilteredConfigConfT(telnet, filter) : getFilteredConfigNoConfT(telnet, filter);
		return extractLines(config);
	}
	//}}}
	
	
	//{{{ extractSegments method
	/**
	 * Extracts template segments from an array of lines of config.
	 * Assumes segments are terminated with "!".
	 *
	 * @param sgName Text to match against non-trimmed line to open 
	 * 			a segment
	 * @param config Lines
	 * @return Object array which contains String[] instances, each
	 * 		representing a segment
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static Object[] extractSegments(String sgName, String[] config) throws SolutionsTelnetException {
		return extractSegments(sgName, config, false);
	}
	
	
	/**
	 * Extracts template segments from an array of lines of config.
	 * Assumes segments are terminated with "!".
	 *
	 * @param sgName Text to match against non-trimmed line to open 
	 * 			a segment
	 * @param config Lines
	 * @param allowUnterminated If true, a new matching line will
	 * 			end the previous segment automatically, even if the
	 * 			segment was never closed with '!'. If false, a new 
	 * 			segment will not start if another is in progress.
	 * @return Object array which contains String[] instances, each
	 * 		representing a segment
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static Object[] extractSegments(String sgName, String[] config, 
		boolean allowUnterminated) 
		throws SolutionsTelnetException 
	{
		return extractSegments(sgName, config, allowUnterminated, false);
	}
	

	/**
	 * Extracts template segments from an array of lines of config.
	 * Assumes segments are terminated with "!".
	 *
	 * @param sgName Text to match against non-trimmed line to open 
	 * 			a segment
	 * @param config Lines
	 * @param allowUnterminated If true, a new matching line will
	 * 			end the previous segment automatically, even if the
	 * 			segment was never closed with '!'. If false, a new 
	 * 			segment will not start if another is in progress.
	 * @param keepFinalLines If true, will keep lines at the end 
	 * 			which are not terminated with a separator ('!')
	 * @return Object array which contains String[] instances, each
	 * 		representing a segment
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static Object[] extractSegments(String sgName, String[] config, 
		boolean allowUnterminated, boolean keepFinalLines) 
		throws SolutionsTelnetException 
	{
		try {
			ArrayList<String[]> segments = new ArrayList<String[]>();
			ArrayList<String> sgLines = new ArrayList<String>();
			
			boolean inSg = false;
			for (int i=0; i<config.length; i++) {
				// A "!" closes a segment only while one is open; stray "!" lines are dropped.
				if (config[i].trim().equals("!") && inSg) {
					segments.add(sgLines.toArray(new String[0]));
					sgLines.clear();
					inSg = false;
				}
				else if (config[i].startsWith(sgName)){
					// Without allowUnterminated a matching line inside an open segment just joins
					// it.
					if (allowUnterminated && inSg) {
						segments.add(sgLines.toArray(new String[0]));
						sgLines.clear();
					}
					inSg = true;
				}
				if (inSg) {
					sgLines.add(config[i]);
				}
			}
			// Lines after the last "!" are dropped unless keepFinalLines is set.
			if (keepFinalLines && !sgLines.isEmpty()) {
				segments.add(sgLines.toArray(new String[0]));
			}
			
			return segments.toArray(new Object[0]);
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Error extracting " + sgName + " from config", ex);
		}		
	}
	//}}}
	
	//{{{ extractInterfaces method
	/**
	 * Extracts interfaces (slash in name, no dot) into templates.
	 *
	 * @param config Lines
	 * @return Object array which contains String[] instances, each 
	 * 		representing an interface config.
	 * @throws SolutionsTelnetException upon error
	 */		
	@Deprecated
	public static Object[] extractInterfaces(String[] config) throws SolutionsTelnetException {
		try {
			ArrayList<String[]> segments = new ArrayList<String[]>();
			ArrayList<String> segmentLines = new ArrayList<String>();
			
			boolean inSg = false;
			for (int i=0; i<config.length; i++) {
				//Start of new interface config
				if(config[i].toLowerCase().startsWith(INTERFACE_TX)
				   && config[i].indexOf("/") > -1 //Must have slash
				   && config[i].indexOf(".") == -1) //Filter out subinterfaces here
				//end check for start of new interface config
				{
					// An interface line opens a segment only if the next line is not another
					// interface line, so empty interface stanzas are skipped; a match on the last
					// line never opens.
					if ( ( i+1 < config.length) 
						&& (!config[i+1].toLowerCase().startsWith(INTERFACE_TX))) 
					{
						inSg = true;
					}
				}
				else if (config[i].trim().equals("!") && inSg) {
					segments.add(segmentLines.toArray(new String[0]));
					segmentLines.clear();
					inSg = false;
				}
				if (inSg) {
					segmentLines.add(config[i]);
				}
			}
			return segments.toArray(new Object[0]);
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Error extracting interfaces from config", ex);
		}		
	}
	//}}}

	
	//{{{ isSubInterfaceLine method
	/**
	 * Checks if interface config line corresponds to a subinterface,
	 * i.e. includes both '/' and '.'
	 *
	 * @param configLine Config line
	 * @return True if line contains a subinterface declaration
	 */
	@Deprecated
	private static boolean isSubInterfaceLine(String configLine) {
		return configLine.toLowerCase().startsWith(INTERFACE_TX) 
			   && configLine.indexOf("/") > -1 
			   && configLine.indexOf(".") > -1;
	}
	//}}}
	
	//{{{ extractSubInterfaces method
	/**
	 * Extracts subinterfaces (both slash and dot in name) into
	 * templates.
	 *
	 * @param config Lines
	 * @return Array which contains String[] instances, each
	 * 		representing a subinterface.
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	public static String[][] extractSubInterfaces(String[] config) throws SolutionsTelnetException {
		try {
			ArrayList<String[]> segments = new ArrayList<String[]>();
			ArrayList<String> sgLines = new ArrayList<String>();

			// Placeholder chosen so the first line is never taken for a preceding subinterface
			// line.
			String previousLine = "banana";
			
			boolean inSg = false;
			for (int i=0; i<config.length; i++) {
				if (isSubInterfaceLine(config[i])) {
					inSg = true;
				}
				// An interface line right after a subinterface header closes the previous segment,
				// which then ends with that header line.
				if (config[i].trim().toLowerCase().startsWith("interface") && isSubInterfaceLine(previousLine) && inSg) {
					segments.add(sgLines.toArray(new String[0]));
					sgLines.clear();

					// previous subinterface ends here; keep going only if
					// this line starts another subinterface
					if (!isSubInterfaceLine(config[i])) {
						inSg = false;
					}
				}
				else if (config[i].trim().equals("!") && inSg) {
					segments.add(sgLines.toArray(new String[0]));
					sgLines.clear();
					inSg = false;
				}
				if (inSg) {
					sgLines.add(config[i]);
				}
				previousLine = config[i];
			}
			// A segment still open at the end is kept, unlike extractSegments by default.
			if (inSg) {
				segments.add(sgLines.toArray(new String[0]));
			}
			
			return segments.toArray(new String[0][]);
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Error extracting interfaces from config", ex);
		}		
	}
	//}}}
	
	//{{{ extractVirtualRouters method
	/**
	 * Extracts virtual routers and builds an indexed map of the contents
	 * of config lines, with each map value being a List of the lines that 
	 * comprise each VR.<BR/>
	 * 
	 * @param config Array of configuration lines
	 * @return Map of Virtual Router names (String) to Lists of config lines (String)
	 */
	@Deprecated
	public static Map<String, List<String>> extractVirtualRouters(String[] config) {
		Map<String, List<String>> vrs = new HashMap<String, List<String>>();
		List<String> currentList = null;
		for(int i=0; i<config.length; i++) {
			// A "virtual-router" line starts a new list keyed by its second word; a repeated name
			// replaces the earlier list, and lines before the first such line are ignored.
			if(config[i].toLowerCase().startsWith("virtual-router")) {
				String vrName = getNth(2, config[i]);
				currentList = new ArrayList<String>();
				vrs.put(vrName, currentList);
			}
			if(currentList != null) {
				currentList.add(config[i]);
			}
		}
		return vrs;
	}
	//}}}
	

	//{{{ extractLines method
	/**
	 * Breaks lines into an lines array with each array cell assigned
	 * to its corresponding line in config
	 *
	 * @param txt Router config
	 * @return Array containing one line per array cell
	 * @throws SolutionsTelnetException upon error
	 */
	@Deprecated
	private static String[] extractLines(String txt) throws SolutionsTelnetException {
		try {
			ArrayList<String> al = new ArrayList<String>();
			BufferedReader br = null;
			br = new BufferedReader(new StringReader(txt));
			
			String currLine = "";
			while ((currLine=br.readLine()) != null) {
				al.add(currLine);
			}
			br.close();
			return al.toArray(new String[al.size()]);
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Error extracting lines from config", ex);
		}		
	}
	//}}}
	
	//{{{ getFilteredConfigConfT method
	/**
	 * Gets the config for a device, leaving conf t mode if needed. 
	 * Returns to conf t mode if it was in conf t mode to begin with.
	 *
	 * @param telnet 	The SolutionsTelnet object to use
	 * @param filter 	The filter, e.g. interfaces, static-routes, 
	 * 					router ospf, ...
	 * @return 			The config contents, for the specified section.
	 * @throws 			SolutionsTelnetException upon error
	 */
	@Deprecated
	private static String getFilteredConfigConfT(SolutionsTelnet telnet, String filter) 
		throws SolutionsTelnetException 
	{
		String response = "";
		String output = "";
		boolean conft = false;
		try {
			response = telnet.sendCommand("", "#", "checking prompt");
			if (telnet.responseContains(response, "(config")) {
				// Ctrl-Z (character 26) leaves config mode in one step.
				char ctrlZ = 26;
				response = telnet.sendCommand(String.valueOf(ctrlZ), "#", "exiting conf t mode");
				conft = true;
			}
	
			// Turns off paging so the whole output comes back in one response.
			response = telnet.sendCommand("terminal length 0", "#", "Setting terminal length to 0");
			
			//Show Config
			output = telnet.sendCommand(filter, "#", "Calling show run");
	
			//return to conf t mode
			if(conft) {
				response = telnet.sendCommand("conf t", "#", "returning to conf t");
			}
			
			return output;
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Failed to get config for device", ex);
		}		
	}
	//}}}
	
	//{{{ getFilteredConfigNoConfT method
	/**
	 * Gets the config for a device, not using conf t. Will leave the
	 * SolutionsTelnet object in whatever mode it was in to begin with
	 *
	 * @param telnet 	The SolutionsTelnet object to use
	 * @param filter 	The filter, e.g. interfaces, static-routes, 
	 * 					router ospf, ...
	 * @return 			The config contents, for the specified section.
	 * @throws 			SolutionsTelnetException upon error
	 */
	@Deprecated
	private static String getFilteredConfigNoConfT(SolutionsTelnet telnet, String filter) 
		throws SolutionsTelnetException 
	{
		String output = "";
		try {	
			telnet.sendCommand("terminal length 0", "#", "Setting terminal length to 0");
			output = telnet.sendCommand(filter, "#", filter);
			return output;
		} 
		catch (Exception ex) {
			throw new SolutionsTelnetException("Failed to get config for device", ex);
		}		
	}
	//}}}
	
	//{{{ getNth method
	/**
	 * Returns whitespace-delimited String of word 'occ' within the
	 * 'conf' parameter. 
	 * 
	 * @param occ The 'nth' number of the word you want
	 * @param conf The conf 
	 * @return The String word or null if not found
	 */
	public static String getNth(int occ, String conf) {		
		char[] c = conf.toCharArray();
		
		int currOcc = 0;
		boolean inOne = false;
		boolean gotIt = false;
		StringBuilder buff = null;
		for (int i=0; i<c.length; i++) {
			if (c[i] != ' ' && c[i] != '\t' 
				&& c[i] != '\n' && c[i] != '\r')
			{
				// Words count from 1; occ of 0 or less, or more than the number of words, returns
				// null.
				if (!inOne) {
					currOcc++;
					inOne = true;
					if (currOcc == occ) {
						gotIt = true;
						buff = new StringBuilder();
					}
				}
				if (currOcc == occ) {
					assert buff!=null;
					buff.append(c[i]);
					// A word running to the end of the string has no trailing delimiter, so it is
					// returned here.
					if (i == c.length-1) {
						return buff.toString();
					}
				}						
			}
			else {
				inOne = false;
				if (gotIt) {
					assert buff!=null;
					return buff.toString();
				}
			}
		}
		return null;
	}
	//}}}
	
	//{{{ getNthDot method
	/**
	 * Returns dot-delimited String of word 'occ' within the
	 * 'conf' parameter. 
	 * 
	 * @param occ The 'nth' number of the word you want
	 * @param conf The conf 
	 * @return The String word or null if not found
	 */
	public static String getNthDot(int occ, String conf) {		
		char[] c = conf.toCharArray();
		
		int currOcc = 0;
		boolean inOne = false;
		boolean gotIt = false;
		StringBuilder buff = null;
		for (int i=0; i<c.length; i++) {
			if (c[i] != '.' && c[i] != ' ' && c[i] != '\t')
			{
				if (!inOne) {
					currOcc++;
					inOne = true;
					if (currOcc == occ) {
						gotIt = true;
						buff = new StringBuilder();
					}
				}
				if (currOcc == occ) {
					assert buff!=null;
					buff.append(c[i]);
					if (i == c.length-1) {
						return buff.toString();
					}
				}						
			}
			else {
				inOne = false;
				if (gotIt) {
					assert buff!=null;
					return buff.toString();
				}
			}
		}
		return null;
	}
	//}}}
	
	//{{{ getLast method
	/**
	 * Returns last word out of a space-delimited word String
	 * 
	 * @param conf The conf 
	 * @return The last word in String
	 */
	@Deprecated
	public static String getLast(String conf) {		
		char[] c = conf.toCharArray();
		
		boolean inOne = false;
		StringBuilder buff = null;
		for (int i=0; i<c.length; i++) {
			if (c[i] != ' ' && c[i] != '\t' 
					&& c[i] != '\n' && c[i] != '\r')
			{
				if (!inOne) {
					buff = new StringBuilder();
					inOne = true;
				}
				buff.append(c[i]);
			}
			else {
				inOne = false;
			}
		}
		
		// Throws NullPointerException when conf has no word at all.
		return buff.toString();
	}
	//}}}
	
	//{{{ lPad method
	/**
	 * Left pad method 
	 * 
	 * @param string The String you want to pad
	 * @param padChar The character you want in your left pad
	 * @param length The final length you want
	 * @return The left padded String
	 */
	public static String lPad(String string, char padChar, int length) {
		StringBuilder sb = new StringBuilder();
		// An empty string is returned unpadded; a string already at or over length is left as is.
		if (string.length()>0) {
			for (int i=0; i<length-string.length(); i++){
				sb.append(padChar);
			}
		}
		
		return sb.toString() + string;
	}
	//}}}
	
	//{{{ dePad method
	/**
	 * Reverse of the lPad method; strip out one zero.
	 * 
	 * @param thing The String you need to deleft-pad
	 * @return The De-left padded String
	 */
	public static String dePad(String thing) {
		// Removes only one zero, e.g. "007" gives "07"; "0" stays "0".
		if (thing.length() > 1 && thing.startsWith("0")) {
			return thing.substring(1);
		}
		return thing;
	}
	//}}}
	
	//{{{ trimHeaderFooter method
	/**
	 * Removes the standard IOS header and footer from the config.
	 * 
	 * @param config The config you want trimmed and returned
	 * @return A new, shiny, trimmed config
	 * @throws SolutionsTelnetException upon error
	 */
	public static String trimHeaderFooter(String config) throws SolutionsTelnetException {
		return trimHeaderFooter(config, false); 
	}
	//}}}
	
	//{{{ trimHeader method
	/**
	 * Removes the standard IOS header from the config.
	 * 
	 * @param config The config you want trimmed and returned
	 * @return A new, shiny, trimmed config
	 * @throws SolutionsTelnetException upon error
	 */
	public static String trimHeader(String config) throws SolutionsTelnetException {
		return trimHeaderOrFooter(config, false, true);
	}
	//}}}
	
	//{{{ trimHeaderFooter method
	/**
	 * Removes the standard IOS header and footer from the config.
	 * 
	 * @param config The config you want trimmed and returned
	 * @param allowUnterminated If true, a new section header line will
	 * 			end the previous section automatically, even if the
	 * 			section was never closed with '!'. If false, a new 
	 * 			section will not start if another is in progress.
	 * @return A new, shiny, trimmed config
	 */
	public static String trimHeaderFooter(String config, boolean allowUnterminated) 
		throws SolutionsTelnetException 
	{
		return trimHeaderOrFooter(config, allowUnterminated, false);
	}
	//}}}
	
	//{{{ trimHeaderOrFooter method
	/**
	 * Removes either the header or footer from the configuration,
	 * depending on the keepFinalLines parameter.
	 * 
	 * @param config The config you want trimmed and returned
	 * @param allowUnterminated If true, a new section header line will
	 * 			end the previous section automatically, even if the
	 * 			section was never closed with '!'. If false, a new 
	 * 			section will not start if another is in progress.
	 * @param keepFinalLines If true, will remove header; otherwise,
	 * 			will have the effect of removing footer.
	 * @return A new, shiny, trimmed config
	 * @throws SolutionsTelnetException upon error
	 */
	private static String trimHeaderOrFooter(String config, boolean allowUnterminated, boolean keepFinalLines) 
		throws SolutionsTelnetException 
	{
		String[] lines = extractLines(config);
		// An empty sgName makes every line start a segment, so with allowUnterminated segments run
		// from one "!" to the next.
		Object[] segments = extractSegments("", lines, allowUnterminated, keepFinalLines);
		StringBuilder buf = new StringBuilder();
		// Segment 0 is everything before the first "!", which is the header being dropped.
		for (int i=1; i<segments.length; i++) {
			String[] segment = (String[]) segments[i];
			for (int j=0; j<segment.length; j++) {
				buf.append(segment[j]).append('\n');
			}
			// With keepFinalLines the last segment may be the unterminated tail, so no "!" is
			// added after it.
			if (i < segments.length-1 || !keepFinalLines) {
				buf.append("!\n");
			}
		}
		return buf.toString();
	}
	//}}}
	
	//{{{ trimDotsAndVersion method
	/** 
	 * Removes empty lines, lines made up only of dots, and a leading
	 * "version" line, from non-trimmed config
	 * 
	 * @param config The config you want trimmed and returned
	 * @return A new, shiny, trimmed config 
	 * @throws SolutionsTelnetException
	 */
	public static String trimDotsAndVersion(String config) throws SolutionsTelnetException {
		String[] lines = extractLines(config);
		StringBuilder buf = new StringBuilder();
		for(int i=0; i<lines.length; i++) {
			// Only a "version " first line is dropped; a later one stays.
			if(i==0 && lines[i].startsWith("version ")) {
				continue;
			}
			// A line is kept on its first non-dot character, so empty lines and lines of only dots
			// are dropped.
			for(int j=0; j<lines[i].length(); j++) {
				if(lines[i].charAt(j) != '.') {
					buf.append(lines[i]).append("\n");
					break;
				}
			}
		}
		return buf.toString();
	}
	//}}}
	
	//{{{ trimQuotes method
	/**
	 * Trims quotes off the beginning and ending of a String.
	 * 
	 * @param value The String to operate on
	 * @return The same String without beginning and ending quotes
	 */
	public static String trimQuotes(String value) {
		// Needs more than two characters, so a bare pair of quotes is returned unchanged.
		if(value != null && value.length() > 2 
			&& value.charAt(0) == '"'
			&& value.charAt(value.length() - 1) == '"')
		{
			return value.substring(1, value.length() - 1);
		}
		else {
			return value;
		}
	}
	//}}}
	

	/**
	 * Removes CTL-H chars by "eating" the preceding char(s) and 
	 * removing the CTL-H char that tells us to "eat", most likely 
	 * sent by line-wrapping routers. A lone carriage return drops
	 * the text written since the last line feed.
	 * 
	 * @param input Input that may contain wrapping artifacts
	 * @return Input with artifacts removed
	 */
	public static String trimWrapping(String input) {
		// The builder is made only once a change is needed; until then the input is returned as it
		// came.
		StringBuilder buf = null;
		int newLine = -1;
		for (int i=0; i<input.length(); i++) {
			char ch = input.charAt(i);
			switch (ch) {
				case '\b':
					if (buf==null) {
						buf = new StringBuilder(input.length());
						buf.append(input.substring(0, i));
					}
					
					// For CTL-H, "eat" the previous char
					if(buf.length() - 1 > newLine) {
						buf.setLength(buf.length() - 1);
					}
					continue;
				case '\r':
					// if next char is a \r or \n then keep the \r, otherwise
					// drop everything since the last line feed
					char nextCh = '\n';
					if (i+1 < input.length()) {
						nextCh = input.charAt(i+1);
					}
					
					// A carriage return not followed by another CR or LF drops the current line's
					// text back to the last line feed, as an overwrite would on a terminal.
					if ("\r\n".indexOf(nextCh) < 0) {
						if(buf==null) {
							buf = new StringBuilder(input.length());
							buf.append(input.substring(0, i));
						}
						buf.setLength(newLine+1);
						continue;
					}
					if(buf != null) {
						buf.append(ch);
					}
					continue;
				case '\n':
					if(buf==null) {
						newLine = i;
					} else {
						// newLine holds the index of the last line feed in whichever text is being
						// built, so later truncations keep that line feed.
						newLine = buf.length();
					}
					break;
			}
			if(buf != null) {
				buf.append(ch);
			}
		}

		if(buf!=null) {
			return buf.toString();
		} else {
			return input;
		}
	}


	/**
	 * Returns an occurrence, as an Integer, or null if the occurrence
	 * was not found.
	 *
	 * @param occ Occurrence number (base 1)
	 * @param conf Configuration text
	 * @param failMessage Message to append to exception message 
	 * 			upon number format exception
	 * @return Occurrence, as an Integer, or null
	 * @throws SolutionsTelnetException if the occurrence is found,
	 * 			but not in a valid Integer format
	 */
	public static Integer getNthAsInteger(int occ, String conf, String failMessage) 
		throws SolutionsTelnetException 
	{
		String nth = getNth(occ, conf);
		if(nth == null) {
			return null;
		}
		try {
			return new Integer(nth);
		} 
		catch (NumberFormatException ex) {
			throw new SolutionsTelnetException(failMessage + ": " + conf, ex);
		}
	}


	/**
	 * Returns an occurrence, as an Integer, looking non-numeric words up
	 * in namedValues and falling back to defaultValue; null if the
	 * occurrence was not found.
	 */
	public static Integer getNthAsInteger(int occ, String conf, Map<String, Integer> namedValues,
										  int defaultValue) {
		String nth = getNth(occ, conf);
		if (nth == null) {
			return null;
		}
		try {
			return new Integer(nth);
		} catch (NumberFormatException ex) {
			// A non-numeric word is looked up by name; an unknown word gives defaultValue, not
			// null.
			Integer val = namedValues.get(nth);
			if (val == null) {
				val = new Integer(defaultValue);
			}
			return val;
		}
	}
}
