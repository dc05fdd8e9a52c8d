/*
 * Keeps every empty answer of IconFontProviderA and changes only the prefix and the font name, so
 * the two register as distinct fonts.
 */
package unnamed;

/**
 * The second icon font that the app registers without its glyph set (see IconFontProviderA).
 */
public class IconFontProviderB extends IconFontProviderA {

    @Override
    public String getMappingPrefix() {
        return "ifb";
    }

    @Override
    public String getFontName() {
        return "IconFontB";
    }
}
