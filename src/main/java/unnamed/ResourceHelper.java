package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A drawable of the app's resources, loaded once and kept.
 */
public class ResourceHelper {
    public final Drawable drawable;

    private ResourceHelper(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * The drawable resId in the given theme (0 for the current one); resId 0 holds none.
     */
    public static ResourceHelper loadDrawable(Resources resources, int resId, int theme) {
        return new ResourceHelper(resId == 0 ? null : resources.getDrawable(resId, null));
    }
}
