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

    public String formatDate(Date date) {
        return formatDateOptionalTime(date, false);
    }

    /** The date year-month-day (month counted from 0, as Calendar does). */
    public String formatDateFromParts(int year, int month, int day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return formatDate(calendar.getTime());
    }

    /** A date written as formatDate writes it; null when text is not one. */
    public Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Whole years from one date to a later one (an age). */
    public int yearsBetween(Date from, Date to) {
        java.util.Calendar a = java.util.Calendar.getInstance();
        a.setTime(from);
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.setTime(to);
        int years = b.get(java.util.Calendar.YEAR) - a.get(java.util.Calendar.YEAR);
        if (b.get(java.util.Calendar.DAY_OF_YEAR) < a.get(java.util.Calendar.DAY_OF_YEAR)) {
            years--;
        }
        return years;
    }
}
