/*
 * A plain holder. SelectableListAdapter's check box listener writes the public selected flag
 * directly, and getSelectedItems reads it.
 */
package unnamed;

/**
 * A row of a list the user can tick: its text and the record it stands for.
 */
public class SelectableItem {
    private String name;
    private long recordId;
    public boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
}
