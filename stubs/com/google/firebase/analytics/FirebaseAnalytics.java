// Stand-in for firebase-analytics (not served by Maven): there is no analytics service for this
// app, so events are accepted and dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored and nothing is set up, while the library uses the context to start
     * collecting events.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** PricePlansActivity. Sends nothing. */
    public void logEvent(String name, Bundle params) {
    }

    /** Event names (PricePlansActivity). */
    public static class Event {
        public static final String PURCHASE = "purchase";

        private Event() {
        }
    }

    /** Event parameter names (PricePlansActivity). */
    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String LOCATION_ID = "location_id";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
