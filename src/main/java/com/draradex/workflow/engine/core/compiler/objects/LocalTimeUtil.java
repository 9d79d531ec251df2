/*
 * Parses ISO time-of-day text, such as "10:15" or "10:15:30", into a LocalTime.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;

public class LocalTimeUtil {

    public LocalTimeUtil() {
    }

    public @NotNull LocalTime parseTime(String timeString) {
        return LocalTime.parse(timeString);
    }
}
