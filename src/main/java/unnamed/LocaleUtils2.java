/*
 * Merges two locale lists into one ordered list without duplicates or nulls. merge walks the first
 * list and then the second, adding each locale to a LinkedHashSet, which keeps first occurrences
 * in order; for example [es, en] and [en, fr] become [es, en, fr]. mergeOrEmpty returns an empty
 * list whenever the first list is null or empty, even if the second has locales.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class LocaleUtils2 {

    public static AppLocaleList merge(AppLocaleList primero, AppLocaleList segundo) {
        Set<Locale> configuracionRegional = new LinkedHashSet<>();
        // One index runs over both lists; indices at or past primero.size() are shifted into
        // segundo.
        for (int i = 0; i < primero.size() + segundo.size(); i++) {
            Locale loc;
            if (i < primero.size()) {
                loc = primero.getLocale(i);
            }
            else {
                loc = segundo.getLocale(i - primero.size());
            }
            if (loc != null) {
                configuracionRegional.add(loc);
            }
        }

        AppLocaleList mergedList = AppLocaleList.fromLocales(configuracionRegional.toArray(new Locale[0]));
        return mergedList;
    }

    public static AppLocaleList mergeOrEmpty(AppLocaleList primero, AppLocaleList segundo) {
        if (primero == null || primero.isEmpty()) {
            return AppLocaleList.getEmpty();
        }

        return merge(primero, segundo);
    }
}
