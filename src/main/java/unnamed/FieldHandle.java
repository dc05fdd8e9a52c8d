/*
 * Wraps a reflective Field that cannot be null; toString shows the field's own description.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Objects;

public final class FieldHandle {
    public final Field field;

    public FieldHandle(Field field) {
        Objects.requireNonNull(field);
        this.field = field;
    }

    @Override
    public String toString() {
        return this.field.toString();
    }
}
