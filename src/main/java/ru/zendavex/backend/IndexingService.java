/*
 * Publishes the locally stored OtherUser rows to Firebase App Indexing, each user as two entries
 * sharing one URL: a person and a note document. An intent runs onHandleIntent on the
 * IntentService worker thread, which loads all users and submits every built entry in a single
 * update call. addUserIndex instead sends one user's pair straight away. Both paths build their
 * entries through the same two static builders.
 */
package ru.zendavex.backend;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;

public class IndexingService extends IntentService {
    /**
     * Read once when the class loads, so LPApplication must already exist by then; each entry URL
     * is this base followed by the user's login.
     */
    private static String baseIndexingURL = LPApplication.getInstance().getResources().getString(R.string.BASE_APP_INDEXING_URL);
    public IndexingService() {
        super("IndexingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("TEST", "personToIndex:onHandleIntent");

        List<Indexable> result = new ArrayList<>();
        // Newest uid first; the result list keeps that order, with two entries per non-null user.
        List<OtherUser> users = new Select().from(OtherUser.class).orderBy("uid DESC").execute();
        for (OtherUser user : users)
            if (user != null) {
                result.add(getUserIndexable(user));
                result.add(getNoteIndexable(user));
            }

        // An empty table sends no update at all.
        if (result.size() > 0) {
            Indexable[] temp = result.toArray(new Indexable[result.size()]);
            FirebaseAppIndex.getInstance().update(temp);
        }
    }

    public static Indexable getUserIndexable(OtherUser user) {
        // Empty strings replace a missing avatar or name; sexId 1 maps to Male and any other value
        // to Female.
        Indexable personToIndex = Indexables.personBuilder()
                .setUrl(baseIndexingURL + user.login)
                .setImage(user.getBigAvatar() == null ? "" : user.getBigAvatar())
                .setDescription(user.status)
                .put("birthDate", new String[] {user.birth})
                .put("age", new long[] {user.age})
                .put("city", new String[] {user.cityName})
                .put("country", new String[] {user.countryName})
                .put("address", new String[] {user.countryName + "," + user.cityName})
                .put("gender", new String[] {user.sexId == 1 ? "Male" : "Female"})
                .setName(user.name != null ? user.name : "")
                .setIsSelf(false)
                .build();
        Log.v("TEST", "personToIndex:" + personToIndex + " ");
        return personToIndex;
    }

    public static Indexable getNoteIndexable(OtherUser user) {
        // The name carries the age only when it is positive: name "Max" with age 25 gives "Max,
        // 25", with age 0 just "Max"; without a name it is empty.
        Indexable personToIndex = Indexables.noteDigitalDocumentBuilder()
                .setUrl(baseIndexingURL + user.login)
                .setImage(user.getBigAvatar() == null ? "" : user.getBigAvatar())
                .setText(user.status)
                .put("birthDate", new String[] {user.birth})
                .put("age", new long[] {user.age})
                .put("city", new String[] {user.cityName})
                .put("country", new String[] {user.countryName})
                .put("address", new String[] {user.countryName + "," + user.cityName})
                .put("gender", new String[] {user.sexId == 1 ? "Male" : "Female"})
                .setName(user.name != null ? user.name + (user.age > 0 ? ", " + user.age : "") : "")
                .build();
        Log.v("TEST", "noteToIndex:" + personToIndex + " ");
        return personToIndex;
    }

    public static void addUserIndex(OtherUser user) {
        // Two separate update calls, one per entry, rather than one batch.
        FirebaseAppIndex.getInstance().update(getUserIndexable(user));
        FirebaseAppIndex.getInstance().update(getNoteIndexable(user));
    }
}
