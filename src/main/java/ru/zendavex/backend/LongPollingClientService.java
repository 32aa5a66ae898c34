/*
 * Keeps a long-polling loop against the server running while the app is in the foreground, online
 * and past user authentication, and rebroadcasts each batch of updates locally. onStartCommand
 * builds the HTTP client and calls connect, whose background task first registers through
 * getActivateInfo to get a server URL, key and ts, then repeatedly requests server/key/ts and
 * advances ts from each reply. Each updates array goes through notifyObservers onto the handler
 * and out as a local broadcast with LongPollingObservable's action and data extra. disconnect,
 * also called by onDestroy and by connect itself, sets isEnd and cancels pending HTTP calls and
 * the task.
 */
package ru.zendavex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.InternetStatus;
import ru.zendavex.utill.LPAsyncTask;

public class LongPollingClientService extends Service {

    /**
     * Bound to the looper of the thread that creates the service, so posted broadcasts run there
     * rather than on the poll thread.
     */
    private final Handler mhandler = new Handler();
    private static final int SLEEP_ACTIVATE_1ST = 500;
    private static final int SLEEP_ACTIVATE_MORE = 5000;
    private static final String TAG = LongPollingClientService.class.getSimpleName();

    public static final String JSON_LONGPOLLING_CHANNEL  = "channel";

    public static final String STREAMS_CHANNEL_NAME = "translations";

    private InternetStatus mInternetStatus;

    private LPAsyncTask<Void, Void, Void> mConnectionThread;

    /**
     * Ends the poll loop after its current pass; set by disconnect and cleared by connect.
     */
    private boolean isEnd = false;

    /**
     * Delay before each registration attempt in getActivateInfo.
     */
    private long sleepTime = SLEEP_ACTIVATE_1ST;

    private Intent mIntent;

    private OkHttpClient okHttpClient;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LongPollingClientService getService() {
            return LongPollingClientService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request rebuilds the client and status helper and restarts polling; the
        // superclass's start mode is returned unchanged.
        int res = super.onStartCommand(intent, flags, startId);

        mInternetStatus = new InternetStatus(this);

        mIntent = new Intent(LongPollingObservable.BROADCAST_ACTION);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(getResources().getInteger(R.integer.long_poling_connection_timeout), TimeUnit.MILLISECONDS)
                .build();

        connect();

        return res;
    }

    private void notifyObservers(final Object jsonArrayDatas) {
        mhandler.post(new Runnable() {
            public void run() {
                String newData = jsonArrayDatas.toString();

                // A fresh copy per batch, so the template intent never accumulates extras.
                Intent intent = new Intent(mIntent);
                intent.putExtra(LongPollingObservable.EXP_DATA, newData);

                LocalBroadcastManager.getInstance(LongPollingClientService.this).sendBroadcast(intent);
            }
        });
    }

