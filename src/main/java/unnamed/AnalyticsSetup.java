/*
 * Holds the one shared analytics client; initAnalytics must run before anything reads client,
 * which stays null until then.
 */
package unnamed;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Starts the analytics client for the app's project token.
 */
public class AnalyticsSetup {
    public static MixpanelAPI client;

    public static void initAnalytics(Context context, String token, boolean trackAutomaticEvents) {
        client = MixpanelAPI.getInstance(context, token, trackAutomaticEvents);
    }
}
