/*
 * Immutable result; check success before using id or name, since a cancel carries id 0 and a null
 * name.
 */
package unnamed;

/**
 * The rubric folder a RubricaPicker returns: its RUBRICA_TREEVIEW id and name, and whether one
 * was picked.
 */
public class RubricaSelection {
    public final int id;
    public final String name;
    public final boolean success;

    public RubricaSelection(int id, String name, boolean success) {
        this.id = id;
        this.name = name;
        this.success = success;
    }
}
