/**
 * @title Format the current date
 * @tags date, format, InstantUtil
 * Writes now in a SimpleDateFormat pattern, in the workflow's time zone.
 */
InstantUtil.format(Instant.now(), "yyyy-MM-dd HH:mm")
