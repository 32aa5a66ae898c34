// Stand-in for Firebase's FirebaseInstanceId: the token is a random UUID made on first use and
// kept in the app's preferences (in memory only while FirebaseApp is not initialised).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() { }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token != null) {
            return token;
        }
        FirebaseApp app = FirebaseApp.getInstance();
        SharedPreferences prefs = app != null
                ? app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        if (prefs != null) {
            token = prefs.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            // A token exists at once here; the real getToken may return null until one has been
            // fetched.
            token = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }
}
