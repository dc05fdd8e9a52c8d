package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the database stores them: yyyy-MM-dd, with HH:mm:ss after a space when the time is kept.
 */
public class DateUtils {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String getCurrentDate() {
        return formatDateOptionalTime(new Date(), false);
    }

    public String formatDateOptionalTime(Date date, boolean withTime) {
        return new SimpleDateFormat(withTime ? DATE_TIME_FORMAT : DATE_FORMAT, Locale.US).format(date);
    }

    public String formatShortDate(Date date) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
    }

    public String formatLongDate(Date date) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(date);
    }

    public String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public String getCurrentTime() {
        return formatTime(new Date());
    }

    /**
     * A date as the database stores it (with its time when withTime); null when it can't be read.
     */
    public Date parseDateInternal(String text, boolean withTime) {
        try {
            return new SimpleDateFormat(withTime && text.length() > 10 ? DATE_TIME_FORMAT : DATE_FORMAT, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public Date parseDateTime(String text) {
        return parseDateInternal(text, true);
    }

    public java.util.Calendar parseCalendar(String text) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        Date date = parseDateInternal(text, true);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public String formatDate(Date date, boolean withTime) {
        return formatDateOptionalTime(date, withTime);
    }

    public String formatDate(Date date) {
        return formatDateOptionalTime(date, false);
    }

    /** monthOfYear counts from 0, as Calendar does. */
    public String formatDateFromParts(int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        return formatShortDate(calendar.getTime());
    }

    public String formatCalendarDate(java.util.Calendar calendar) {
        return formatShortDate(calendar.getTime());
    }

    /** monthOfYear counts from 0, as Calendar does; the time is the start of the day. */
    public Date createDate(int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime();
    }

    /** A date as the database stores it, with its time when withTime. */
    public String getDateTimeDB(Date date, boolean withTime) {
        return formatDateOptionalTime(date, withTime);
    }
}
