/*
 * Builds an Engine by constructing a DefaultEngine from the context, config source and settings.
 */
package unnamed;

import android.content.Context;

abstract public class EngineFactory {
    public static Engine create(
            Context context, ConfigSource configSource, Settings settings, Logger logger) {
        return new DefaultEngine(context, configSource, settings);
    }
}
