/*
 * Activity that handles a notification tap or a deep link. It reads the push extras, appends a
 * statistics entry to a JSON queue in shared preferences on a background thread, and then routes
 * the user. If the app is initialized, authorized and its home activity exists, the push data is
 * handed to that activity. Otherwise the splash screen is started with the same data. The activity
 * finishes itself on every path through onCreate.
 */
package ru.zendavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

public class AfterPushLauncher extends Activity {
    private static final String TAG = "AfterPushLauncher";
    private SharedPreferences push_stat;
    /**
     * Static lock that serializes the read-modify-write of the statistics queue, so overlapping
     * launches do not overwrite each other's entries.
     */
    public static Object statWriteLock = new Object();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        String msg = "", sender = null;
        String pid = null;
        String deeplink = null;
        int type = 0;
        boolean canceled = false;

        // The intent's data URI is taken as the deep link only for these actions.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.CATEGORY_BROWSABLE.equals(action)) && data != null) {
            Log.v("TEST", "AfterPushLauncher is runned:action:" + action + " deeplink:" + data);
            deeplink = data.toString();
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Log.i(TAG, "AfterPushLauncher intent extras " + bundle);

            sender = bundle.getString("sender");
            msg = bundle.getString("message");
            type = bundle.getInt("type", 0);
            pid = bundle.getString("pid");
            // A deep link from the URI takes precedence over one passed as an extra.
            if (deeplink == null)
                deeplink = bundle.getString("deeplink");

            // For a cancelled notification, the activity finishes without recording statistics or
            // navigating anywhere.
            canceled = bundle.getBoolean("notifyIscanceled");
        }

        if (canceled) {
            finish();
            return;
        }
        if (push_stat == null) {
            push_stat = getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
        }

        Log.i("TEST", "about to add push statistics " + this);
        final String pushDeeplink = deeplink;
        final int pushType = type;
        final String pushPid = pid;
        new LPAsyncTask<Object, Void, Void>(null) {
            protected Void doInBackground(Object... params) {
                synchronized (statWriteLock) {
                    // An empty string means no queue has been stored yet. Unparseable JSON leaves
                    // an empty array, so the old contents are replaced when the queue is written
                    // back.
                    String oldQueue = push_stat.getString("push_statistics_queue", "");
                    JSONArray queue = new JSONArray();
                    if (oldQueue.length() > 0) {
                        try {
                            queue = new JSONArray(oldQueue);
                            Log.v("TEST", "STAT IN:" + oldQueue.toString() + " " + this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    JSONObject entry = null;
                    try {
                        entry = new JSONObject();
                        entry.put("event", "push");
                        // A deep link entry stores only the link. Otherwise the type and optional
                        // pid are stored: for example, type 3 and pid "p1" give event "push",
                        // value "3" and ext "p1".
                        if (pushDeeplink != null) {
                            entry.put("deeplink", pushDeeplink);
                        } else {
                            entry.put("value", String.valueOf(pushType));
                            if (pushPid != null) {
                                entry.put("ext", pushPid);
                            }
                        }
                        queue.put(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The write is synchronous and done inside the lock, so the next writer reads
                    // the updated queue.
                    push_stat.edit().putString("push_statistics_queue", queue.toString()).commit();
                    Log.v("TEST", "STAT OUT:" + queue.toString() + " " + this);
                    return null;
                }
            }

        }.executeInThreadPool();

        // This check runs without waiting for the statistics task. The push fields are written
        // straight onto the running home activity instead of starting the splash screen.
        if (LPApplication.getInstance() != null && LPApplication.isInitialized() && UserHomeActivity.getInstance() != null && LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH) {
            UserHomeActivity.getInstance().isStartedFromNotification = true;
            UserHomeActivity.getInstance().pushType = type;
            UserHomeActivity.getInstance().pushLogin = sender;
            UserHomeActivity.getInstance().deeplink = deeplink;
            finish();
            return;
        }


        Intent i = new Intent(AfterPushLauncher.this, SplashActivity.class);
        // Marks the launch as coming from a notification, stamps the current time, and uses
        // single-top so an existing splash instance on top is reused.
        i.putExtra("isStartedFromNotification", true).putExtra("messagetimestamp", System.currentTimeMillis()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sender != null) {
            i.putExtra("sender", sender);
            Log.i(TAG, "sender " + sender);
        }
        // msg starts as an empty string and stays so when there are no extras. If the extras exist
        // but lack "message", getString returns null and the extra is skipped.
        if (msg != null) {
            i.putExtra("message", msg);
            Log.i(TAG, "msg " + msg);
        }
        if (deeplink != null) {
            i.putExtra("deeplink", deeplink);
            Log.i(TAG, "deeplink " + deeplink);
        }
        // The type is always sent, with 0 when the extra was absent.
        i.putExtra("type", type);

        startActivity(i);
        finish();
    }
}
