/*
 * Holds a changed flag and an optional Configuration; the one-argument constructor leaves the
 * configuration null.
 */
package unnamed;

import android.content.res.Configuration;

public final class ConfigChange {
    public final boolean changed;
    public final Configuration config;

    public ConfigChange(boolean z) {
        this.changed = z;
        this.config = null;
    }

    public ConfigChange(boolean z, Configuration configuration) {
        this.changed = z;
        this.config = configuration;
    }
}
