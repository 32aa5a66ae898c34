// Stand-in for Firebase Messaging's RemoteMessage, read from the extras of a push as FCM sends
// them: "from", the data entries, and the notification's "gcm.notification.title" and
// "gcm.notification.body". The data map is mutable.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Unlike Firebase, "message_type" stays in the data, and non-string values are kept as
            // text instead of being skipped.
            if (value != null && !"from".equals(key) && !"collapse_key".equals(key)
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, String.valueOf(value));
            }
        }
        if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY)) {
            notification = new Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
