/*
 * Holds a seat template row's id, seat number and x, y position. Every field is set once in the
 * constructor and afterwards only read through the getters.
 */
package unnamed;

/**
 * A numbered seat of a seat template (a PLANO_TEMPLATE_ITEM row).
 */
public class TemplateItem {
    private final long id;
    private final int number;
    private final float x;
    private final float y;

    public TemplateItem(long id, int number, float x, float y) {
        this.id = id;
        this.number = number;
        this.x = x;
        this.y = y;
    }

    public long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
