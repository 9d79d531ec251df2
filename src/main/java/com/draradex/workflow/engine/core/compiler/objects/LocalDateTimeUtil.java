/*
 * Formats and parses LocalDateTime values and reads their fields. Each call with a pattern builds
 * a formatter from it, and a null pattern reuses the default formatter made in the constructor;
 * DateTimeFormatter is immutable, so one shared default is enough. The getters read the value's
 * own fields with no zone conversion, unlike InstantUtil.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

/*
 * User functions for LocalDateTime Object
 */
public class LocalDateTimeUtil {

    private final DateTimeFormatter defaultFormatter;

    public LocalDateTimeUtil(String defaultFormat) {
        this.defaultFormatter = createFormatter(defaultFormat);
    }

    /**
     * A null pattern selects the default formatter instead of building a new one.
     */
    private @NotNull DateTimeFormatter createFormatter(String format) {
        return format != null ? DateTimeFormatter.ofPattern(format)
                : defaultFormatter;
    }

    public String formatted(LocalDateTime date) {
        return format(date, null);
    }

    public @NotNull String format(LocalDateTime date, String format) {
        return date.format(createFormatter(format));
    }

    public @NotNull LocalDateTime parse(String dateStr, String format) throws ParseException {
        // Bad text raises java.time's unchecked DateTimeParseException, not ParseException, and
        // the text must contain both a date and a time to produce a LocalDateTime.
        return LocalDateTime.parse(dateStr, createFormatter(format));
    }

    public @NotNull Integer getYear(LocalDateTime date) {
        return date.getYear();
    }

    public @NotNull Integer getDayOfYear(LocalDateTime date) {
        return date.getDayOfYear();
    }

    public @NotNull String getMonthName(LocalDateTime date) {
        return date.getMonth().toString();
    }

    public @NotNull Integer getMonth(LocalDateTime date) {
        return date.getMonthValue();
    }

    public @NotNull String getDayOfWeek(LocalDateTime date) {
        // Returns the DayOfWeek enum name, for example MONDAY.
        return date.getDayOfWeek().name();
    }

    public @NotNull Integer getDayOfMonth(LocalDateTime date) {
        return date.getDayOfMonth();
    }

    public @NotNull Integer getHour(LocalDateTime date) {
        return date.getHour();
    }

    public @NotNull Integer getMinute(LocalDateTime date) {
        return date.getMinute();
    }

    public @NotNull Integer getSecond(LocalDateTime date) {
        return date.getSecond();
    }

    public @NotNull Integer getNano(LocalDateTime date) {
        return date.getNano();
    }

}
