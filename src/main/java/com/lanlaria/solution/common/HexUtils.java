package com.lanlaria.solution.common;

import java.util.regex.Pattern;

/**
 * Converts strings of octets (one char per octet, 0-255) to and from hex and binary text.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Returns two upper-case hex digits per octet, separated by sep (none when null), e.g.
     * "00:1A:2B".
     */
    public static String toHexString(String octets, String sep) {
        // The capacity allows two digits and one separator character per octet.
        StringBuilder buf = new StringBuilder(octets.length() * 3);
        for (int i = 0; i < octets.length(); i++) {
            if (i > 0 && sep != null) {
                buf.append(sep);
            }
            // Only the low eight bits of the char are used, so chars above 255 lose their high
            // bits.
            int octet = octets.charAt(i) & 0xFF;
            buf.append(HEX_DIGITS[octet >> 4]).append(HEX_DIGITS[octet & 0xF]);
        }
        return buf.toString();
    }

    /**
     * Returns the octets of hex text. Parts between separators (the whole text when sep is null
     * or empty) hold pairs of hex digits, an odd first digit standing alone, so "0:1a:2b",
     * "00:1A:2B" and "001a2b" give the same three octets; empty parts give none.
     */
    public static String fromHexString(String hex, String sep) {
        String[] parts = (sep == null || sep.length() == 0)
                ? new String[] { hex.trim() }
                : hex.trim().split(Pattern.quote(sep), -1);
        StringBuilder buf = new StringBuilder();
        for (String part : parts) {
            part = part.trim();
            // With an odd digit count, a 0 is prepended. For example, "1a2" gives the octets 0x01
            // and 0xA2.
            if (part.length() % 2 != 0) {
                part = "0" + part;
            }
            for (int i = 0; i < part.length(); i += 2) {
                buf.append((char) Integer.parseInt(part.substring(i, i + 2), 16));
            }
        }
        return buf.toString();
    }

    /**
     * Returns eight binary digits per octet, most significant first, separated by sep (none when
     * null).
     */
    public static String toBinaryString(String octets, String sep) {
        StringBuilder buf = new StringBuilder(octets.length() * 9);
        for (int i = 0; i < octets.length(); i++) {
            if (i > 0 && sep != null) {
                buf.append(sep);
            }
            int octet = octets.charAt(i) & 0xFF;
            for (int bit = 7; bit >= 0; bit--) {
                buf.append(((octet >> bit) & 1) == 1 ? '1' : '0');
            }
        }
        return buf.toString();
    }
}
