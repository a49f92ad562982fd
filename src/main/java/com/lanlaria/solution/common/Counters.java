package com.lanlaria.solution.common;

import com.lanlaria.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbered sequences by name, starting at 1, so that capture and replay name their entries alike.
 */
public class Counters {

    private final Map<String, Integer> counters = new HashMap<String, Integer>();

    /**
     * Returns the next number of the named sequence, zero-padded to length digits (never cut
     * down), e.g. "001".
     */
    public synchronized String counter(String name, int length) {
        // merge starts an unseen name at 1 and adds 1 on each later call. For example, the third
        // call with length 3 gives "003".
        int count = counters.merge(name, 1, Integer::sum);
        return StringUtils.leftPad(String.valueOf(count), '0', length);
    }
}
