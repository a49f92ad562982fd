package com.lanlaria.solution.common.telnet.scripts;

import com.lanlaria.solution.common.Regex;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.telnet.SolutionsTelnetException;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Filter class.  This is used to filter out prompt-like strings,
 * usually found in command responses, where the prompt does not
 * exactly match anywhere else the prompt was specified.  We
 * can use this filter to remove the prompt, as well as to
 * transform it in some way, or pull out some values and store them
 * someplace where they can be used later (such as Script properties).
 */
public class Filter extends Action {
    public static final String FILTERED_RESPONSE = "filtered-response";

    /** Regex used for filter */
    private String regex;

    /** This is used to override the debug level */
    private boolean debugOverride = false;
    
    /**
     * Debug level attribute, used for this filter's debug output.
     * It is returned as the override level only if debugOverride is true.
     */
    private int debugLevel = 5;


    public static final String DEBUG_LEVEL = "debug-level";
    

    public Filter(ScriptElement parent, Element element) throws XmlParseException {
	super(parent, element);


	this.regex = element.getAttribute("regex");
	// Filters always need a regex; without one, parsing fails.
	if (regex == null || regex.trim().length() == 0) throw new XmlParseException("Missing \"regex\" attribute on <"+element.getNodeName()+">", element);

        String debugLevelValue = element.getAttribute("debug-level");
        if (debugLevelValue != null && debugLevelValue.trim().length() > 0) {
            // An explicit debug-level switches on the override reported by getOverrideDebugLevel.
            this.debugLevel = XmlUtils.getIntAttribute(element, "debug-level", debugLevel);
            this.debugOverride = true;
        }

    }

    /**
     * Filters are gated by their own passesTest on each match, not by the usual action test.
     */
    protected boolean needsTest() {
        return false;
    }

    /**
     * @return The debug level set on this filter if one was specified,
     * otherwise the given default level.
     */
    public int getOverrideDebugLevel(int defaultLevel) {
        if (debugOverride) {
            return debugLevel;
        } else {
            return defaultLevel;
        }
    }


    public String filterResponse(String response, SolutionsTelnet telnet, Properties additionalProperties) 
        throws SolutionsTelnetException {

	Script script = telnet.getScript();

	// Without any match the original string is returned unchanged, with no copy.
	Regex.Match m = Regex.contains(regex, response);
	if (m == null) return response;
        StringBuilder buf = new StringBuilder(response.length());
  	int lastEnd = 0;

  	// Stops at the first match whose test fails, and the rest of the response is copied as is.
  	while (m != null && passesTest(m.getMatchingString(), script, telnet, additionalProperties, null)) {
            // Copies the text between the previous match and this one, then the replacement
            // replaces the match.
            buf.append(response.substring(lastEnd, m.getMatchingStringStart()));
            String matchString = m.getMatchingString();
            
            script.debug("Filter \""+getName()+"\" matched: "+matchString, this.debugLevel);

            // Exposes the matched text to the run below under the "filter-match" property.
            telnet.setScriptProperty("filter-match", m.getMatchingString(), debugLevel);
 			
            String returnVal = run("", telnet, additionalProperties, null);
            // A null result drops the match from the output entirely.
            if (returnVal != null) {
		script.debug("Filter replacement: "+returnVal, this.debugLevel);
                buf.append(returnVal);
            }
            lastEnd = m.getMatchingStringEnd();
            m = m.next(); // Next match
    	}
   	// Appends everything after the last replaced match.
   	buf.append(response.substring(lastEnd));
   	return buf.toString();
    }
}
