/*
 * Mutable holder for one free-text value, filled from the ID, NAME and VALUE columns by
 * FreeTextAdapter.
 */
package unnamed;

/**
 * One FREE_TEXT row of a grade type: a text the teacher can enter and the grade it counts as.
 */
public class FreeTextItem {
    public long id;
    public String nombre;
    public float value;

    public FreeTextItem(long id, String nombre, float value) {
        this.id = id;
        this.nombre = nombre;
        this.value = value;
    }
}
