/*
 * Holds one shared zero-length Item array for callers needing an empty one.
 */
package unnamed;

public abstract class EmptyArrays {
    public static final Item[] EMPTY_ITEMS = new Item[0];
}
