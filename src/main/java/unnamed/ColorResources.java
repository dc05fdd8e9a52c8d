/*
 * Static helpers that load a color state list through ContextCompat and a drawable through
 * AppCompat's resource manager, from a context and a resource id.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public abstract class ColorResources {

    public static ColorStateList getColorStateList(Context context, int i) {
        return androidx.core.content.ContextCompat.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return androidx.appcompat.widget.ResourceManagerInternal.get().getDrawable(context, i);
    }
}
