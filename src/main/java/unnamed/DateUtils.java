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

    public String getNowDateTimeString() {
        return formatDateOptionalTime(new Date(), true);
    }

    /**
     * date moved on by the period of subscription (a month, a quarter or a year); other
     * products have no period and keep date.
     */
    public Date addPeriod(Date date, String subscription) {
        if (date == null) {
            return null;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        if ("monthly_subscription".equals(subscription)) {
            calendar.add(java.util.Calendar.MONTH, 1);
        } else if ("quarter_subscription".equals(subscription)) {
            calendar.add(java.util.Calendar.MONTH, 3);
        } else if ("yearly_subscription".equals(subscription)) {
            calendar.add(java.util.Calendar.YEAR, 1);
        }
        return calendar.getTime();
    }

    /**
     * date in the device's short date format.
     */
    public String formatShortDate(Date date) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
    }

    /**
     * Whole days from start to end.
     */
    public long daysBetween(Date start, Date end) {
        return java.util.concurrent.TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
    }

    /**
     * Reads a date with its time (seconds optional) or a plain date; null when text is none of
     * these.
     */
    public Date parseDateTime(String text) {
        if (text == null) {
            return null;
        }
        for (String format : new String[]{DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", DATE_FORMAT}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (java.text.ParseException e) {
                // next format
            }
        }
        return null;
    }
}
