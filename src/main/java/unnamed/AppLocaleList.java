package unnamed;

import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Locale;

/**
 * List of locales, backed by the platform {@link LocaleList} on API 24 and above.
 */
public final class AppLocaleList {
    /**
     * Built by create() with no arguments. The same instance is returned for every null or empty
     * tag string.
     */
    public static final AppLocaleList sEmptyLocaleList = AppLocaleList.create();


    /**
     * Every query delegates here: a platform-backed provider on API 24 and above, a legacy one
     * below.
     */
    public final LocaleListProvider localeList;

    public AppLocaleList(@NonNull LocaleListProvider localeList) {
        this.localeList = localeList;
    }

    /**
     * Constructs a locale list with a set of given Locale items.
     */
    @NonNull
    public static AppLocaleList create(@NonNull Locale... list) {
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(LocaleListApi.toLocaleList(list));
        } else {
            return new AppLocaleList(new LegacyLocaleList(list));
        }
    }


    /**
     * Splits on '-' if present, otherwise on '_', into language, country and variant. Subtags past
     * the third are dropped, e.g. "en_US_POSIX" gives language en, country US, variant POSIX. A
     * limit of -1 keeps trailing empty pieces, so "es-" gives language es with an empty country.
     */
    public static Locale parseLocale(@NonNull String tag) {
        Locale ret;
        if (tag.contains("-")) {
            final String[] subtags = tag.split("-", -1);
            if (subtags.length > 2) {
                ret = new Locale(subtags[0], subtags[1], subtags[2]);
            } else if (subtags.length > 1) {
                ret = new Locale(subtags[0], subtags[1]);
            } else if (subtags.length == 1) {
                ret = new Locale(subtags[0]);
            } else {
                throw new IllegalArgumentException("Can not parse language tag: [" + tag + "]");
            }
        } else if (tag.contains("_")) {
            final String[] subtags = tag.split("_", -1);

            if (subtags.length > 2) {
                ret = new Locale(subtags[0], subtags[1], subtags[2]);
            } else if (subtags.length > 1) {
                ret = new Locale(subtags[0], subtags[1]);
            } else if (subtags.length == 1) {
                ret = new Locale(subtags[0]);
            } else {
                throw new IllegalArgumentException("Can not parse language tag: [" + tag + "]");
            }
        } else {
            ret = new Locale(tag);
        }
        return ret;
    }

    /**
     * Constructs a locale list with a set of language tags.
     * Returns the empty list for a null or empty string.
     *
     * @param tags A string of language tags separated by commas.
     */
    @NonNull
    public static AppLocaleList forLanguageTags(@Nullable String tags) {
        if (tags == null || tags.isEmpty()) {
            return getEmptyLocaleList();
        }
        // Empty pieces are kept, so "en,,fr" yields three entries. Each piece goes through
        // Locale.forLanguageTag, not parseLocale, so pieces are read as hyphenated language tags.
        final String[] tagArray = tags.split(",", -1);
        final Locale[] localeArray = new Locale[tagArray.length];
        for (int i = 0; i < localeArray.length; i++) {
            localeArray[i] = LocaleUtils.parseLanguageTag(tagArray[i]);
        }
        return create(localeArray);
    }

    /**
     * Returns the default locale list.
     */
    @NonNull
    public static AppLocaleList getDefaultList() {
        // Below API 24, the list holds just the single default Locale.
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(LocaleListApi.getDefault());
        } else {
            return create(Locale.getDefault());
        }
    }

    /**
     * Returns an empty list.
     */
    @NonNull
    public static AppLocaleList getEmptyLocaleList() {
        return sEmptyLocaleList;
    }

    /**
     * Returns a locale from the set.
     *
     * @param index The position at which to retrieve the locale from.
     * @return The locale at the position specified, akin to a 0-based array index.
     */
    @Nullable
    public Locale get(int index) {
        return localeList.get(index);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash both defer to the provider, so they stay consistent with each other.
        return other instanceof AppLocaleList && localeList.equals(((AppLocaleList) other).localeList);
    }

    /**
     * @return True if this is the empty list, and false otherwise.
     */
    public boolean isEmpty() {
        return localeList.isEmpty();
    }

    /**
     * Returns the count of locales in this set.
     */
    public int size() {
        return localeList.size();
    }

    @Override
    public int hashCode() {
        return localeList.hashCode();
    }

    public String toLanguageTags() {
        return localeList.toLanguageTags();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }

    @NonNull
    public static AppLocaleList wrap(@NonNull LocaleList list) {
        return new AppLocaleList(new PlatformLocaleList(list));
    }

    public abstract static class LocaleUtils {
        @NonNull
        public static final Locale[] PSEUDO_LOCALES = new Locale[]{
                new Locale("en", "XA"),
                new Locale("ar", "XB")
        };

        @NonNull
        public static Locale parseLanguageTag(@NonNull String languageTag) {
            return Locale.forLanguageTag(languageTag);
        }


        /**
         * A locale counts as pseudo only when it equals en-XA or ar-XB exactly.
         */
        public static boolean isPseudoLocale(@NonNull Locale locale) {
            for (Locale pseudoLocale : PSEUDO_LOCALES) {
                if (pseudoLocale.equals(locale)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Neither argument may be null. Equal locales match and different languages never do; a
         * pseudo locale matches only itself. A first locale with no script and no country matches
         * the same language in any country, but not the reverse, so the check is not symmetric.
         */
        public static boolean isSameLocale(Locale first, Locale second) {
            if (first.equals(second)) {
                return true;
            }

            if (!first.getLanguage().equals(second.getLanguage())) {
                return false;
            }

            if (isPseudoLocale(first) || isPseudoLocale(second)) {
                return false;
            }

            // Same language: compare scripts, or countries when the first locale has no script
            final String firstScript = ScriptResolver.getScript(first);
            if (firstScript.isEmpty()) {
                final String firstCountry = first.getCountry();
                return firstCountry.isEmpty()
                        || firstCountry.equals(second.getCountry());
            }
            return firstScript.equals(ScriptResolver.getScript(second));
        }

    }

    /**
     * These calls exist only on API 24 and above, so callers must check SDK_INT first, as create
     * and getDefaultList do.
     */
    public abstract static class LocaleListApi {

        @RequiresApi(24)
        @NonNull
        public static LocaleList toLocaleList(@NonNull Locale... locales) {
            return new LocaleList(locales);
        }

        @RequiresApi(24)
        @NonNull
        public static LocaleList getAdjustedDefault() {
            return LocaleList.getAdjustedDefault();
        }

        @RequiresApi(24)
        @NonNull
        public static LocaleList getDefault() {
            return LocaleList.getDefault();
        }
    }

}
