package unnamed;

/**
 * The door or teacher's desk of a seat template (a PLANO_TEMPLATE_OBJETOS row); the same thing
 * as a PlanoObject, read by the template screen as x and y.
 */
public class TemplateObject extends PlanoObject {

    public TemplateObject(long id, int type, float x, float y, float rotation) {
        super(id, type, x, y, rotation);
    }

    public float getX() {
        return getPosX();
    }

    public float getY() {
        return getPosY();
    }
}
