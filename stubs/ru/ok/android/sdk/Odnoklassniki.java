// Stand-in for the Odnoklassniki SDK's Odnoklassniki: keeps the token listener. The app signs in
// to Odnoklassniki through its web page, so nothing here asks for a token.
package ru.ok.android.sdk;

import android.content.Context;

public class Odnoklassniki {

    private static Odnoklassniki instance;

    private OkTokenRequestListener tokenRequestListener;

    private Odnoklassniki() { }

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        if (instance == null) {
            instance = new Odnoklassniki();
        }
        return instance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        tokenRequestListener = listener;
    }

    public void removeTokenRequestListener() {
        tokenRequestListener = null;
    }
}
