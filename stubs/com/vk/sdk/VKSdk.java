// Stand-in for the VK SDK's VKSdk. There is no VK here: login succeeds at once. As with the real
// SDK the result comes back through the activity's onActivityResult (request code
// VK_REQUEST_CODE), where VKSdk.onActivityResult hands the token to the app's callback. The token,
// user id and e-mail are new random ones unless a test has chosen them with setNextLogin.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.UUID;

public final class VKSdk {

    public static final int VK_REQUEST_CODE = 10485;

    private static final int TOKEN_LIFETIME_SEC = 24 * 60 * 60;

    private static VKAccessToken nextLogin;
    private static VKAccessToken pendingResult;
    private static VKAccessToken currentToken;

    private VKSdk() { }

    public static void initialize(Context context) {
    }

    /** Test hook: the token, user id and e-mail (may be null) the next login hands out. */
    public static synchronized void setNextLogin(String accessToken, String userId, String email) {
        VKAccessToken token = new VKAccessToken();
        token.accessToken = accessToken;
        token.userId = userId;
        token.email = email;
        token.expiresIn = TOKEN_LIFETIME_SEC;
        nextLogin = token;
    }

    public static void login(final Activity activity, String... scope) {
        synchronized (VKSdk.class) {
            VKAccessToken token = nextLogin;
            nextLogin = null;
            if (token == null) {
                token = new VKAccessToken();
                token.accessToken = "vk-" + UUID.randomUUID();
                token.userId = String.valueOf(1 + new Random().nextInt(Integer.MAX_VALUE - 1));
                token.expiresIn = TOKEN_LIFETIME_SEC;
            }
            pendingResult = token;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(activity, VK_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                } catch (Exception e) {
                    Log.e("VKSdk", "cannot deliver the login result", e);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_REQUEST_CODE) {
            return false;
        }
        VKAccessToken token;
        synchronized (VKSdk.class) {
            token = pendingResult;
            pendingResult = null;
            if (token != null && resultCode == Activity.RESULT_OK) {
                currentToken = token;
            }
        }
        if (token != null && resultCode == Activity.RESULT_OK) {
            callback.onResult(token);
        } else {
            callback.onError(new com.vk.sdk.api.VKError("login cancelled"));
        }
        return true;
    }

    public static synchronized boolean isLoggedIn() {
        return currentToken != null;
    }

    public static synchronized void logout() {
        currentToken = null;
    }
}
