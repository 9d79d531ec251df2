/*
 * Static date helpers. convertFormat reformats a date string by parsing it with one pattern and
 * formatting the result with another through a throwaway InstantUtil. parseDateStrictly parses
 * with no leniency and turns the result into a LocalDate in the JVM's default zone.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class GeneralDateUtil {

    public static @NotNull String convertFormat(String dateStr, String fromFormat, String toFormat)
            throws ParseException {

        InstantUtil instantUtil = new InstantUtil("", "");
        Instant instant = instantUtil.parse(dateStr, fromFormat, null);

        return instantUtil.format(instant, toFormat);
    }

    public static LocalDate parseDateStrictly (String dateStr, String pattern) throws ParseException {
        Date date = DateUtils.parseDateStrictly(dateStr, pattern);
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

}
