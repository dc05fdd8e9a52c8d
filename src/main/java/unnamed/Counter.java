/*
 * Counts increment calls in a public int that starts at zero.
 */
package unnamed;

public class Counter {
    public int count = 0;
    public int getCount() {
        return count;
    }
    public void increment() {
        count++;
    }
}
