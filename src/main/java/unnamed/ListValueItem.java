/*
 * id is the table row's key, used as the adapter's row id and to match the row on delete; value is
 * the number shown.
 */
package unnamed;

/**
 * One LIST_VALUES row of a grade type: a value the teacher can pick.
 */
public class ListValueItem {
    public long id;
    public float value;

    public ListValueItem(long id, float value) {
        this.id = id;
        this.value = value;
    }
}