    private JSONObject getActivateInfo() {
        JSONObject json = null;
        int errno = -1;

        // Retries until the task is cancelled or a request returns errno 0; each attempt first
        // waits sleepTime (500 ms).
        while (mConnectionThread.isCancelled() == false) {
            try {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }

                if (mConnectionThread.isCancelled()) return json; // cancelled by disconnect()

                // Only asks for registration when the account is online and the app is resumed;
                // otherwise it just loops and sleeps again.
                if (LPApplication.getInstance().getAccountService().isOnline(false) && LPApplication.getInstance().isResumed()) {
                    Log.d("LONPOLLING", "Try to connect longpolling server");
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                    LPResponse response = LPApplication.getInstance().getAccountService().httpRequestWrapper("a-lpool_init/", nameValuePairs, false);
                    Log.d("LONPOLLING", "longpolling server response:" + response.strServerResponse);
                    errno = response.errno;
                    json = response.jsResponse;
                } else {
                    Log.d(TAG, "getActivateInfo: application is in background");
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            // errno stays -1 until a request answers with 0, so skipped or failed attempts loop
            // again.
            if (errno == 0) break;
        }
        return json;
    }

    private void connect() {
        // Cancels any earlier task and in-flight calls before starting a new one.
        disconnect();
        isEnd = false;

        mConnectionThread = new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // -1 forces registration on the first pass; any nonzero errno later forces
                // re-registration.
                int errno = -1;
                JSONObject json = null;
                String server = null;
                String key = null;
                String ts = null;

                while (!isCancelled()) {

                    // leaving this block goes on to the isEnd check
                    poll:
                    try {
                        // While the app is backgrounded, offline or not yet authenticated, the
                        // loop idles in 200 ms steps without contacting the server.
                        if (LPApplication.getInstance() == null || LPApplication.getInstance().isResumed() == false || !mInternetStatus.isOnline() || LPApplication.getInstance().getApplicationStatus() < LPApplication.APP_STATUS_USER_AUTH) {

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }

                            if (isCancelled()) {
                                // Unlabelled, so this leaves the while loop and ends the task;
                                // break poll below only skips ahead to the isEnd check.
                                break;
                            }
                            break poll;
                        }

                        if (errno != 0) {
                            Log.v("LONPOLLING", "try to register on longpolling server");
                            json = getActivateInfo();

                            key = json.get("id").toString();

                            ts = json.get("ts").toString();

                            server = json.get("url").toString();

                            if (server == null || key == null || ts == null) break poll;
                            Log.v("LONPOLLING", "Register on longpolling server is OK");
                        }

                        // After registration this reads the registration reply's errno, defaulting
                        // to 0; after a poll it rereads the last poll reply's errno.
                        errno = json.optInt("errno", 0);

                        if (errno == 0) {
                            // For example url srv, key k1 and ts 42 give the request path
                            // srv/k1/42.
                            String strServerResponse = sendHttp(String.format("%s/%s/%s", server, key, ts));
                            if (strServerResponse != null && strServerResponse.length() > 0) {
                                strServerResponse = new String(strServerResponse.getBytes(), "UTF-8");
                                Log.v("LONPOLLING", "long polling result:" + strServerResponse);
                                json = new JSONObject(strServerResponse);
                                // The next request continues from the ts the server returned, or 0
                                // if absent.
                                ts = json.optString("ts", "0");
                                errno = json.optInt("errno", 0);

                                if (errno == 0) {
                                    // A reply with errno 0 but no updates array throws here and
                                    // falls to the catch below.
                                    JSONArray content = json.getJSONArray("updates");
                                    notifyObservers(content);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, including a malformed registration reply, waits 500 ms and
                        // then tries again on the next pass.
                        ex.printStackTrace();

                        try {
                            Thread.sleep(SLEEP_ACTIVATE_1ST);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (isEnd) {
                        break;
                    }
                }

                return null;
            }
        };

        mConnectionThread.executeInThreadPool();
    }

    public void disconnect() {
        // Set first so the poll thread leaves its loop at the next isEnd check.
        isEnd = true;

        if (okHttpClient != null) {
            // Aborts a blocking call in sendHttp, making it return an empty string.
            okHttpClient.dispatcher().cancelAll();
        }

        if (mConnectionThread != null) {
            mConnectionThread.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        disconnect();

        super.onDestroy();
    }

    public String sendHttp(String url) {
        Request lpRequest = new Request.Builder()
                .url(url)
                .build();

        try {
            Call call = okHttpClient.newCall(lpRequest);
            Response response = call.execute();

            // Blocks the poll thread until the server answers, then reads the whole body as a
            // string.
            return response.body().string();
        }
        catch (Exception ex) {
            try {
                Thread.sleep(SLEEP_ACTIVATE_1ST);
            } catch (InterruptedException e) {
            }
        }

        // Failures wait 500 ms and return an empty string, which the poll loop treats as
        // "no data" and polls again.
        return "";
    }
}
