/*
 * Holds the display settings of a drawer entry: its name, icons, typeface, nesting level,
 * selectable flag and several optional color holders. Fluent `with…` setters fill these fields and
 * return the item itself. The `resolve…` methods turn a holder into a concrete color by passing it
 * to `ColorResolver.resolve` with a theme attribute and a default color resource. The enabled
 * state picks the primary or hint pair. `getSelectedColorStateList` builds the highlight state
 * list from two resolved colors and keeps the last one in a one-entry cache.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Pair;

import com.mikepenz.materialdrawer.R;

/**
 * The base class for drawer items, holding their name, icons, colors and typeface.
 */
public abstract class BaseDrawerItem extends BaseItem {
    public ColorHolder iconColor;
    public ColorHolder hintIconColor;
    public ColorHolder selectedColor;
    public ColorHolder selectedTextColor;
    public ColorHolder disabledSelectedTextColor;

    public ColorHolder textColor;
    public ColorHolder hintTextColor;

    public IconHolder icon;
    public IconHolder selectedIcon;

    /**
     * Items are not selectable unless a subclass or caller sets this to true.
     */
    public boolean selectable = false;

    public TextHolder name;

    public Typeface typeface = null;
    /**
     * Nesting depth of the item, starting at 1 for a top-level entry.
     */
    public int level = 1;

    /**
     * One-entry cache for `getSelectedColorStateList`, keyed by the sum of the two colors it was
     * built from; null until the first call.
     */
    public Pair<Integer, ColorStateList> selectedColorStateCache;

    /**
     * Enabled items use the primary text attribute and color, disabled items the hint pair with
     * `hintTextColor`.
     */
    public int resolveTextColor(Context ctx) {
        if (isEnabled()) {
            return ColorResolver.resolve(getTextColor(), ctx, R.attr.material_drawer_primary_text, R.color.material_drawer_primary_text);
        } else {
            return ColorResolver.resolve(getHintTextColor(), ctx, R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
        }
    }

    public ColorHolder getHintIconColor() {
        return hintIconColor;
    }
    public ColorHolder getHintTextColor() {
        return hintTextColor;
    }

    /**
     * Same enabled/disabled split as `resolveTextColor`, using the icon holders and icon
     * resources.
     */
    public int resolveIconColor(Context ctx) {
        if (isEnabled()) {
            return ColorResolver.resolve(getIconColor(), ctx, R.attr.material_drawer_primary_icon, R.color.material_drawer_primary_icon);
        } else {
            return ColorResolver.resolve(getHintIconColor(), ctx, R.attr.material_drawer_hint_icon, R.color.material_drawer_hint_icon);
        }
    }

    public ColorHolder getIconColor() {
        return iconColor;
    }

    /**
     * The theme's `material_drawer_legacy_style` boolean (false if absent) chooses between the
     * legacy and the regular selected-color attribute and resource, always with `selectedColor`.
     */
    public int resolveSelectedColor(Context ctx) {
        if (ThemeUtils.getBoolean(ctx, R.styleable.MaterialDrawer_material_drawer_legacy_style, false)) {
            return ColorResolver.resolve(getSelectedColor(), ctx, R.attr.material_drawer_selected_legacy, R.color.material_drawer_selected_legacy);
        } else {
            return ColorResolver.resolve(getSelectedColor(), ctx, R.attr.material_drawer_selected, R.color.material_drawer_selected);
        }
    }

    public ColorHolder getSelectedColor() {
        return selectedColor;
    }

    public IconHolder getSelectedIcon() {
        return selectedIcon;
    }

    public int resolveSelectedTextColor(Context ctx) {
        return ColorResolver.resolve(getSelectedTextColor(), ctx, R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    }

    public ColorHolder getSelectedTextColor() {
        return selectedTextColor;
    }

    /**
     * Uses the same attribute and default resource as `resolveSelectedTextColor`; only the holder
     * differs.
     */
    public int resolveDisabledSelectedTextColor(Context ctx) {
        return ColorResolver.resolve(getDisabledSelectedTextColor(), ctx, R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    }

    public ColorHolder getDisabledSelectedTextColor() {
        return disabledSelectedTextColor;
    }

    public ColorHolder getTextColor() {
        return textColor;
    }

    /**
     * generates the ColorStateList used to highlight and selected item,
     * cached by the sum of both colors
     */
    public ColorStateList getSelectedColorStateList(int color, int selectedTextColor) {
        // A new list is built only when nothing is cached or the sum differs. For example, a call
        // with (10, 20) caches key 30, and a repeat call with (10, 20) returns the cached list.
        if (selectedColorStateCache == null || (color + selectedTextColor) != selectedColorStateCache.first) {
            selectedColorStateCache = new Pair<>(color + selectedTextColor, ThemeUtils.createSelectedColorStateList(color, selectedTextColor));
        }
        return selectedColorStateCache.second;
    }


    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * defines if this item is selectable
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Both the normal and the selected icon get their own holder built from the same source, so an
     * item shows the same icon when selected unless `selectedIcon` is replaced later.
     */
    public Object withIcon(IconSource icon) {
        this.icon = new IconHolder(icon);
        this.selectedIcon = new IconHolder(icon);
        return this;
    }

    /**
     * The int is wrapped through `ColorHolder.fromRes`. Like the other `with…` setters, this
     * returns the item itself so calls can be chained.
     */
    public Object withIconColor(int iconColor) {
        this.iconColor = ColorHolder.fromRes(iconColor);
        return this;
    }

    public Object withName(String name) {
        this.name = new TextHolder(name);
        return this;
    }

    public Object withName(int nameRes) {
        this.name = new TextHolder(nameRes);
        return this;
    }

    public Object withTextColor(int textColor) {
        this.textColor = ColorHolder.fromRes(textColor);
        return this;
    }

    public IconHolder getIcon() {
        return icon;
    }

    public TextHolder getName() {
        return name;
    }
}
