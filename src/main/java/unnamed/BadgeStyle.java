package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.mikepenz.materialdrawer.R;

/**
 * Styling for the {@link BadgeStyle}: Background, Text-Size and Text-Color.
 *
 */

public class BadgeStyle {

    /**
     * the background resource of the {@link BadgeStyle}
     */
    public int backgroundResId;
    /**
     * When set, this drawable is used in place of the one built from backgroundResId.
     */
    public Drawable background;
    /**
     * the textAppearance for the {@link BadgeStyle}
     */
    public TextAppearanceStyle textAppearance;
    /**
     * textStyle the text style of the {@link BadgeStyle}
     */
    public TextAppearanceStyle textStyle;
    /**
     * the textAppearance for the {@link BadgeStyle}
     */
    public TextAppearanceStyle fallbackTextAppearance;
    /**
     * the text color of the {@link BadgeStyle}
     */
    public ColorStateList textColor;
    /**
     * the text size for the {@link BadgeStyle}
     */
    public DimensionValue textSize;

    /**
     * Default sizes: 2 vertical, 3 horizontal and a minimum width of 20, turned into pixels in
     * applyWithColor.
     */
    public DimensionValue paddingVertical = DimensionValue.of(2);
    public DimensionValue paddingHorizontal = DimensionValue.of(3);
    public DimensionValue minWidth = DimensionValue.of(20);

    public TextAppearanceStyle getTextAppearance() {
        return textAppearance;
    }

    public TextAppearanceStyle getFallbackTextAppearance() {
        return fallbackTextAppearance;
    }

    public DimensionValue getTextSize() {
        return textSize;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public BadgeStyle() {
        this.backgroundResId = R.drawable.material_drawer_badge;
    }

    /**
     * sets the style and the colors for this {@link BadgeStyle}
     *
     * @param view the view for which the style should be set
     */
    public void apply(TextView view) {
        applyWithColor(view, null);
    }

    /**
     * sets the background, text color, paddings and minimum width; the given color is used
     * when neither a text style nor a text color is set
     */
    public void applyWithColor(TextView view, ColorStateList fallbackTextColor) {
        Context ctx = view.getContext();
        if (background == null) {
            KeyRouter.setBackground(view, new BadgeBackgroundFactory(this).create(ctx));
        } else {
            KeyRouter.setBackground(view, background);
        }

        // A text style takes priority over textColor, and textColor takes priority over
        // fallbackTextColor; with neither set, the view keeps its current color.
        if (textStyle != null) {
            TextStyleHelper.apply(textStyle, view, null);
        } else {
            if (textColor != null) {
                view.setTextColor(textColor);
            } else if (fallbackTextColor != null) {
                view.setTextColor(fallbackTextColor);
            }
        }

        // The same padding is used on the left and right, and on the top and bottom.
        int paddingHor = paddingHorizontal.toPixels(ctx);
        int paddingVer = paddingVertical.toPixels(ctx);
        view.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
        view.setMinWidth(minWidth.toPixels(ctx));
    }

    /**
     * sets the TextAppearance
     *
     * @param textAppearance
     * @return this
     */
    public BadgeStyle setTextAppearance(int textAppearance) {
        this.textAppearance = TextAppearanceStyle.of(textAppearance);
        return this;
    }

    /**
     * can be used to set the text size for the {@link BadgeStyle}
     *
     * @param dimension
     * @return this
     */
    public BadgeStyle setTextSize(int dimension) {
        this.textSize = DimensionValue.of(dimension);
        return this;
    }

    /**
     * can be used to set the text style for the {@link BadgeStyle}
     *
     * @param textStyle
     * @return this
     */
    public BadgeStyle setTextStyle(int textStyle) {
        this.textStyle = TextAppearanceStyle.of(textStyle);
        return this;
    }

}
