// Stand-in for Firebase Remote Config. There is no config server: a fetch succeeds with nothing
// new, so the values are the defaults. The defaults come from the XML resource given to
// setDefaults (<entry><key>..</key><value>..</value></entry>), read through FirebaseApp's
// context when first needed. A missing key gives false, 0 or "".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private int defaultsResId;
    private Map<String, String> defaults;

    private FirebaseRemoteConfig() { }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(int resourceId) {
        defaultsResId = resourceId;
        // The XML is read lazily on the next get, unlike Firebase, which parses the resource
        // during setDefaults itself.
        defaults = null;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(true);
    }

    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    public long getLong(String key) {
        String value = getValue(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // not a number: 0, as for a missing key
            }
        }
        return 0;
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    private synchronized String getValue(String key) {
        if (defaults == null && defaultsResId != 0 && FirebaseApp.getInstance() != null) {
            defaults = readDefaults(FirebaseApp.getInstance().getApplicationContext(), defaultsResId);
        }
        return defaults != null ? defaults.get(key) : null;
    }

    private static Map<String, String> readDefaults(Context context, int resourceId) {
        Map<String, String> result = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        result.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "cannot read the defaults", e);
        } finally {
            parser.close();
        }
        return result;
    }
}
