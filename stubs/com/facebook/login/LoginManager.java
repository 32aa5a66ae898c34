// Stand-in for the Facebook SDK's LoginManager. A login (started by LoginButton) succeeds at once:
// it makes a token, keeps it as the current AccessToken and hands a LoginResult to the registered
// callback on the main thread. The token is a new random one unless a test has chosen it with
// setNextToken.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static String nextToken;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the token the next login hands out (null: a random one). */
    public static synchronized void setNextToken(String token) {
        nextToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored in this stub; in the SDK the login result reaches the
        // callback through its onActivityResult.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Activity and permissions go unused in this stub; the SDK opens a login dialog that asks
        // the user for them.
        String token;
        synchronized (LoginManager.class) {
            token = nextToken != null ? nextToken : "fb-" + UUID.randomUUID();
            nextToken = null;
        }
        final AccessToken accessToken = new AccessToken(token, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
