package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

import java.util.Calendar;

/**
 * One child of a seating plan: a student, a template seat or an object (door or teacher's desk),
 * drawn as an image over its label at the stored position. Its tag is its id, which a drag carries.
 */
public class PlanoItemView extends LinearLayout {
    private final long id;
    private final float posX;
    private final float posY;
    private final boolean isObject;
    private final ImageView image;

    /**
     * size is the plan's child size or type (-1 for objects); type is the object's type (-1 for
     * students and seats). An object with no label is labelled with what it is.
     */
    public PlanoItemView(Context context, long id, String label, float x, float y, int size, boolean isObject, int type) {
        super(context);
        this.id = id;
        this.posX = x;
        this.posY = y;
        this.isObject = isObject;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTag(id);

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));

        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 9);
        if (isObject && label.isEmpty()) {
            label = context.getString(type == 1 ? R.string.plano_teacher_desk : R.string.plano_door);
        }
        text.setText(label);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ImageView getImage() {
        return image;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public long getStudentId() {
        return id;
    }

    public boolean getIsObject() {
        return isObject;
    }

    /**
     * The plan shows no date-dependent marks on its children, so a date changes nothing here.
     */
    public void applyCalendar(Calendar calendar, long filterDateMillis, long nowMillis, int mode) {
    }
}
