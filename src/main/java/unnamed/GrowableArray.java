package unnamed;

import kotlin.ranges.RangesKt;

import java.util.concurrent.atomic.AtomicReferenceArray;

/** A storage that can only grow in size. */
public final class GrowableArray {

    private volatile AtomicReferenceArray<Object> array;

    public GrowableArray(int initialCapacity) {
        array = new AtomicReferenceArray<>(initialCapacity);
    }

    public final int size() {
        return array.length();
    }

    /** Returns the element at the specified index or {@code null} if one hasn't been set. */
    public final Object get(int index) {
        AtomicReferenceArray<Object> currentArray = array;
        return index < currentArray.length() ? currentArray.get(index) : null;
    }

    /** Sets the value at the specified index, growing the buffer if unable to do so directly. */
    public final void set(int index, Object t) {
        AtomicReferenceArray<Object> currentArray = array;
        int len = currentArray.length();
        if (index < len) {
            currentArray.set(index, t);
        } else {
            AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<>(RangesKt.coerceAtLeast(index + 1, len * 2));
            for (int i = 0; i < len; i++) {
                newArray.set(i, currentArray.get(i));
            }
            newArray.set(index, t);
            array = newArray;
        }
    }
}
