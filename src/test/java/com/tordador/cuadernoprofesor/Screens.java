package com.tordador.cuadernoprofesor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app under Robolectric: starts activities as the app asks and
 * follows it from screen to screen.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the launcher activity that the manifest names, then whatever it goes on to.
     */
    public static Activity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity of intent and follows the activities it starts while it finishes.
     */
    public static Activity start(Intent intent) {
        Activity activity = create(intent);
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            activity = create(next);
        }
        return activity;
    }

    /**
     * The activity that activity last started, started in turn.
     */
    public static Activity next(Activity activity) {
        return start(shadowOf(activity).getNextStartedActivity());
    }

    private static Activity create(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
