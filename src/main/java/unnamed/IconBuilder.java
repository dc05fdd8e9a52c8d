/*
 * Each override calls the library setter and returns this same object, so the drawable being
 * configured is the one that comes back. Several alias names lead to the same five overrides.
 */
package unnamed;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * A font-icon drawable (iconics' IconicsDrawable) with the builder names the app uses: icon, colour
 * and size set in a chain, each returning this builder.
 */
public class IconBuilder extends IconicsDrawable {

    public IconBuilder(Context context) {
        super(context);
    }

    public IconBuilder(Context context, IIcon icon) {
        super(context, icon);
    }

    /**
     * The overrides narrow the return type to IconBuilder. Without them a chain would fall back to
     * IconicsDrawable after the first call and lose the alias methods.
     */
    @Override
    public IconBuilder icon(String icon) {
        super.icon(icon);
        return this;
    }

    @Override
    public IconBuilder icon(IIcon icon) {
        super.icon(icon);
        return this;
    }

    @Override
    public IconBuilder color(int color) {
        super.color(color);
        return this;
    }

    @Override
    public IconBuilder sizePx(int size) {
        super.sizePx(size);
        return this;
    }

    @Override
    public IconBuilder sizeDp(int sizeDp) {
        super.sizeDp(sizeDp);
        return this;
    }

    /** Size in dp. */
    public IconBuilder size(int sizeDp) {
        return sizeDp(sizeDp);
    }

    /**
     * withIcon, withColor, setIcon, setColor and iconName are other names for icon and color.
     * withSize takes pixels while size and setSize take dp, so passing 24 to withSize and to
     * setSize gives different sizes.
     */
    public IconBuilder withIcon(IIcon icon) {
        return icon(icon);
    }

    public IconBuilder withColor(int color) {
        return color(color);
    }

    /** Size in pixels. */
    public IconBuilder withSize(int sizePx) {
        return sizePx(sizePx);
    }

    public IconBuilder setIcon(String icon) {
        return icon(icon);
    }

    public IconBuilder setColor(int color) {
        return color(color);
    }

    /** Size in dp. */
    public IconBuilder setSize(int sizeDp) {
        return size(sizeDp);
    }

    public IconBuilder iconName(String icon) {
        return icon(icon);
    }

    public IconBuilder(Context context, String icon) {
        super(context, icon);
    }
}
