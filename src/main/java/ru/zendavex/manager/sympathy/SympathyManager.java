/*
 * Sends a like vote to the account service on a background thread and reports the outcome to a
 * callback on the main thread. Each call cancels the previous unfinished task held in
 * mThreadLoader, so only the latest vote delivers a result. The params go to setLike by position:
 * the first as a string, the next two parsed as integers. A JSON reply with errno 0 hands its
 * own_like string to onFinish; every other outcome passes the LPResponse to onException.
 */
package ru.zendavex.manager.sympathy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

public class SympathyManager {
    private static final String TAG = SympathyManager.class.getSimpleName();
    /**
     * Holds the most recent task so that a new vote can cancel one still running; it stays null
     * until the first call with valid parameters.
     */
    private AsyncTask<String, Void, String> mThreadLoader = null;

    public void voteSympathy(Context context, final IManagerSympathyCallback callback, final String... params) {
        if (mThreadLoader != null
                && mThreadLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mThreadLoader.cancel(true);
        }

        // three parameters are read in the background task
        if (params == null || params.length < 3) {
            Log.e(TAG, "voteSympathy: wrong parameters");
            return;
        }

        mThreadLoader = new AsyncTask<String, Void, String>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background work, so a failed response can reach onException.
            private LPResponse response = null;
            @Override
            protected String doInBackground(String... params) {
                response =
                LPApplication.getInstance().getAccountService().setLike(params[0], Integer.valueOf(params[1]), Integer.valueOf(params[2]));
                if (!response.ok) {
                    Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
                    return null;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.strServerResponse);
                    int errno = jsonObject.optInt("errno");
                    if (errno != 0) {
                        Log.e(TAG, "errno " + errno + ", " + response.strErr);
                        return null;
                    }
                    // getString throws when own_like is missing, which lands in the catch and
                    // returns null, so the callback gets onException.
                    return jsonObject.getString("own_like");
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (callback == null) {
                    return;
                }

                // A null result covers every failure path: a transport error, a non-zero errno, or
                // a JSON parse problem.
                if (result != null) {
                    callback.onFinish(result);
                } else {
                    callback.onException(response);
                }
            }
        };
        mThreadLoader.execute(params);
    }
}
