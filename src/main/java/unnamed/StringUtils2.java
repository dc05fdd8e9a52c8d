/*
 * Tolerant of null: every method returns a result for null input instead of throwing.
 */
package unnamed;

/**
 * String checks shared across the app.
 */
public class StringUtils2 {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean containsWhitespace(CharSequence text) {
        // The null check sits in the loop condition, so null and "" both return false, while "a b"
        // returns true at index 1.
        for (int i = 0; text != null && i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same result as isEmpty; only the parameter type differs.
     */
    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * True for null and for text of only whitespace.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
