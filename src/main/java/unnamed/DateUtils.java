/*
 * Converts between Date, Calendar and the strings the app uses: fixed US-locale patterns for
 * values written to and read from the database, and locale- or setting-dependent patterns for text
 * shown to the user. Every call builds a fresh SimpleDateFormat, so calls share no formatter
 * state. The helpers that take year, month and day use 0-based months, as Calendar does.
 */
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
        // Locale.US keeps the digits and pattern the same on every device, so stored strings parse
        // the same way everywhere and sort in date order.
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
            // Calendar.add clamps to the month's last day, so the 31st plus one month in a 30-day
            // month lands on the 30th.
            calendar.add(java.util.Calendar.MONTH, 1);
        } else if ("quarter_subscription".equals(subscription)) {
            calendar.add(java.util.Calendar.MONTH, 3);
        } else if ("yearly_subscription".equals(subscription)) {
            calendar.add(java.util.Calendar.YEAR, 1);
        }
        return calendar.getTime();
    }

    /**
     * date in the short date format chosen in the settings.
     */
    public String formatShortDate(Date date) {
        android.content.Context context = com.tordador.cuadernoprofesor.Application.getInstance();
        // The stored setting, default "0", is parsed to an index into the dateformat array, so "0"
        // selects its first pattern.
        int format = new FontScaleParser().parse(PreferencesStore.getInstance(context).getString(context.getString(com.tordador.cuadernoprofesor.R.string.key_preferences_date_format), "0"));
        return new SimpleDateFormat(context.getResources().getStringArray(com.tordador.cuadernoprofesor.R.array.dateformat)[format], Locale.getDefault()).format(date);
    }

    /**
     * Whole days from start to end.
     */
    public long daysBetween(Date start, Date end) {
        // The millisecond difference is truncated, so 36 hours gives 1 and an end before start
        // gives a negative count.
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
        // Order matters: parse reads from the start of the text and ignores what follows, so
        // trying the date-only pattern first would drop the time. A text with minutes but no
        // seconds fails the first pattern and matches the second.
        for (String format : new String[]{DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", DATE_FORMAT}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (java.text.ParseException e) {
                // next format
            }
        }
        return null;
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
            // A plain date is exactly 10 characters, so only a longer text gets the date-time
            // pattern; a null text throws inside the try and yields null like any other failure.
            return new SimpleDateFormat(withTime && text.length() > 10 ? DATE_TIME_FORMAT : DATE_FORMAT, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public java.util.Calendar parseCalendar(String text) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        Date date = parseDateInternal(text, true);
        // When the text can't be read the calendar keeps the current moment, so callers never get
        // null.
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

    /** Whole years between two dates, in either order (an age). */
    public int yearsBetween(Date from, Date to) {
        java.util.Calendar a = java.util.Calendar.getInstance();
        // The earlier date goes in a and the later in b, so swapping the arguments doesn't change
        // the result.
        a.setTime(from.before(to) ? from : to);
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.setTime(from.before(to) ? to : from);
        int years = b.get(java.util.Calendar.YEAR) - a.get(java.util.Calendar.YEAR);
        // One is taken off when b hasn't yet reached a's day of the year, e.g. a on day 100 of its
        // year and b on day 99 ten years later gives 10 - 1 = 9.
        if (b.get(java.util.Calendar.DAY_OF_YEAR) < a.get(java.util.Calendar.DAY_OF_YEAR)) {
            years--;
        }
        return years;
    }

    /** monthOfYear counts from 0, as Calendar does. */
    public String formatDateFromParts(int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Only year, month and day are set, so the calendar keeps the current time of day.
        calendar.set(year, monthOfYear, dayOfMonth);
        return formatShortDate(calendar.getTime());
    }

    public String formatCalendarDate(java.util.Calendar calendar) {
        return formatShortDate(calendar.getTime());
    }

    /** monthOfYear counts from 0, as Calendar does; the time is the start of the day. */
    public Date createDate(int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear zeroes the time fields before the date is set, giving midnight local time instead
        // of the current hour.
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime();
    }

    /** A date as the database stores it, with its time when withTime. */
    public String getDateTimeDB(Date date, boolean withTime) {
        return formatDateOptionalTime(date, withTime);
    }

    /**
     * The time of day as the grid shows it, e.g. "09:05".
     */
    public String formatTimeOfDay(int hourOfDay, int minute) {
        return String.format(java.util.Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    /**
     * The date of year, month (0-based) and day as the app writes dates.
     */
    public String formatDate(int year, int monthOfYear, int dayOfMonth) {
        // Goes through createDate, so the result is the date-only database form.
        return formatDate(createDate(year, monthOfYear, dayOfMonth));
    }

}
