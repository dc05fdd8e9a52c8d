package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public abstract class ColorResources {

    public static ColorStateList getColorStateList(Context context, int i) {
        return ContextColors.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return DrawableManager.getInstance().getDrawable(context, i);
    }
}
