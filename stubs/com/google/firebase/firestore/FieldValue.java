// Stand-in for firebase-firestore (not served by Maven): arrayUnion / arrayRemove markers that
// the in-memory store applies to a field's current value when it writes the field.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only the two array markers exist; the library's delete, serverTimestamp and increment markers
 * are absent.
 */
public final class FieldValue {
    private final boolean union;
    private final List<Object> elements;

    private FieldValue(boolean union, Object[] elements) {
        this.union = union;
        this.elements = Arrays.asList(elements);
    }

    /** Adds each element the list does not hold yet; a field that is not a list becomes one. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(true, elements);
    }

    /** Removes every copy of each element; a field that is not a list becomes an empty list. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(false, elements);
    }

    Object applyTo(Object oldValue) {
        List<Object> list = new ArrayList<>();
        if (oldValue instanceof List) {
            list.addAll((List<?>) FirebaseFirestore.copyValue(oldValue));
        }
        for (Object element : elements) {
            Object value = FirebaseFirestore.copyValue(element);
            if (union) {
                if (!list.contains(value)) {
                    list.add(value);
                }
            } else {
                while (list.remove(value)) {
                    // keep removing until no copy is left
                }
            }
        }
        return list;
    }
}
