/*
 * Carries no behaviour. Its fields are public, can be changed after construction and are not
 * checked for null.
 */
package unnamed;

/**
 * An activity offered by ActivityPicker: its id, title and subtitle and the name of its term.
 */
public class Item {
    public long activityId;
    public String title;
    public String subtitle;
    public String termName;

    public Item(long activityId, String title, String subtitle, String termName) {
        this.activityId = activityId;
        this.title = title;
        this.subtitle = subtitle;
        this.termName = termName;
    }
}
