/*
 * Formats and parses Instants through SimpleDateFormat and reads single fields from them. Each
 * call builds a fresh formatter, either from the given pattern or as a clone of the default one,
 * with either the given zone or the default zone, so per-call settings never change the shared
 * default. The field getters take no zone argument and always read the instant in the default
 * zone.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/*
 * User functions for Instant Object
 */
public class InstantUtil {

    private final TimeZone defaultTimeZone;
    private final SimpleDateFormat defaultFormatter;

    public InstantUtil(String timeZone, String defaultFormat) {
        // Assigned first because createFormatter reads defaultTimeZone when it builds the default
        // formatter on the next line.
        this.defaultTimeZone = TimeZone.getTimeZone(timeZone);
        this.defaultFormatter = createFormatter(defaultFormat, null);
    }

    private @NotNull SimpleDateFormat createFormatter(String format, String timeZone) {

        SimpleDateFormat formatter;
        // Copy the default formatter so per-call settings don't leak into it
        formatter = format != null ? new SimpleDateFormat(format)
                : (SimpleDateFormat) defaultFormatter.clone();

        // A per-call zone string overrides the default only for this formatter instance.
        formatter.setTimeZone(timeZone != null ? TimeZone.getTimeZone(timeZone) : defaultTimeZone);
        // Set Default 2 Digit Date Range
        final Calendar cal = Calendar.getInstance(Locale.US);
        // Month 0 is January; with this start, two-digit years fall in 2000 to 2099, so a
        // two-digit "07" parses as year 2007.
        cal.set(2000, 0, 1);
        formatter.set2DigitYearStart(cal.getTime());

        return formatter;
    }

    public String formatted(Instant date) {
        return format(date, null, null);
    }

    public @NotNull String format(Instant date, String format) {
        return format(date, format, null);
    }

    public @NotNull String format(Instant date, String format, String timeZone) {
        Date myDate = Date.from(date);

        SimpleDateFormat formatter = createFormatter(format, timeZone);
        return formatter.format(myDate);
    }

    public @NotNull Instant parse(String dateStr, String format) throws ParseException {
        return parse(dateStr, format, null);
    }

    public @NotNull Instant parse(String dateStr, String format, String timeZone)
            throws ParseException {
        SimpleDateFormat formatter = createFormatter(format, timeZone);
        // The returned Date is ignored; the formatter's calendar, which the parse leaves set to
        // the parsed time, supplies the Instant, and unparseable text throws ParseException.
        formatter.parse(dateStr);
        return formatter.getCalendar().toInstant();
    }

    ZonedDateTime getZoneId(Instant date) {
        // Returns a ZonedDateTime in the default zone; for example, an instant at 23:30 UTC with
        // Asia/Tokyo as the default zone gives getHour 8.
        return ZonedDateTime.ofInstant(date, defaultTimeZone.toZoneId());
    }

    public @NotNull Integer getYear(Instant date) {
        return getZoneId(date).getYear();
    }

    public @NotNull Integer getDayOfYear(Instant date) {
        return getZoneId(date).getDayOfYear();
    }

    public @NotNull String getMonthName(Instant date) {
        // Upper-case Month enum name, for example MARCH.
        return getZoneId(date).getMonth().toString();
    }

    public @NotNull Integer getMonth(Instant date) {
        return getZoneId(date).getMonthValue();
    }

    public @NotNull String getDayOfWeek(Instant date) {
        return getZoneId(date).getDayOfWeek().name();
    }

    public @NotNull Integer getDayOfMonth(Instant date) {
        return getZoneId(date).getDayOfMonth();
    }

    public @NotNull Integer getHour(Instant date) {
        return getZoneId(date).getHour();
    }

    public @NotNull Integer getMinute(Instant date) {
        return getZoneId(date).getMinute();
    }

    public @NotNull Integer getSecond(Instant date) {
        return getZoneId(date).getSecond();
    }

    public @NotNull Integer getNano(Instant date) {
        return getZoneId(date).getNano();
    }

}
