package com.draradex.core.helpers;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

/**
 * Timing helpers: take a start time, then print how long something took.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /**
     * @return the current time in milliseconds, to be passed later to endTime / endTimeMillis
     */
    public static long startTime() {
        // Wall-clock time: changing the system clock between start and end skews the result, even
        // below zero.
        return System.currentTimeMillis();
    }

    /**
     * @return milliseconds elapsed since the given start time
     */
    public static long endTimeMillis(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * @return the time elapsed since the given start time, readable, e.g. "1m 2s 300ms"
     */
    public static String endTime(long startTime) {
        return getDurationBreakdown(endTimeMillis(startTime));
    }

    /**
     * @return the time between two instants in seconds, e.g. "12.345s"
     */
    public static String getTimeTookInSeconds(Instant from, Instant to) {
        long millis = Duration.between(from, to).toMillis();
        // Locale.ROOT keeps the dot as the decimal separator: 12345 ms gives "12.345s".
        return String.format(Locale.ROOT, "%.3fs", millis / 1000.0);
    }

    /**
     * Breaks milliseconds down into days, hours, minutes, seconds and milliseconds, leaving out
     * the leading zero units, e.g. 3723004 gives "1h 2m 3s 4ms".
     */
    public static String getDurationBreakdown(long millis) {
        StringBuilder sb = new StringBuilder();
        // A negative duration is printed with a leading '-'.
        if (millis < 0) {
            sb.append('-');
            millis = -millis;
        }
        long days = millis / 86_400_000L;
        long hours = (millis / 3_600_000L) % 24;
        long minutes = (millis / 60_000L) % 60;
        long seconds = (millis / 1000L) % 60;
        long ms = millis % 1000L;

        // Once a unit is printed, every smaller one is too, even when zero: 3600000 gives "1h 0m
        // 0s 0ms".
        boolean started = false;
        if (days > 0) {
            sb.append(days).append("d ");
            started = true;
        }
        if (started || hours > 0) {
            sb.append(hours).append("h ");
            started = true;
        }
        if (started || minutes > 0) {
            sb.append(minutes).append("m ");
            started = true;
        }
        if (started || seconds > 0) {
            sb.append(seconds).append("s ");
        }
        // Milliseconds are always printed, so 0 gives "0ms".
        sb.append(ms).append("ms");
        return sb.toString();
    }
}
