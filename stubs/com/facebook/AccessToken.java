// Stand-in for the Facebook SDK's AccessToken: a token string with its expiry, and the token of
// the last login kept as the current one.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Only kept in memory in this stub; the SDK also caches the token and broadcasts the
        // change.
        currentAccessToken = accessToken;
    }
}
