package unnamed;

/**
 * A fixed thing on a group's seating plan (a PLANO_ESTUDIANTE_OBJETOS row): type 0 is the door,
 * type 1 the teacher's desk.
 */
public class PlanoObject {
    private final long id;
    private final int type;
    private final float x;
    private final float y;
    private final float rotation;

    public PlanoObject(long id, int type, float x, float y, float rotation) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public float getPosX() {
        return x;
    }

    public float getPosY() {
        return y;
    }
}
