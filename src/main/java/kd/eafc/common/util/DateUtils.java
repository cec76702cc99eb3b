package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: formatting and parsing without checked exceptions, day arithmetic and day
 * differences. A null date gives null (or 0 for compare).
 */
public class DateUtils {

    /** Pattern of {@link #format(Date)} and {@link #parseDate(String)}'s date-only fallback. */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /** Pattern tried first by {@link #parseDate(String)}. */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats a date with the given pattern; null gives null.
     */
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Formats a date with the given pattern; null gives null.
     */
    public static String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    /**
     * Formats a date as yyyy-MM-dd; null gives null.
     */
    public static String format(Date date) {
        return formatDate(date, DATE_PATTERN);
    }

    /**
     * Returns the current date formatted with the given pattern.
     */
    public static String getDate(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /**
     * Returns a new date n calendar days after the given one (n may be 0 or negative).
     */
    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Same as {@link #addDays(Date, int)}.
     */
    public static Date addDay(Date date, int days) {
        return addDays(date, days);
    }

    /**
     * Whole calendar days from the second date to the first: positive when the first lies later,
     * 0 on the same day or when either date is null.
     */
    public static int compare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(date2.toInstant().atZone(zone).toLocalDate(),
                date1.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" when the text has no time; null on blank or
     * unparsable text.
     */
    public static Date parseDate(String text) {
        Date date = parseDateTime(text, DATE_TIME_PATTERN);
        return date != null ? date : parseDateTime(text, DATE_PATTERN);
    }

    /**
     * Parses the text with the given pattern; null on blank or unparsable text.
     */
    public static Date parseDateTime(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
