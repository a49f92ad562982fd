package com.lanlaria.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small string helpers: padding, splitting on delimiter characters, literal replacement.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Pads s on the left with c up to length characters; a longer s is returned unchanged.
     */
    public static String leftPad(String s, char c, int length) {
        StringBuilder buf = new StringBuilder(Math.max(length, s.length()));
        // Appends length - s.length() pad characters, none when s is already as long: leftPad("7",
        // '0', 3) gives "007".
        for (int i = s.length(); i < length; i++) {
            buf.append(c);
        }
        return buf.append(s).toString();
    }

    /**
     * Splits s at any of the delimiter characters, dropping empty parts: split(" a  b", " ")
     * gives {"a", "b"}.
     */
    public static String[] split(String s, String delimiterChars) {
        return split(s, delimiterChars, false);
    }

    /**
     * Splits s at any of the delimiter characters. With keepEmpty, the parts between adjacent
     * delimiters and at the ends are kept: split("a,,b,", ",", true) gives {"a", "", "b", ""}.
     */
    public static String[] split(String s, String delimiterChars, boolean keepEmpty) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // i runs one past the end so that the last part is closed there as if by a delimiter; an
        // empty s gives no parts, or one empty part with keepEmpty.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || delimiterChars.indexOf(s.charAt(i)) >= 0) {
                if (keepEmpty || i > start) {
                    parts.add(s.substring(start, i));
                }
                // The next part begins after the delimiter, which itself is never part of a
                // result.
                start = i + 1;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Replaces every occurrence of the literal text from with to.
     */
    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }
}
