package unnamed;

/**
 * Reads a percentage typed by the user, with a decimal comma or point.
 */
public class TextComparator {

    /** The number in text; text that holds none throws NumberFormatException. */
    public double parse(String text) {
        return Double.parseDouble(text.trim().replace(',', '.'));
    }
}
