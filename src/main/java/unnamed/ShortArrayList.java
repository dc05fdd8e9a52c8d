/*
 * A growable buffer of shorts for ArrayBuilder. add writes at position and grows the storage when
 * needed, and build boxes a trimmed copy through UnsignedShortArray.
 */
package unnamed;

import java.util.Arrays;

public final class ShortArrayList extends ArrayBuilder {
    public short[] buffer;
    public int position;

    public ShortArrayList(short[] buffer, ConstructorMarker marker) {
        this(buffer);
    }

    @Override
    public Object build() {
        return UnsignedShortArray.box(toArray());
    }

    @Override
    public void ensureCapacity(int requiredCapacity) {
        if (UnsignedShortArray.getSize(this.buffer) < requiredCapacity) {
            short[] buffer = this.buffer;
            // Grows to the larger of the request and double the current size; for example, size 10
            // needing 11 becomes 20.
            short[] copy = Arrays.copyOf(buffer, RangeUtils.coerceAtLeast(requiredCapacity, UnsignedShortArray.getSize(buffer) * 2));
            this.buffer = UnsignedShortArray.fromStorage(copy);
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    /** Adds the specified element to the end of this list. */
    public final void add(short element) {
        ArrayBuilder.ensureCapacityDefault(this, 0, 1, null);
        short[] buffer = this.buffer;
        int index = getPosition();
        position = index + 1;
        UnsignedShortArray.set(buffer, index, element);
    }

    /** Returns an array of all the elements of this list. */
    public short[] toArray() {
        // Only the first position slots are copied, so spare capacity never appears in the result.
        short[] copy = Arrays.copyOf(buffer, getPosition());
        return UnsignedShortArray.fromStorage(copy);
    }

    public ShortArrayList(short[] buffer) {
        this.buffer = buffer;
        // Elements already in the passed array count as content, and at least 10 slots are then
        // reserved.
        position = UnsignedShortArray.getSize(buffer);
        ensureCapacity(10);
    }
}
