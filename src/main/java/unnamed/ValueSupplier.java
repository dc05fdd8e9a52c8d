/*
 * Declares a single argument-free method that returns an untyped value.
 */
package unnamed;

public interface ValueSupplier {
    Object getValue();
}
