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
}
