/*
 * Mutable width and height pair that defaults to 1 by 1.
 */
package unnamed;

public class Size2D {
    public float width;
    public float height;

    public Size2D(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size2D() {
        this(1.0f, 1.0f);
    }

    /**
     * Exact float comparison with no tolerance.
     */
    public boolean equalsSize(float width, float height) {
        return this.width == width && this.height == height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // Prints as width x height, e.g. 2.0x3.5.
        return getWidth() + "x" + getHeight();
    }
}
