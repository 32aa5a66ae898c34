// Stand-in for Firebase App Indexing's FirebaseAppIndex: there is no index service here; the
// content given to update() is kept in memory (getIndexed, not in the real API, lets a test see
// it) and removeAll() clears it.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    private final List<Indexable> indexed = new ArrayList<Indexable>();

    private FirebaseAppIndex() { }

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        // Appends, so updating the same content twice stores two entries, whereas the real index
        // replaces content with the same URL.
        indexed.addAll(Arrays.asList(indexables));
        Log.i("FirebaseAppIndex", "update " + indexables.length);
        return new Task<Void>(true);
    }

    public synchronized Task<Void> removeAll() {
        indexed.clear();
        Log.i("FirebaseAppIndex", "removeAll");
        return new Task<Void>(true);
    }

    public synchronized List<Indexable> getIndexed() {
        return new ArrayList<Indexable>(indexed);
    }
}
