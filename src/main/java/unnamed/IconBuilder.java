package unnamed;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;

/**
 * An icon of the app's icon fonts drawn as a drawable, named as "prefix_name" (e.g. "faw_star").
 */
public class IconBuilder extends IconicsDrawable {

    public IconBuilder(Context context) {
        super(context);
    }

    @Override
    public IconBuilder icon(String icon) {
        super.icon(icon);
        return this;
    }

    public IconBuilder iconName(String icon) {
        return icon(icon);
    }

    @Override
    public IconBuilder color(int color) {
        super.color(color);
        return this;
    }

    /** Width and height in pixels. */
    public IconBuilder size(int px) {
        sizePx(px);
        return this;
    }
}
