/*
 * Satisfies iconics' ITypeface with an empty glyph table: no characters, no icon names, a count of
 * zero and empty metadata strings. Every lookup by name fails with IllegalArgumentException, and
 * drawing uses Typeface.DEFAULT.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * An icon font that the app registers but whose glyph set is not part of this source: it is
 * registered with no icons and draws with the default typeface.
 */
public class IconFontProviderA implements ITypeface {

    @Override
    public IIcon getIcon(String key) {
        // The message carries both the requested key and the font name.
        throw new IllegalArgumentException("No icon " + key + " in " + getFontName());
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        return new HashMap<>();
    }

    @Override
    public String getMappingPrefix() {
        // iconics matches icon names to a font by this prefix; IconFontProviderB overrides it so
        // the two fonts stay apart.
        return "ifa";
    }

    @Override
    public String getFontName() {
        return "IconFontA";
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public int getIconCount() {
        // Zero agrees with the empty maps and lists returned by getCharacters and getIcons.
        return 0;
    }

    @Override
    public Collection<String> getIcons() {
        return Collections.emptyList();
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
