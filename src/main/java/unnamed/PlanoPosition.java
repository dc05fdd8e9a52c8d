package unnamed;

/**
 * A place on a seating plan, in the plan's own pixels.
 */
public class PlanoPosition {
    private final float x;
    private final float y;

    public PlanoPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
