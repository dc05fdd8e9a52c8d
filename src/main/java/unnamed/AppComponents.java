/*
 * Holds the message callbacks, the in-app message settings and the Application together, and hands
 * them out through getters. The layout inflater is not stored; it is looked up from the
 * Application's system services each time it is asked for.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;

public class AppComponents {
    public final MessageCallbacks primary;
    public final InAppMessageSettings secondary;
    public final Application application;

    public AppComponents(final MessageCallbacks primary, final InAppMessageSettings secondary, final Application application) {
        this.primary = primary;
        this.secondary = secondary;
        this.application = application;
    }

    public InAppMessageSettings getSecondary() {
        return secondary;
    }

    public MessageCallbacks getPrimary() {
        return primary;
    }

    public LayoutInflater getLayoutInflater() {
        // The cast assumes the returned service is a LayoutInflater, which holds for
        // LAYOUT_INFLATER_SERVICE.
        return (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
