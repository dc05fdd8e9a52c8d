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

    public String getNowDateTimeString() {
        return formatDateOptionalTime(new Date(), true);
    }
}
