/*
 * A plain holder that IconAdapter fills from ICON_GRADE; id is the row key, which the adapter uses
 * as the item id and to match the row when it deletes.
 */
package unnamed;

/**
 * One ICON_GRADE row of a grade type: the icon, its colour and the grade it stands for.
 */
public class IconItem {
    public long id;
    public String icon;
    public int color;
    public float value;

    public IconItem(long id, String icon, int color, float value) {
        this.id = id;
        this.icon = icon;
        this.color = color;
        this.value = value;
    }
}
