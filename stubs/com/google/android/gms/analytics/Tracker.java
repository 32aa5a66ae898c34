// Stand-in for Google Analytics' Tracker: keeps the values set on it and records each hit, with
// those values, in the log (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public synchronized void setScreenName(String screenName) {
        values.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(values);
        hit.putAll(params);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
