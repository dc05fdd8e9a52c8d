/*
 * Produces a context with its own locale by copying the base configuration, changing only the
 * locale on the copy and asking the base context for a new context over it, so the base context's
 * configuration is left as it was.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Builds the context an activity attaches to, with its resources in a chosen language.
 */
public class ContextWrapperFactory {

    /**
     * A context over base whose configuration carries locale, so strings load in that language.
     */
    public Context wrap(Context base, Locale locale) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
