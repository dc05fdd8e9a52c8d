/*
 * Static argument and state checks that throw standard exceptions with messages naming the bad
 * input.
 */
package unnamed;

import com.google.common.base.Preconditions;

abstract public class EntryChecks {
    public static void checkKeyValue(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        } else if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /**
     * Returns the value unchanged so it can be used inline: 0 passes, and -1 throws with the given
     * name in the message.
     */
    public static int checkNonNegative(int value, String name) {
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
    }

    public static void checkCanRemove(boolean canRemove) {
        Preconditions.checkState(canRemove, "no calls to next() since the last call to remove()");
    }
}
