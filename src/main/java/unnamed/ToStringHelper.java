/*
 * Collects values as strings and prints them as a list. For example, addNamedValue("a", 1)
 * followed by addValue(null) prints [a=1, null].
 */
package unnamed;

import java.util.ArrayList;

public final class ToStringHelper {
    public final ArrayList values = new ArrayList<>();

    public ToStringHelper addValue(final Object value) {
        values.add(String.valueOf(value));
        return this;
    }

    public ToStringHelper addNamedValue(final String name, final Object value) {
        values.add(name + "=" + value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
