/*
 * Keeps a single shared java.net.CookieManager whose cookies outlive the process in private shared
 * preferences, stored as one string of bracketed fields per cookie. On each response, put empties
 * the in-memory store, records the new cookies and saves them. On each request, get first reloads
 * the saved cookies into the store under the base API URI. A save is written only when a session
 * cookie is present. It is skipped when a session value seen in the last ten minutes comes again,
 * unless forced. prevSession, currSession and lastSessionUpdate carry that state, and clearing
 * resets it together with preferences and store.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import ru.zendavex.app.LPApplication;

public class LPCookieManager extends CookieManager {
    /**
     * Lazily creates the one instance; synchronized on the class so concurrent first calls cannot
     * build two.
     */
    public synchronized static LPCookieManager getInstance() {
        if (instance == null) {
            instance = new LPCookieManager();
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way in; the no-argument superconstructor gives the
     * default in-memory store and policy.
     */
    private LPCookieManager() {
    };

    private static final String TAG = "COOKIE";
    public static final String COOKIE_PREF = "Cookie";
    public static final String SESSION_PARAM_NAME = "ext_session";
    public static final String COOKIE_PARAM = "Cookie";
    private static LPCookieManager instance;

    /**
     * The last two distinct session values seen and when the current one was recorded. A
     * lastSessionUpdate of 0 turns off the ten-minute skip.
     */
    public String prevSession = null;
    public String currSession = null;
    public long lastSessionUpdate;

    // restore cookies from preferences
    public synchronized void setupCookieFromPersistStorage() {
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF,
                Context.MODE_PRIVATE);
        String cookieStr = pref.getString(COOKIE_PARAM, null);
        Log.v(TAG, "setupCookieFromPersistStorage");
        if (cookieStr == null) {
            Log.i(TAG, "no cookie to set");
            return;
        }
        try {
            URI uri = new URI(LPApplication.BASE_SERVER_API_URL);

            List<HttpCookie> list = parseCookie(cookieStr);
            for (HttpCookie h : list) {
                getCookieStore().add(uri, h);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Emptying the store first means only this response's cookies are in memory when the save
        // runs, so earlier cookies that were not resent are left out of the saved string.
        getCookieStore().removeAll();
        super.put(uri, responseHeaders);
        saveCookieToPersistStorage(false);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Each request re-adds the saved cookies before the parent builds the Cookie header. This
        // reload is synchronized even though get itself is not.
        setupCookieFromPersistStorage();
        return super.get(uri, requestHeaders);
    }

    /**
     * Rebuilds the saved string from the whole store on each call and overwrites the preference;
     * withForce true bypasses the ten-minute skip.
     */
    public synchronized void saveCookieToPersistStorage(boolean withForce) {
        String val = "";
        boolean isSession = false;
        for (HttpCookie hc : getCookieStore().getCookies()) {
            // A domain with a dot after its first character gets a leading dot, for example a.b
            // becomes .a.b. One that already starts with a dot has indexOf 0 and is left as it is.
            if (hc.getDomain().indexOf(".") > 0) {
                hc.setDomain("." + hc.getDomain());
            }
            // Both ext_session and dev_session count as the session cookie.
            if (hc.getName().equals(SESSION_PARAM_NAME) || hc.getName().equals("dev_session")) {
                // Skips when not forced, a session was recorded, the value equals either of the
                // last two, and fewer than 600000 ms have passed. It then returns before writing
                // anything, even other cookies. Example: recorded at T, the same value at T plus 4
                // minutes logs 360 sec and saves nothing.
                if (!withForce && lastSessionUpdate != 0
                        && (hc.getValue().equals(prevSession) || hc.getValue().equals(currSession))
                        && lastSessionUpdate + 10 * 60 * 1000 > System.currentTimeMillis()) {
                    Log.v(TAG, "Ignore session save for " + ((lastSessionUpdate + 10 * 60 * 1000)
                            - System.currentTimeMillis()) / 1000 + " sec.");
                    return;
                }

                // A new value moves current to previous and restarts the ten-minute window. A
                // repeat of the current value after the window is saved without touching the
                // timestamps.
                if (!hc.getValue().equals(currSession)) {
                    prevSession = currSession;
                    lastSessionUpdate = System.currentTimeMillis();
                    currSession = hc.getValue();
                    Log.v(TAG, "Set new session value");
                }

                isSession = true;
            }

            // This is the format parseCookie reads back, so the field names and the ': ' separator
            // must stay in step with it.
            val += "[version: " + hc.getVersion() + "]" + "[name: " + hc.getName() + "]" + "[value: "
                    + hc.getValue() + "]" + "[domain: " + hc.getDomain() + "]" + "[path: " + hc.getPath()
                    + "]" + "[max-age: " + hc.getMaxAge() + "];";
        }

        // Nothing is written when no session cookie exists, so any earlier saved string stays in
        // place.
        if (isSession) {
            LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).edit()
                    .putString(COOKIE_PARAM, val).commit();
            Log.v(TAG, "NEW COOKIES");
        } else {
            Log.v(TAG, "SESSION COOKIE IS ABSENT");
        }
    }

    /**
     * Pending HTTP requests are cancelled before preferences and store are wiped. prevSession
     * keeps its value, while zeroing lastSessionUpdate makes the next session save go through.
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        Log.v(TAG, "COOKIE IS CLEARED!!");
        LPApplication.getInstance().getAccountService().cancelAllHttpRequests();
        SharedPreferences sp = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
        getCookieStore().removeAll();
        lastSessionUpdate = 0;
        currSession = null;
    }

    public ArrayList<HttpCookie> parseCookie(String cookieStr) {
        ArrayList<HttpCookie> res = new ArrayList<HttpCookie>();
        if (cookieStr != null) {
            // TextUtils.split keeps empty pieces, so the trailing ';' yields an empty last piece;
            // it has no name field and is dropped below.
            String[] aCookie = TextUtils.split(cookieStr, ";");
            for (int i = 0; i < aCookie.length; i++) {
                // [version: ...][name: ...][value: ...][domain: ...][path: ...][max-age: ...];
                final Pattern grabBetweenBrackets = Pattern.compile("\\[(.*?)\\]");
                Matcher matcher = grabBetweenBrackets.matcher(aCookie[i]);
                HashMap<String, String> params = new HashMap(6);
                while (matcher.find()) {
                    String tmp = matcher.group(1);
                    // Limit 2 keeps any later ': ' inside the value. A field with no ': ' yields a
                    // one-element array, and reading tmp2[1] then throws
                    // ArrayIndexOutOfBoundsException.
                    String[] tmp2 = tmp.split(": ", 2);
                    // A field with nothing after ": " splits into the key and an empty value.
                    params.put(tmp2[0], tmp2[1]);
                }
                // Entries without a name are skipped; the value may be null when its field is
                // absent.
                if (params.get("name") != null) {
                    HttpCookie c = new HttpCookie(params.get("name"), params.get("value"));
                    if (params.get("version") != null) {
                        // A non-numeric version throws NumberFormatException, which this method
                        // does not catch.
                        c.setVersion(Integer.parseInt(params.get("version")));
                    }
                    if (params.get("domain") != null) {
                        c.setDomain(params.get("domain"));
                    }

                    if (params.get("path") != null) {
                        c.setPath(params.get("path"));
                    }

                    // The literal text null leaves the cookie's default max-age. An unparsable
                    // number falls back to 518400 seconds, which is six days.
                    if (params.get("max-age") != null && !params.get("max-age").equals("null")) {
                        long maxAge;
                        try {
                            maxAge = Long.parseLong(params.get("max-age"));
                        } catch (NumberFormatException e) {
                            maxAge = 518400;
                        }
                        c.setMaxAge(maxAge);
                    }
                    res.add(c);
                }
            }
        }
        return res;
    }

    /**
     * Reads only the expiry entry of m and does not use cookieStr. Returns null when m is null,
     * has no expiry, or DateUtils cannot parse the value.
     */
    public Date parseDate(String cookieStr, HashMap<String, String> m) {
        Date res;
        if (m != null && m.containsKey("expiry")) {
            try {
                res = DateUtils.parseDate(m.get("expiry"));
            } catch (DateParseException e) {
                res = null;
            }
        } else {
            res = null;
        }
        return res;
    }

    /**
     * Searches the saved preference string rather than memory, so it reflects the last save.
     * Returns the first exact name match, or null, including when nothing is saved, because
     * parseCookie returns an empty list for null.
     */
    public HttpCookie getCookieFromStorage(String paramName) {
        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences(COOKIE_PREF,
                Context.MODE_PRIVATE);
        String cookieStr = pref.getString("Cookie", null);
        List<HttpCookie> cs = this.parseCookie(cookieStr);
        for (HttpCookie h : cs) {
            if (h.getName().equals(paramName)) {
                return h;
            }
        }

        return null;
    }

    /**
     * Searches the in-memory store instead. A null paramName throws NullPointerException inside
     * the try, which is logged, and null is returned.
     */
    public HttpCookie getCookie(String paramName) {
        try {
            List<HttpCookie> cs = this.getCookieStore().getCookies();
            for (HttpCookie h : cs) {
                if (paramName.equals(h.getName())) {
                    return h;
                }
            }

        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }

        return null;
    }

    public long getLastSessionUpdate() {
        return lastSessionUpdate;
    }
}
