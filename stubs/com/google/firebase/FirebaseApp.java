// Stand-in for Firebase's FirebaseApp: keeps the application context the other Firebase
// stand-ins work with (preferences, resources).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    /** Null until initializeApp has run. */
    public static synchronized FirebaseApp getInstance() {
        // Null before initializeApp, where the real getInstance throws IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
