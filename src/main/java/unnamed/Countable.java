/*
 * Contract for anything that reports an element count through size().
 */
package unnamed;

public interface Countable {
    int size();
}
