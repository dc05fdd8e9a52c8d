/*
 * Parses stored text as an int and never throws, so a real 0 looks the same as bad text.
 */
package unnamed;

/**
 * Reads whole numbers stored as text (months, attendance types, ...).
 */
public class NumberParser {

    /** The number in text, trimmed; 0 when text is empty or not a whole number. */
    public int parse(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Text outside int range also throws NumberFormatException. So " 12 " gives 12, but
            // "3000000000" gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
