/*
 * Passes when the element's text occurs in the response, either as a plain substring or, with
 * regex set, as a pattern. In regex mode it can also store matched strings in a script property on
 * the telnet session. It keeps all matches, only the last, or only the n-th, as keep-matches says,
 * and joins them with separator. That storing path needs a live telnet connection. The constructor
 * reads every attribute once, and performTest only reads the resulting fields.
 */
package com.lanlaria.solution.common.telnet.filters;

import com.lanlaria.solution.common.Regex;
import com.lanlaria.solution.common.telnet.SolutionsTelnet;
import com.lanlaria.solution.common.xml.XmlParseException;
import com.lanlaria.solution.common.xml.XmlUtils;

import java.util.Properties;

import org.w3c.dom.Element;

public class ContainsFilter extends TextFilter {

    private boolean regex = false;
    
    //set-property attribute stuff
    private String setProperty = null;
    /**
     * keep-matches values compared without regard to case; any other value is compared as the
     * literal decimal match number, counting from 1.
     */
    public final static String ALL = "all";
    public final static String LAST = "last";
    private String keepMatches;
    private String separator;
    private int debugLevel = 5;
    
    public ContainsFilter(TestSet testSet, Element element) throws XmlParseException {
        super(testSet, element);
        regex = XmlUtils.getBooleanAttribute(element, "regex", regex);
        //-0-set-property attribute
        setProperty = element.getAttribute("set-property");
        // A blank set-property counts as absent, which turns off property storage.
        if (setProperty != null && setProperty.trim().length() == 0) {
            setProperty = null;
        }
        
        //-1-accepts any value as for <set-property>, "all", or "last", or some number as string
        keepMatches = element.getAttribute("keep-matches");
        // A missing or blank keep-matches keeps every match.
        if (keepMatches == null || keepMatches.trim().length() == 0) {
            keepMatches = ALL;
        }
        
        //-2- set the value of the found text as separated.
        separator = element.getAttribute("separator");
        // When set-property is given, a blank separator becomes null, and matches are then joined
        // with nothing between them.
        if (setProperty != null && separator.trim().length() == 0) {
            separator = null;
        }
        
        //-3- the debug level for the setScriptProperty, int
        debugLevel = XmlUtils.getIntAttribute(element, "debug-level", debugLevel);
        
    }

    @Override
    protected boolean performTest(String response, TestSet testSet, SolutionsTelnet telnet, Properties additionalProperties) {
        if (regex) {
            Regex.Match match = Regex.contains(getText(response, telnet, additionalProperties, true), response, isCaseSensitive());
            if (match != null) {
                if (setProperty != null) {
                    if (telnet == null) {
                        throw new java.lang.IllegalArgumentException("<" + getElementName()  + " set-property=\"" + setProperty + "\"> - not valid outside personality files - no telnet connection detected");
                    }
                    StringBuilder buf = new StringBuilder();
                    Regex.Match previousMatch = null;
                    int count = 1;

                    // Walks the chain of matches through next(), with count as the 1-based index.
                    // Example with matches A, B, C and separator ",": "all" gives "A,B,C", "2"
                    // gives "B" and stops, and "last" gives "C". A number above the match count
                    // leaves the buffer empty, so the property is set to an empty string.
                    while (match != null) {
                        if (ALL.equalsIgnoreCase(keepMatches) || String.valueOf(count).equals(keepMatches)) {

                            if (separator != null && buf.length() > 0) {
                                buf.append(separator);
                            }
                            buf.append(match.getMatchingString());
                            if (String.valueOf(count).equals(keepMatches)) { //the only instance of the match we want...
                                break;
                            }
                        }
                        previousMatch = match;
                        match = match.next();

                        // For last, nothing is appended inside the loop; once next() returns null,
                        // previousMatch holds the final match and is appended.
                        if ((match == null) && LAST.equalsIgnoreCase(keepMatches)) { //last one
                            if (separator != null && buf.length() > 0) {
                                buf.append(separator);
                            }
                            buf.append(previousMatch.getMatchingString()); //append the prior value                        
                        }

                        ++count;
                    }
                    
                    // The property is written only after the walk ends, and the filter passes
                    // whether or not any match was kept.
                    telnet.setScriptProperty(setProperty, buf.toString(), debugLevel);
                    return true;
                }
                else {
                    return true;
                }
            }
            else {
                return false;
            }
        }
        else {
            if (!isCaseSensitive()) {
                response = response.toUpperCase();
            }
            // Plain mode: the response is upper-cased when the filter is case-insensitive, and an
            // occurrence anywhere counts.
            return response.indexOf(getText(response, telnet, additionalProperties)) >= 0;
        }
    }
}
