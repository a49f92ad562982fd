package com.lanlaria.solution.common.testing;

import axiom.utils.Debug;

import com.lanlaria.solution.common.DebugFactory;


import org.apache.xerces.impl.Version;

/**
 * A class that assists in tests that compare strings containing XML content.
 * Because different versions of Xerces tend to leave out the
 * <tt>standalone="no"</tt> attribute, this class handles resolving the
 * differences.
 */
public class XmlTesting {
    
    private static final String XERCES_VERSION_PREFIX = "Xerces-J ";
    
    /**
     * Static cache: the Xerces version is parsed once per JVM and shared by every instance.
     */
    private static String xercesMajorMinor = null;
    
    private Debug debug;
    
    private boolean autoDropStandalones;
    
    /**
     * Initializes accoriding to the version of Xerces.
     * The <tt>autoDropStandalones</tt> flag is set according the following
     * logic:
     * <ul>
     *   <li>if xerces is version 2.7, or version 2.9 or later, then
     *       <tt>autoDropStandalones</tt> is set true, so the
     *       <tt>standalone="no"</tt> attribute is removed from the expected
     *       string.</li>
     *   <li>Otherwise the <tt>autoDropStandalones</tt> flag is set false.</li>
     * </ul>
     * @param parentDebug the parent debug.
     * @throw IllegalArgumentException if the version of xerces does not seem
     *      reasonable.
     */
    public XmlTesting(Debug parentDebug) {
        debug = DebugFactory.getDebug(parentDebug, getClass());
        if (xercesMajorMinor == null) {
            String version = Version.getVersion();
            // The version string must begin with "Xerces-J "; anything else is rejected rather
            // than guessed at.
            if (!version.startsWith(XERCES_VERSION_PREFIX)) {
                throw new IllegalArgumentException(
                        "Xerces version not recognised: " + version);
            }
            String versionNumber = version.substring(
                    XERCES_VERSION_PREFIX.length());
            // Keeps only major.minor, e.g. "Xerces-J 2.9.1" gives "2.9"; a version with fewer than
            // two dots is rejected.
            int secondDot = versionNumber.indexOf(".",
                    versionNumber.indexOf(".") + 1);
            if (secondDot < 0) {
                throw new IllegalArgumentException(
                        "Xerces version number not recognised: "
                        + versionNumber);
            }
            xercesMajorMinor = versionNumber.substring(0, secondDot);
        }
        debug.out("Xerces version = " + xercesMajorMinor, 3);
        // Major and minor are compared as numbers, so "2.12" counts as later than "2.9"; true
        // only for exactly 2.7 or for 2.9 and above.
        String[] majorMinor = xercesMajorMinor.split("\\.");
        int version = Integer.parseInt(majorMinor[0]) * 1000 + Integer.parseInt(majorMinor[1]);
        autoDropStandalones = version == 2007 || version >= 2009;
    }
    
    /**
     * @return the Xerces major/minor version being used.
     */
    public String getXercesMajorMinor() {
        return xercesMajorMinor;
    }
    
    /**
     * Compares (without regard to spaces) two XML strings.
     * The comparison is done by
     * <tt>SolutionTesting.assertEqualsIgnoreSpace</tt>.
     *
     * @param expected the expected string.
     * @param actual the actual string.
     */
    public void matchXml(String expected, String actual) {
        matchXml(null, expected, actual);
    }
    
    /**
     * Compares (without regard to spaces) two XML strings.
     * The comparison is done by
     * <tt>SolutionTesting.assertEqualsIgnoreSpace</tt>.
     *
     * @param message the string to be prefixed to any the assertion failure message.
     * @param expected the expected string.
     * @param actual the actual string.
     */
    public void matchXml(String message, String expected, String actual) {
        // Only the first standalone="no" in the expected string is removed, and only when the
        // version check above set the flag; actual is never altered.
        if (autoDropStandalones && expected != null) {
            String standaloneNo = " standalone=\"no\"";
            int index = expected.indexOf(standaloneNo);
            if (index >= 0) {
                expected = expected.substring(0, index)
                        + expected.substring(index + standaloneNo.length());
            }
        }
        SolutionTesting.assertEqualsIgnoreSpace(message, expected, actual);
    }

}
