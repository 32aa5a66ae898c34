/*
 * Stores a refreshed Firebase Instance ID token in the default shared preferences and then
 * announces it through a local broadcast, so preferences already hold the token before any
 * receiver reacts.
 */
package ru.zendavex.backend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseOnTokenRefreshListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TEST", "Refreshed token");

        // Saved before broadcasting, so a receiver of the broadcast below can already read the
        // token from preferences.
        preferenceLastSentToken(refreshedToken);

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("firebase_token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void preferenceLastSentToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Same key as the broadcast extra; apply() writes asynchronously.
        editor.putString("firebase_token", token);
        editor.apply();
    }
}
