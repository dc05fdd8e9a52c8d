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
