// Stand-in for Firebase App Indexing's FirebaseUserActions: the end of an action is only recorded
// in the log.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseUserActions {

    private static FirebaseUserActions instance;

    private FirebaseUserActions() { }

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public Task<Void> end(Action action) {
        Log.i("FirebaseUserActions", "end " + action);
        return new Task<Void>(true);
    }
}
