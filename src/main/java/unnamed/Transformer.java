/*
 * A single-method contract that maps any object to another object, untyped.
 */
package unnamed;

public interface Transformer {
    public Object transform(Object o);
}
