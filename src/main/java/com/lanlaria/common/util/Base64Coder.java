package com.lanlaria.common.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648) encoding without line breaks, and decoding that ignores whitespace and line
 * breaks anywhere in the text.
 */
public class Base64Coder {

    private Base64Coder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        // The basic decoder rejects any character outside the Base64 alphabet, so line breaks and
        // spaces are removed before decoding.
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }
}
