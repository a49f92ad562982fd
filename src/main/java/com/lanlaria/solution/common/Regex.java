package com.lanlaria.solution.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers (java.util.regex syntax) with a case-sensitivity switch.
 */
public class Regex {

    private Regex() {
    }

    /**
     * Replaces the first limit matches (all when limit is -1) of regex in input. In the
     * substitution, $n and \n both stand for group n; any other character after a backslash is
     * taken literally.
     */
    public static String replace(String regex, String substitution, String input, int limit,
            boolean caseSensitive) {
        Matcher matcher = compile(regex, caseSensitive).matcher(input);
        String replacement = toReplacement(substitution);
        StringBuilder buf = new StringBuilder(input.length());
        int count = 0;
        // A limit of 0 replaces nothing. Any negative limit replaces all matches.
        while ((limit < 0 || count < limit) && matcher.find()) {
            matcher.appendReplacement(buf, replacement);
            count++;
        }
        // Copies the rest of the input after the last replaced match, including any matches past
        // the limit, unchanged.
        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * Returns the first match of regex in text, case-sensitive, or null when there is none.
     */
    public static Match contains(String regex, String text) {
        return contains(regex, text, true);
    }

    /**
     * Returns the first match of regex in text, or null when there is none.
     */
    public static Match contains(String regex, String text, boolean caseSensitive) {
        Matcher matcher = compile(regex, caseSensitive).matcher(text);
        return matcher.find() ? new Match(matcher) : null;
    }

    /**
     * Returns true when regex matches the whole of text.
     */
    public static boolean matches(String regex, String text, boolean caseSensitive) {
        return compile(regex, caseSensitive).matcher(text).matches();
    }

    private static Pattern compile(String regex, boolean caseSensitive) {
        // CASE_INSENSITIVE on its own folds only US-ASCII letters.
        return Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    /**
     * Turns \n group references into the $n form that Matcher takes.
     */
    private static String toReplacement(String substitution) {
        StringBuilder buf = new StringBuilder(substitution.length());
        for (int i = 0; i < substitution.length(); i++) {
            char c = substitution.charAt(i);
            // A backslash that is the last character is copied as it is.
            if (c == '\\' && i + 1 < substitution.length()) {
                char next = substitution.charAt(++i);
                // For example, "\1-x" becomes "$1-x", while "\." stays "\.", which Matcher reads
                // as a literal dot. A "$" in the substitution is left for Matcher to read as a
                // group reference.
                buf.append(Character.isDigit(next) ? '$' : '\\').append(next);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * One match of a search; next() continues the search after it.
     */
    public static class Match {

        private final Matcher matcher;
        private final String matchingString;
        private final int start;
        private final int end;

        private Match(Matcher matcher) {
            this.matcher = matcher;
            // The values are copied now because next() moves the shared matcher on.
            matchingString = matcher.group();
            start = matcher.start();
            end = matcher.end();
        }

        public String getMatchingString() {
            return matchingString;
        }

        public int getMatchingStringStart() {
            return start;
        }

        public int getMatchingStringEnd() {
            return end;
        }

        /**
         * Returns the following match, or null when there is none. The search is shared by all
         * matches of one contains() call, so call this once per match.
         */
        public Match next() {
            return matcher.find() ? new Match(matcher) : null;
        }
    }
}
