/*
 * Each constructor chains to the shorter one and adds one field, so an item built with fewer
 * arguments has info null and color 0. toString returns label, so adapters that show items through
 * toString display that text.
 */
package unnamed;

/**
 * A row of a spinner: the record id and the text shown; groups also carry their classroom and
 * colour.
 */
public class SpinnerItem {
    public int id;
    public String label;
    public String info;
    public int color;

    public SpinnerItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public SpinnerItem(int id, String label, String info) {
        this(id, label);
        this.info = info;
    }

    public SpinnerItem(int id, String label, String info, int color) {
        this(id, label, info);
        this.color = color;
    }

    @Override
    public String toString() {
        return label;
    }
}
