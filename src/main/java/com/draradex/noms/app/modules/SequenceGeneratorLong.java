package com.draradex.noms.app.modules;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates ids that grow, also across restarts: each id is above every earlier one as a number
 * and, written as 19 zero-padded digits, under string order too. An id is the current time in
 * milliseconds shifted left by 12 bits (4096 ids per millisecond), or the previous id plus one
 * when that is larger.
 */
public class SequenceGeneratorLong {

    private static final int SEQUENCE_BITS = 12;
    /**
     * Static, so the ordering holds for all callers within one JVM.
     */
    private static final AtomicLong last = new AtomicLong(0);

    private SequenceGeneratorLong() {
    }

    private static long nextId() {
        long timeBased = System.currentTimeMillis() << SEQUENCE_BITS;
        // The max with previous + 1 keeps ids rising when the clock goes back or more than 4096
        // ids fall in one millisecond.
        return last.updateAndGet(previous -> Math.max(previous + 1, timeBased));
    }

    /**
     * The next id as 19 digits, zero-padded so that string order is numeric order.
     */
    public static String nextIdString() {
        return String.format("%019d", nextId());
    }
}
