// Stand-in for Flurry Analytics' FlurryAgent: nothing is sent anywhere. Events are recorded in
// the log (tag "FlurryAgent") and kept in memory (getLoggedEvents, not in the real API, lets a
// test see them).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final List<String> loggedEvents = new ArrayList<String>();

    private FlurryAgent() { }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        synchronized (loggedEvents) {
            loggedEvents.add(eventId);
        }
        Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : ""));
    }

    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<String>(loggedEvents);
        }
    }
}
