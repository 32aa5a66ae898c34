// Stand-in for Flurry Analytics' FlurryAgent: nothing is sent anywhere. Events are recorded in
// the log (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() { }

    /**
     * No effect in this stub; the SDK turns its own logging on or off.
     */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : ""));
    }
}
