/*
 * Mutable row model filled through setters; toString returns the name, which is what the list rows
 * display, and is null until setName is called.
 */
package unnamed;

/**
 * A row of the diary's list of groups or students: its id, its name and how many diary entries it
 * has.
 */
public class GroupItem {
    private long id;
    private String name;
    private int entryCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    @Override
    public String toString() {
        return name;
    }
}
