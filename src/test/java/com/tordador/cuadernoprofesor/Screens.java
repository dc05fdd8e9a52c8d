package com.tordador.cuadernoprofesor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app under Robolectric: installs the content providers of the
 * manifest, starts activities as the app asks and follows it from screen to screen.
 */
public final class Screens {
    private static android.app.Application providersInstalledFor;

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
     * Signs a user in and starts the launcher, which then shows the main screen.
     */
    public static MainActivity main() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        unnamed.PreferencesStore.getInstance(app).edit().putBoolean("SHOW_ONBOARDING", false).apply();
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("teacher@example.com", "secret1");
        auth.signInWithEmailAndPassword("teacher@example.com", "secret1");
        return (MainActivity) launch();
    }

    /**
     * Chooses the main screen's options menu item id, as a user does, and follows the screen it
     * starts, if any.
     */
    public static Activity menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? activity : next(activity);
    }

    /**
     * Starts the activity of intent and follows the activities it starts while it finishes.
     */
    public static Activity start(Intent intent) {
        installProviders();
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

    /**
     * What the system does for a process before its activities: creates each provider the
     * manifest declares (Firebase and WorkManager start from theirs).
     */
    public static void installProviders() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (providersInstalledFor == app) {
            return;
        }
        providersInstalledFor = app;
        forgetFileProviderRoots();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * A new process starts with no FileProvider roots: the library keeps them in a static cache,
     * which would otherwise point at an earlier test's data folder.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a PDF's content streams, inflated. */
    static String pdfText(byte[] pdf) throws Exception {
        String raw = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder(raw);
        int at = 0;
        while ((at = raw.indexOf("stream", at)) >= 0) {
            int start = raw.indexOf('\n', at) + 1;
            int end = raw.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            inflater.setInput(pdf, start, end - start);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
            } catch (java.util.zip.DataFormatException e) {
                // not a compressed stream
            }
            text.append(out.toString("ISO-8859-1"));
            at = end + 9;
        }
        return text.toString();
    }
}
