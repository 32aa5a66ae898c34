// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API here: an asynchronous
// request completes at once, on the main thread, with an empty response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        // Only the callback is kept; the SDK sends the path, parameters and method to the Graph
        // API.
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse());
                }
            }
        });
    }
}
