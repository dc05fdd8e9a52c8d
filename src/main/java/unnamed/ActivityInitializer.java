/*
 * Abstract hook whose subclasses each apply their own setup to a given Activity.
 */
package unnamed;

import android.app.Activity;

public abstract class ActivityInitializer {
    public abstract void apply(Activity activity);
}
