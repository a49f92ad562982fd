package com.lanlaria.solution.common;

import axiom.utils.Debug;

import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Makes the Debug of a class: it writes where its parent writes (System.err without a parent), at
 * the level given or, for -1, at the parent's level.
 */
public class DebugFactory {

    /**
     * Longer debug text keeps this many characters from its start and as many from its end.
     */
    private static final int TRUNCATE_KEEP = 1000;

    private DebugFactory() {
    }

    public static Debug getDebug(Debug parent, Class<?> c) {
        return getDebug(parent, c, -1);
    }

    public static Debug getDebug(Debug parent, Class<?> c, int level) {
        Writer writer = (parent != null) ? parent.getWriter() : new OutputStreamWriter(System.err);
        Debug debug = new Debug(c, writer);
        // A negative level takes the parent's level. Without a parent, the level is set as given,
        // even when it is -1.
        debug.setDebugLevel((level < 0 && parent != null) ? parent.getDebugLevel() : level);
        return debug;
    }

    /**
     * Shortens long debug text to its start and end, with the number of characters left out
     * between them.
     */
    public static String truncate(String text) {
        // Text of up to 2000 characters is returned whole.
        if (text == null || text.length() <= 2 * TRUNCATE_KEEP) {
            return text;
        }
        // For example, 2500 characters give the first 1000, a note that 500 were left out, and the
        // last 1000.
        return text.substring(0, TRUNCATE_KEEP)
                + "\n... (" + (text.length() - 2 * TRUNCATE_KEEP) + " characters left out) ...\n"
                + text.substring(text.length() - TRUNCATE_KEEP);
    }
}
