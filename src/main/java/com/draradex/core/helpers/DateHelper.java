package com.draradex.core.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;

public final class DateHelper {

    /** Format of the dates held in system properties. */
    private static final String PROPERTY_DATE_FORMAT = "yyyy-MM-dd";

    private DateHelper() {
    }

    /**
     * Reads a date out of a system property.
     *
     * @param sysPropName name of the system property, its value in the form yyyy-MM-dd
     * @return the date, or null when the property is not set
     * @throws ParseException when the value is not a date of that form
     */
    public static LocalDate parsePropertyExpireDate(String sysPropName) throws ParseException {
        String value = System.getProperty(sysPropName);
        if (value == null || value.isBlank()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(PROPERTY_DATE_FORMAT);
        // Strict parsing: a thirteenth month or February 30 throws instead of rolling over.
        format.setLenient(false);
        // Parsed as midnight in the default zone and read back in that zone, so the day stays the
        // same.
        return format.parse(value.trim()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
