package com.lanlaria.solution.common;

/**
 * Matches names against wildcard patterns: '*' stands for any run of characters (also none), '?'
 * for exactly one character, and every other character for itself, case-sensitive. The whole
 * name must match, e.g. "*.xs?" matches "utils.xsd" and "a.xsl" but not "a.xsd.bak".
 */
public class Wildcards {

    private Wildcards() {
    }

    public static boolean match(String pattern, String name) {
        int p = 0;
        int n = 0;
        // Position of the last '*' seen, and of the name where its run currently ends
        int star = -1;
        int starEnd = 0;
        while (n < name.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
                p++;
                n++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // Remembers the star and first lets it match nothing.
                star = p++;
                starEnd = n;
            } else if (star >= 0) {
                // Let the last '*' take one more character and try again after it
                p = star + 1;
                // For example, "*c" against "abc" lets the star take "a", then "ab", before 'c'
                // matches.
                n = ++starEnd;
            } else {
                return false;
            }
        }
        // Trailing stars may match nothing, so "a*" matches "a".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
