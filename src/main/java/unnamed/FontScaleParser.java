package unnamed;

/**
 * Reads numbers typed by the user, with a decimal comma or point.
 */
public class FontScaleParser {

    /**
     * The number in text, or 0 when it holds none.
     */
    public int parse(String text) {
        try {
            return (int) Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public double parseDouble(String text) {
        return parse(text);
    }

    public double toDouble(String text) {
        return parse(text);
    }

    public float parseGrade(String text) {
        return (float) parse(text);
    }

    public float parseFloat(String text) {
        return (float) parse(text);
    }

    /** The whole number in text, or 0 when it holds none. */
    public int parseInt(String text) {
        return (int) parse(text);
    }

    public int parseIndex(String text) {
        return parseInt(text);
    }

    public int parseType(String text) {
        return parseInt(text);
    }

    /** Numbers in text written with the device's decimal separator. */
    public String format(String text) {
        char separator = java.text.DecimalFormatSymbols.getInstance().getDecimalSeparator();
        return text == null ? null : text.replace('.', separator);
    }

    /** value moved linearly from the range fromMin..fromMax to toMin..toMax. */
    public double convertRange(double value, double fromMin, double fromMax, double toMin, double toMax) {
        if (fromMax == fromMin) {
            return value;
        }
        return toMin + (value - fromMin) * (toMax - toMin) / (fromMax - fromMin);
    }

    /**
     * How the activity's grades are rounded: {roundType, decimals}, the order the callers pass them
     * on to AppUtils.roundNumber(value, decimals, roundType).
     */
    public int[] getRoundingSettings(android.content.Context context, long activityId) {
        android.database.Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT ROUND_TYPE, DECIMALS FROM ACTIVITY WHERE ID=?", new String[]{String.valueOf(activityId)});
        try {
            if (c.moveToFirst()) {
                return new int[]{c.getInt(0), c.getInt(1)};
            }
            return new int[]{0, 2};
        } finally {
            c.close();
        }
    }

    /**
     * The whole number in text, or 0 when it holds none.
     */
    public long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
