/*
 * Wraps java.time date handling for scripts: it parses text into a LocalDate with a pattern and
 * reads single fields of a date. The constructor compiles its pattern into the default formatter.
 * parseDate compiles the pattern it is given on each call and uses that default field when the
 * pattern is null. The field getters keep no state and forward to LocalDate.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class LocalDateUtil {

    private final DateTimeFormatter defaultFormatter;

    public LocalDateUtil(String defaultFormat) {
        this.defaultFormatter = createFormatter(defaultFormat);
    }

    @NotNull
    private DateTimeFormatter createFormatter(String format) {
        LocalDate date = LocalDate.now();
        LocalDate date2 = LocalDate.now().minusDays(3);
        Duration diff = Duration.between(date.atStartOfDay(), date2.atStartOfDay());
        diff.toDays();

        DateTimeFormatter formatter;

        // ofPattern compiles a new formatter on every parse, and an invalid pattern makes it throw
        // IllegalArgumentException.
        if (format != null) {
            formatter = DateTimeFormatter.ofPattern(format);
        } else {
            formatter = this.defaultFormatter;
        }
        return formatter;
    }

    @NotNull
    public LocalDate parseDate(String dateStr, String format) throws ParseException {
        DateTimeFormatter formatter = createFormatter(format);
        return LocalDate.parse(dateStr, formatter);
    }

    @NotNull
    public Integer getYear(LocalDate date) {
        return date.getYear();
    }

    @NotNull
    public Integer getDayOfYear(LocalDate date) {
        return date.getDayOfYear();
    }

    @NotNull
    public String getMonthName(LocalDate date) {
        // The Month enum's toString gives the upper-case constant name, such as JANUARY, not a
        // localized name.
        return date.getMonth().toString();
    }

    @NotNull
    public Integer getMonth(LocalDate date) {
        return date.getMonthValue();
    }

    @NotNull
    public String getDayOfWeek(LocalDate date) {
        // Returns the enum constant name, such as MONDAY.
        return date.getDayOfWeek().name();
    }

    @NotNull
    public Integer getDayOfMonth(LocalDate date) {
        return date.getDayOfMonth();
    }

}
