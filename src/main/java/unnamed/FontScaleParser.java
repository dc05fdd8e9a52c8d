package unnamed;

/**
 * Reads numbers typed by the user, with a decimal comma or point.
 */
public class FontScaleParser {

    /**
     * The number in text, or 0 when it holds none.
     */
    public int parse(String text) {
        return (int) parseDouble(text);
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

    public double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The colour stored in text (a number or #RRGGBB), or 0 for none.
     */
    public int parseColor(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            try {
                return android.graphics.Color.parseColor(text.trim());
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    public float parseFloat(String text) {
        return (float) parseDouble(text);
    }
}
