/*
 * Wraps each call the app makes to its server in one method per action, builds the form parameters
 * and, for some actions, applies the reply to local data. Requests go through apiGet and apiPost,
 * which join the base URL with an endpoint path and hand the pairs to HttpUtil. The params helper
 * drops pairs with a null value, which is how optional fields are left out. The own profile is
 * fetched by initUser and merged into a stored User by fillOwnUser, which login, phone
 * confirmation and payments all rely on. The constructor wires HttpUtil's listener (silent
 * re-login, lost connection, server stub, quitting) and tracks the screen on top through a weak
 * reference, used for captcha popups and closing the app.
 */
package ru.zendavex.backend;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.BuyPremiumHelper;
import ru.zendavex.utill.HttpUtil;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.WalletHelper;
import ru.zendavex.utill.vending.IabHelper;
import ru.zendavex.utill.vending.IabResult;
import ru.zendavex.utill.vending.Purchase;

/**
 * The app's client of its own server. Every call goes through the one HttpUtil owned here, to
 * LPApplication.BASE_SERVER_API_URL + one of the API_* paths below. Replies are JSON objects with
 * "errno" (0 on success) and "error" (text otherwise).
 *
 * Members run synchronously: callers call them from background tasks. The members whose callers
 * sit on the UI thread (payments, the premium popup, the dictionary, read marks of geo chats,
 * statistics) do their request in a background task themselves.
 */
public class AccountService {

    private static final String TAG = "AccountService";

    // ---------------------------------------------------------------------------------------------
    // Endpoints, relative to LPApplication.BASE_SERVER_API_URL
    // ---------------------------------------------------------------------------------------------

    // session and start
    public static final String API_LPOOL_INIT = "a-lpool_init/";           // used by LongPollingClientService
    public static final String API_OAUTH_TOKEN = "a-oauth_token/";         // used by LoginSocialAuthorizationActivity
    /**
     * Has no trailing slash, unlike most paths here, so the URL ends with the name itself.
     */
    public static final String API_MYPROFILE = "a-myprofile";              // initUser (and the social web-auth page urls)
    public static final String API_INIT_PROFILE = "a-initprofile/";
    public static final String API_AUTH = "a-auth/";
    public static final String API_REGISTER = "a-register/";
    public static final String API_USER_INFO = "a-userinfo/";
    public static final String API_LOGOUT = "a-logout/";
    public static final String API_API_TOKEN = "a-apitoken/";
    public static final String API_REMIND_PASSWORD = "a-remindpassword/";
    public static final String API_NEW_PASSWORD = "a-newpassword/";
    // own profile
    public static final String API_EDIT_BLOCK = "a-editblock/";
    public static final String API_EDIT_MAIN_BLOCK = "a-editmainblock/";
    public static final String API_EDIT_SETTINGS_BLOCK = "a-editsettingsblock/";
    public static final String API_UPDATE_STATUS = "a-updatestatus/";
    public static final String API_EVENT_ACTION = "a-eventaction/";
    public static final String API_LIVE_PHONE = "a-livephone/";
    public static final String API_LIVE_CODE = "a-livecode/";
    public static final String API_FREE_KARMA = "a-freekarma/";
    public static final String API_UPDATE_LOCATION = "a-updatelocation/";
    // other users
    public static final String API_USER_PROFILE = "a-userprofile/";
    // photos and albums
    public static final String API_MAIN_ALBUM = "a-mainalbum/";
    public static final String API_ALBUMS = "a-albums/";
    public static final String API_ALBUM = "a-album/";
    public static final String API_ADD_PHOTO = "a-addphoto/";
    public static final String API_SET_AVATAR = "a-setavatar/";
    public static final String API_HIDE_PHOTO = "a-hidephoto/";
    public static final String API_SET_THUMBNAIL = "a-setthumbnail/";
    public static final String API_DELETE_PHOTO = "a-deletephoto/";
    public static final String API_GO_TREND_PHOTO = "a-gotrendphoto/";
    // search and lists
    public static final String API_SEARCH = "a-search/";
    public static final String API_GALLERY = "a-gallery/";
    public static final String API_DOM2PROMO = "a-dom2promo/";
    public static final String API_LOCATION = "a-location/";
    public static final String API_CONTACTS = "a-contacts/";
    public static final String API_MOVE_TO_DIR = "a-movetodir/";
    public static final String API_COMPLAIN = "a-complain/";
    public static final String API_CAMPAIGN_ANSWER = "a-campaignanswer/";
    public static final String API_LIKE = "a-like/";
    public static final String API_SYMPATHY = "a-sympathy/";
    public static final String API_GIFTS = "a-gifts/";
    // private messages
    public static final String API_MESSAGES = "a-messages/";
    public static final String API_SEND_MESSAGE = "a-sendmessage/";
    public static final String API_MARK_READ = "a-markread/";
    // geo chats
    public static final String API_GEOCHATS = "a-geochats/";
    public static final String API_GEOCHAT_MESSAGES = "a-geochatmessages/";
    public static final String API_GEOCHAT_SEND = "a-geochatsend/";
    public static final String API_GEOCHAT_MARK_READ = "a-geochatmarkread/";
    public static final String API_GEOCHAT_CREATE = "a-geochatcreate/";
    public static final String API_GEOCHAT_EDIT = "a-geochatedit/";
    public static final String API_GEOCHAT_LEAVE = "a-geochatleave/";
    public static final String API_GEOCHAT_AVATAR = "a-geochatavatar/";
    public static final String API_GEOCHAT_BLOCK = "a-geochatblock/";
    public static final String API_GEOCHAT_DATING = "a-geochatdating/";
    public static final String API_GEOCHAT_MODERATOR = "a-geochatmoderator/";
    public static final String API_GEOCHAT_INVITE = "a-geochatinvite/";
    public static final String API_GEOCHAT_REGISTER = "a-geochatregister/";
    public static final String API_GEOCHAT_PROFILE = "a-geochatprofile/";
    public static final String API_PHONES_IMPORT = "a-phonesimport/";
    // dictionary, payments, statistics
    public static final String API_CONSTANTS = "a-constants/";
    public static final String API_PAY_SERVICE = "a-payservice/";
    public static final String API_PAY_CONFIRM = "a-payconfirm/";
    public static final String API_PAY_PHONE = "a-payphone/";
    public static final String API_PAY_CARD = "a-paycard/";
    public static final String API_PREMIUM_STAT = "a-premiumstat/";
    public static final String API_NOTIFY = "a-notify/";
    public static final String API_BOT_NOTIFY = "a-botnotify/";
    public static final String API_STATISTICS = "a-statistics/";
    public static final String API_VOTE = "a-vote/";

    // ---------------------------------------------------------------------------------------------
    // Static members
    // ---------------------------------------------------------------------------------------------

    /** Install referrer (InstallReferrerReceiver), sent to analytics after registration. */
    public static String REFERRER = null;
    public static String AFFILIATE_ID = null;
    public static String AFFILIATE_TRACK = null;

    /** All payment systems allowed (default of User.splitAvailablePaymentSystems). */
    public static final int PAYMENT_SYSTEM_ALL = 0xFF;

    /** Set while NoConnectionActivity is up, so it is not started twice. */
    public static boolean noInternetStubAlreadyShown = false;

    /**
     * Called by getInvolvedGeoChatsNumber on the UI thread, and only after a successful reply.
     */
    public static interface OnGetInvolvedGeoChatsNumberListener {
        void onComplete(int totalGeoChatsInvolved);
    }

    // ---------------------------------------------------------------------------------------------
    // Instance state
    // ---------------------------------------------------------------------------------------------

    /** The signed-in user; logout sets it to null. */
    public User mUser;

    /**
     * One HttpUtil for this object's whole life. Its listener is how the network layer calls back
     * into re-login, logout and navigation.
     */
    private final HttpUtil httpUtil;

    /** The activity on screen, for the captcha popups of the login and registration screens. */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** Token of the last captcha the server sent (detail.capserv). */
    private String lastCaptchaToken;

    /**
     * Read and written only under this object's lock, so just one dictionary load runs at a time.
     */
    private boolean dictionaryLoading = false;

    /**
     * Needs LPApplication's instance to exist, since it registers lifecycle callbacks on it. Those
     * callbacks keep currentActivity current for as long as this object lives.
     */
    public AccountService() {
        httpUtil = new HttpUtil(new HttpUtil.HttpStateListener() {

            @Override
            public boolean reAuth() {
                // Re-login with the saved login and password. Returns true when the user has to be
                // logged out.
                String login = Settings.getLastUserLogin();
                String password = Settings.getLastUserPassword();
                boolean needLogout;
                if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
                    needLogout = true;
                } else {
                    // The last flag marks a re-login. authUser then skips the profile load and the
                    // captcha popup and sends the request under the "ra" marker.
                    LPResponse response = authUser(login, password, false, false, false, true, null, null);
                    // Only a definite refusal logs out. Success, an existing-user reply, an
                    // unknown error or a lost connection all keep the session, so a network
                    // failure does not sign the user out.
                    needLogout = !(response.ok || response.errno == LPResponse.USER_EXISTS
                            || response.errno == LPResponse.UNKNOWN_ERROR || response.errno == LPResponse.CONNECTION_GONE);
                }
                if (needLogout) {
                    runLogout();
                }
                return needLogout;
            }

            @Override
            public boolean sendAPIToken() {
                // Reports only whether the token call succeeded. HttpUtil decides what follows.
                return AccountService.this.sendAPIToken().ok;
            }

            @Override
            public void connectionGone() {
                // The static flag stops repeated lost-connection reports from stacking
                // NoConnectionActivity screens. Nothing here clears it.
                if (noInternetStubAlreadyShown) {
                    return;
                }
                noInternetStubAlreadyShown = true;
                LPApplication app = LPApplication.getInstance();
                Intent intent = new Intent(app, NoConnectionActivity.class);
                // NEW_TASK is required because the start comes from the application context, not
                // from a screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }

            @Override
            public void worksOnServerStub() {
                LPApplication app = LPApplication.getInstance();
                app.setApplicationStatus(LPApplication.APP_STATUS_STUB);
                Intent intent = new Intent(app, WorksOnServerStub.class);
                // CLEAR_TASK drops every screen underneath, so the stub is the only screen left
                // and back cannot return into the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(intent);
            }

            @Override
            public void quitApp() {
                // The server has not answered for a long time: stop the services and close the
                // screens.
                LPApplication.getInstance().stopServices();
                // Only the tracked screen and those below it in its task are finished. With no
                // tracked screen, only the services stop.
                final Activity activity = currentActivity.get();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finishAffinity();
                        }
                    });
                }
            }

            @Override
            public void devServerError() {
                Log.e(TAG, "dev server error");
            }

            @Override
            public void showServerWarning(String text) {
                LPApplication.getInstance().showToast(text, Toast.LENGTH_LONG);
            }
        });

        LPApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume update the reference, so it follows whichever screen
                // came forward last.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Same update as in onActivityCreated, so a screen returning to the front becomes
                // the target again.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed screen is the tracked one, since another screen
                // may have been created or resumed in the meantime.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------------------------------

    public HttpUtil getHttpUtil() {
        // Exposed for callers that need the long request forms or multipart uploads directly.
        return httpUtil;
    }

    /**
     * The signed-in user; when none is in memory, the one stored by the last session, or null.
     */
    public User getUser() {
        // Loads the first stored User row when memory is empty, and initORMData must run on it
        // before use. With no stored row, null comes back and the next call queries again.
        if (mUser == null) {
            User stored = new Select().from(User.class).executeSingle();
            if (stored != null) {
                stored.initORMData();
                mUser = stored;
            }
        }
        return mUser;
    }

    /** A request to a path relative to the API base; params may be null. */
    public LPResponse httpRequestWrapper(String relUrl, List<? extends NameValuePair> params, boolean post) {
        // Null-valued pairs are removed from the caller's list first, the same rule the params
        // helper applies.
        return httpUtil.httpRequestWrapper(apiUrl(relUrl), copyParams(params), post);
    }

    public boolean isOnline(boolean showToast) {
        // The toast appears only when offline and asked for. The result is returned either way.
        boolean online = httpUtil.isOnline();
        if (!online && showToast) {
            LPApplication.getInstance().showToast(R.string.err_no_internet, Toast.LENGTH_LONG);
        }
        return online;
    }

    public void cancelAllHttpRequests() {
        // Cancels every call on the shared HTTP client's dispatcher, not only those started here.
        LPApplication.getHttpClient().dispatcher().cancelAll();
    }

    /**
     * Loads the own profile (reply "profile", see fillOwnUser) into the user, creating it when
     * there is none, and stores it.
     */
    public LPResponse initUser() {
        // The profile may sit under "profile" or be the reply itself, and profileOf accepts
        // either. A failed fill replaces the successful reply, so callers see a single result.
        LPResponse response = apiGet(API_MYPROFILE, null);
        if (!response.ok) {
            return response;
        }
        LPResponse filled = fillOwnUser(profileOf(response.jsResponse));
        return filled.ok ? response : filled;
    }

    /** The questionnaire template: reply "blocks". Works without a session. */
    public LPResponse initProfile() {
        // Returned as is, with nothing applied locally.
        return apiGet(API_INIT_PROFILE, null);
    }

    /** Registers this installation with the server (after logout, and on errno 24). */
    public LPResponse sendAPIToken() {
        // Sends the device hash and app version through the long request form, under the "ra"
        // marker the silent re-login also uses.
        return httpUtil.httpRequestWrapper(apiUrl(API_API_TOKEN),
                params("device", LPApplication.android_id_md5, "version", LPApplication.USER_AGENT_VERSION),
                -1, R.string.err_internet_failed, false, "ra");
    }

    // ---------------------------------------------------------------------------------------------
    // Auth, registration, password
    // ---------------------------------------------------------------------------------------------

    /**
     * Logs in and, on success (errno 0 or 4), loads the own profile. On errno 16 the login screen
     * gets the captcha (detail.cappic, detail.capserv).
     *
     * @param afterRegistration the first login of a just registered user
     * @param qip               a QIP e-mail login
     * @param fromSocial        links the social account of the session to this login
     * @param isReAuth          the silent re-login of HttpStateListener.reAuth
     */
    public LPResponse authUser(String login, String password, boolean afterRegistration, boolean qip,
                               boolean fromSocial, boolean isReAuth, String captchaToken, String captchaCode) {
        // Flags are sent as "1" or left out entirely, since params drops null values. Empty
        // captcha fields are left out the same way.
        ArrayList<NameValuePair> p = params("login", login, "password", password,
                "reg", afterRegistration ? "1" : null,
                "qip", qip ? "1" : null,
                "social", fromSocial ? "1" : null,
                "capserv", emptyToNull(captchaToken),
                "capcode", emptyToNull(captchaCode));
        // The long form lets a re-login carry the "ra" marker, while a normal login sends an empty
        // one.
        LPResponse response = httpUtil.httpRequestWrapper(apiUrl(API_AUTH), p, -1, R.string.err_internet_failed,
                true, isReAuth ? "ra" : "");

        // USER_EXISTS counts as success. A normal login loads the profile before marking the
        // session, so a profile failure is returned instead and the logged-in flag is not set
        // here.
        if (response.ok || response.errno == LPResponse.USER_EXISTS) {
            if (!isReAuth) {
                LPResponse profile = initUser();
                if (!profile.ok) {
                    return profile;
                }
            }
            Settings.setLoggedIn(true);
        } else if (response.errno == LPResponse.CAPTCHA_REQUIRED && !isReAuth) {
            // Only a visible login screen gets the popup, and the token is kept either way. The
            // silent re-login never enters this branch.
            JSONObject detail = response.jsResponse.optJSONObject("detail");
            if (detail != null) {
                final String cappic = detail.optString("cappic");
                final String capserv = detail.optString("capserv");
                lastCaptchaToken = capserv;
                final Activity activity = currentActivity.get();
                if (activity instanceof LoginAuthorizationActivity) {
                    // This code runs off the UI thread, so the popup is posted to the screen's UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LoginAuthorizationActivity) activity).showCaptchaPopup(cappic, capserv);
                        }
                    });
                }
            }
        }
        return response;
    }

    /**
     * Registers a user. birthday is "d/m/yyyy", sex "1"/"2", lookfor "1"/"2"/"3", meetPurpose a
     * bit flag; login and password are null for a social registration (the session carries the
     * social account). x and y are the Mercator position, 0 when unknown.
     */
    public LPResponse createNewUser(String login, String password, String nick, String birthday, String sex,
                                    String lookfor, Country country, Region region, City city, boolean social,
                                    String meetPurpose, long x, long y, String captchaToken, String captchaCode,
                                    String email) {
        // Birth fields stay null, and so are left out, unless the birthday splits cleanly into
        // three parts.
        String bday = null;
        String bmonth = null;
        String byear = null;
        if (birthday != null) {
            // Splits on a slash or a dot. Both "5/3/1990" and "5.3.1990" give day 5, month 3, year
            // 1990, and any other number of parts sends no birth fields.
            String[] parts = birthday.split("[/.]");
            if (parts.length == 3) {
                bday = parts[0];
                bmonth = parts[1];
                byear = parts[2];
            }
        }
        String iphonecrc = null;
        if (login != null && password != null) {
            // CRC32 over login, a dot, the password and a fixed suffix, sent as an unsigned
            // decimal. Registrations without a login and password send no checksum.
            CRC32 crc = new CRC32();
            crc.update((login + "." + password + ".reg-mediaphone").getBytes());
            iphonecrc = String.valueOf(crc.getValue());
        }
        // An explicit token wins. Without one, a typed code is paired with the token of the last
        // captcha received. With neither, no token is sent.
        String token = !TextUtils.isEmpty(captchaToken) ? captchaToken : (TextUtils.isEmpty(captchaCode) ? null : lastCaptchaToken);

        ArrayList<NameValuePair> p = params("login", login, "password", password, "name", nick,
                "bday", bday, "bmonth", bmonth, "byear", byear,
                "pol", sex, "looksex", lookfor, "m_purp", meetPurpose,
                "country", country != null ? String.valueOf(country.id) : null,
                "region", region != null ? String.valueOf(region.id) : null,
                "city", city != null ? String.valueOf(city.id) : null,
                "social", social ? "1" : null,
                "x", x != 0 ? String.valueOf(x) : null,
                "y", y != 0 ? String.valueOf(y) : null,
                "iphonecrc", iphonecrc,
                "email", emptyToNull(email),
                "capserv", token,
                "capcode", emptyToNull(captchaCode));
        // Coordinates of 0 and empty optional values were turned into null above, so they are not
        // sent.
        LPResponse response = apiPost(API_REGISTER, p);

        // Unlike authUser, this branch runs whatever screen is on top. Only the registration
        // screen shows the popup.
        if (response.errno == LPResponse.CAPTCHA_REQUIRED) {
            JSONObject detail = response.jsResponse.optJSONObject("detail");
            final Activity activity = currentActivity.get();
            if (detail != null) {
                // The new token is stored before the popup, so a retry that passes no token picks
                // it up through the token rule above.
                lastCaptchaToken = detail.optString("capserv");
                final String cappic = detail.optString("cappic");
                if (activity instanceof LoginCreateUserActivity) {
                    ((LoginCreateUserActivity) activity).showCaptchaPopup(cappic, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK on the popup taps the screen's create button again, which repeats
                            // the registration with the code the user typed.
                            View create = activity.findViewById(R.id.login_create_new_btn_ok);
                            if (create != null) {
                                create.performClick();
                            }
                        }
                    });
                }
            }
        }
        return response;
    }

    /** The profile of the social account of the session: errno 0 new user, 4 login exists. */
    public LPResponse getUserInfo() {
        // The errno itself tells the caller which case applies, and nothing is applied locally.
        return apiGet(API_USER_INFO, null);
    }

    public LPResponse logoutUser() {
        // Sent through the long form under the "lo" marker. Local logout state is left to the
        // caller.
        return httpUtil.httpRequestWrapper(apiUrl(API_LOGOUT), null, -1, R.string.err_internet_failed, true, "lo");
    }

    /** Step 1: sends a code to the owner of the login; reply "login". */
    public LPResponse remindPassword(String login) {
        // The one-argument overload starts the reminder, and the two-argument one below checks the
        // code.
        return apiPost(API_REMIND_PASSWORD, params("login", login));
    }

    /** Step 2: checks the code; errno 1 means a wrong code. */
    public LPResponse remindPassword(String login, String code) {
        return apiPost(API_REMIND_PASSWORD, params("login", login, "code", code));
    }

    /** Step 3: sets the new password; the server opens a session. */
    public LPResponse newPassword(String login, String pass1, String pass2) {
        // Success marks the session as logged in, but the profile is not loaded here.
        LPResponse response = apiPost(API_NEW_PASSWORD, params("login", login, "password", pass1, "password2", pass2));
        if (response.ok) {
            Settings.setLoggedIn(true);
        }
        return response;
    }

    // ---------------------------------------------------------------------------------------------
    // Own profile and settings
    // ---------------------------------------------------------------------------------------------

    /**
     * Saves one questionnaire block: "block" = its name, then each attribute of the template in
     * the form ProfileAttrAbstract.convertValueToUrl gives (for example m_purp=on&m_purp1=on).
     */
    public LPResponse editBlock(UserBlock block) {
        // Values must arrive URL-encoded from convertValueToUrl, because queryToParams splits the
        // finished string on & and = and then decodes each value.
        StringBuilder query = new StringBuilder("block=").append(block.name);
        ProfileBlock template = ProfileManager.getBlocks().get(block.name);
        User user = getUser();
        // With a template, every attribute it defines is sent, even those the block lacks. Without
        // one, only the block's own attributes go, with their raw values.
        if (template != null) {
            for (ProfileAttrAbstract attr : template.getElements().values()) {
                query.append("&").append(attr.name).append("=").append(attr.convertValueToUrl(user, block.getAttribut(attr.name)));
            }
        } else {
            for (UserBlockAttr attr : block.getListAttr()) {
                query.append("&").append(attr.name).append("=").append(attr.getValue());
            }
        }
        return apiPost(API_EDIT_BLOCK, queryToParams(query.toString()));
    }

    /** Saves nick, sex and birth ("d.m.yyyy") of the user. */
    public LPResponse editMainBlock() {
        // Requires a user in memory or in storage, since a null from getUser would fail at the
        // first field.
        User user = getUser();
        return apiPost(API_EDIT_MAIN_BLOCK, params("nick", user.nick, "sex", String.valueOf(user.sexId), "birth", user.birth));
    }

    /** Saves the "settings" of the user, under the names the profile sends them. */
    public LPResponse editSettingsBlock() {
        // Numbers go as decimal strings and the invisible flag as 1 or 0, so every field is always
        // sent.
        User user = getUser();
        return apiPost(API_EDIT_SETTINGS_BLOCK, params(
                "keeponline", String.valueOf(user.keepOnlineInHours),
                "pushbegin", String.valueOf(user.pushReceiveStartTime),
                "pushend", String.valueOf(user.pushReceiveEndTime),
                "pushnotify", String.valueOf(user.pushNotifyFlags),
                "pushsound", String.valueOf(user.pushSoundFlags),
                "emailnotify", String.valueOf(user.emailNotifyFlags),
                "emailscribe", String.valueOf(user.emailSubscribeFlags),
                "invisible", user.isInvisible ? "1" : "0"));
    }

    /** status is HTML-encoded by the caller. */
    public LPResponse updateStatus(String status) {
        return apiPost(API_UPDATE_STATUS, params("status", status));
    }

    /** action "accept" or "delete"; errno 2 means the event is already gone. */
    public LPResponse onEventAction(String action, long eventId) {
        // The id goes as a decimal string. The caller interprets the errno.
        return apiPost(API_EVENT_ACTION, params("action", action, "id", String.valueOf(eventId)));
    }

    public LPResponse sendPhoneForLive(String phone) {
        return apiPost(API_LIVE_PHONE, params("phone", phone));
    }

    public LPResponse sendCodeForLive(String phone, String code) {
        LPResponse response = apiPost(API_LIVE_CODE, params("phone", phone, "code", code));
        // A confirmed code reloads the own profile. The reload's own result is not returned.
        if (response.ok) {
            initUser();
        }
        return response;
    }

    /** Reply "profile" with the new free_karma state; the caller applies it. */
    public LPResponse requestFreeKarma() {
        // Sent with no parameters.
        return apiPost(API_FREE_KARMA, null);
    }

    public LPResponse updateLocation(long x, long y) {
        // Both coordinates are always sent, even when 0, unlike createNewUser.
        return apiPost(API_UPDATE_LOCATION, params("x", String.valueOf(x), "y", String.valueOf(y)));
    }

    // ---------------------------------------------------------------------------------------------
    // Other users
    // ---------------------------------------------------------------------------------------------

    /** Loads, stores and returns the user with this login; null on failure. */
    public OtherUser loadOtherUser(String login) {
        // Any failure, of the request or of the fill below, returns null, so callers cannot tell
        // the two apart.
        LPResponse response = apiGet(API_USER_PROFILE, params("login", login));
        if (!response.ok) {
            return null;
        }
        // A stored row with this login is reused and refreshed, so repeated loads update one row
        // instead of adding another.
        OtherUser user = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        if (user == null) {
            user = new OtherUser();
        } else {
            user.initORMData();
        }
        if (!user.updateUserData(profileOf(response.jsResponse)).ok) {
            return null;
        }
        // Stored only after a successful fill.
        user.saveUser();
        return user;
    }

    /** Fills the given user in place from the profile of its login. */
    public LPResponse loadOtherUserProfile(OtherUser user) {
        LPResponse response = apiGet(API_USER_PROFILE, params("login", user.login));
        if (!response.ok) {
            return response;
        }
        // Same merging of results as initUser. The user is changed in memory but not stored.
        LPResponse filled = user.updateUserData(profileOf(response.jsResponse));
        return filled.ok ? response : filled;
    }

    /** A geo-chat member's profile: reply "profile". */
    public LPResponse getOtherUserProfile(long chatId, long userId) {
        // Ids go as decimal strings. The reply is returned unparsed.
        return apiGet(API_GEOCHAT_PROFILE, params("chat_id", String.valueOf(chatId), "user_id", String.valueOf(userId)));
    }

    // ---------------------------------------------------------------------------------------------
    // Photos and albums
    // ---------------------------------------------------------------------------------------------

    /** Main album of the user: reply "photos" and "ava_idx". */
    public LPResponse loadUserMainAlbum() {
        LPResponse response = apiGet(API_MAIN_ALBUM, null);
        if (response.ok) {
            // Requires a user from getUser, since the album data is applied to it.
            getUser().initMainAlbum(response.jsResponse);
        }
        return response;
    }

    /** Albums of the user: reply "albums". */
    public LPResponse loadUserAllAlbum() {
        LPResponse response = apiGet(API_ALBUMS, null);
        if (response.ok) {
            getUser().initAllAlbums(response.jsResponse);
        }
        return response;
    }

    /** Albums of another user: reply "albums" (locked albums without "foto"). */
    public LPResponse loadAllAlbum(AbstractUser user) {
        // The albums are applied to the user passed in, which may be anyone with a login.
        LPResponse response = apiGet(API_ALBUMS, params("login", user.login));
        if (response.ok) {
            user.initAllAlbums(response.jsResponse);
        }
        return response;
    }

    /**
     * One album with its photos: reply "albums":[album]. A locked album opened without the right
     * password comes without "foto", which gives errno -10.
     */
    public LPResponse loadCurrentAlbum(AbstractUser user, Album album, String passCRC) {
        // An empty password CRC is left out, which is how an unlocked album is requested.
        LPResponse response = apiGet(API_ALBUM, params("login", user.login, "id", String.valueOf(album.id),
                "pass", emptyToNull(passCRC)));
        if (!response.ok) {
            return response;
        }
        // The user object decides the final result from the album data, including the errno for a
        // locked album.
        return user.initCurrentAlbum(album, response.jsResponse);
    }

    /** The value kept as Album.passCRC and sent as "pass": the CRC32 of the password. */
    public String getAlbumPass(String password) {
        // getValue gives the unsigned 32-bit CRC, so the string is a decimal between 0 and
        // 4294967295.
        CRC32 crc = new CRC32();
        crc.update(password.getBytes());
        return String.valueOf(crc.getValue());
    }

    /**
     * Uploads a JPEG: parts "name", "num" (user album id, 0 = main album) or "sys" (system album
     * id), and the file "addfoto". Reply "id", "intim", "name", "url".
     */
    public LPResponse addPhotoUserAlbum(Album album, File jpeg, String name) {
        // System albums go by their id under "sys". User albums go under "num", where the main
        // album is always 0 whatever its id.
        String albumKey = album.isSystem ? "sys" : "num";
        String albumId = String.valueOf(album.isMain ? 0 : album.id);
        // The array alternates names and values, and the File value is the uploaded part. An
        // absent name is sent as an empty string.
        return httpUtil.sendMultiPart(apiUrl(API_ADD_PHOTO),
                new Object[]{"name", name != null ? name : "", albumKey, albumId, "addfoto", jpeg}, HttpUtil.ADD_FOTO);
    }

    public LPResponse setAvatar(Photo photo) {
        LPResponse response = apiPost(API_SET_AVATAR, params("id", String.valueOf(photo.id)));
        if (response.ok) {
            // Only the user in memory changes. It is not stored here.
            User user = getUser();
            user.avatarPhotoId = photo.id;
            user.avatarURL = photo.mUrl;
        }
        return response;
    }

    public LPResponse hidePhoto(Photo photo, boolean hide) {
        LPResponse response = apiPost(API_HIDE_PHOTO, params("id", String.valueOf(photo.id), "hide", hide ? "1" : "0"));
        if (response.ok) {
            photo.state = hide ? Photo.PHOTO_STATE_HIDDEN : Photo.PHOTO_STATE_NORMAL_AND_VISIBLE;
            // Only photos already stored, that is with a row id, are saved, so a photo held just
            // for display is not inserted.
            if (photo.getId() != null) {
                photo.save();
            }
        }
        return response;
    }

    public LPResponse setThumbnail(Album album, Photo photo) {
        // The album's cover fields change only on success, and the album is stored only if it
        // already has a row.
        LPResponse response = apiPost(API_SET_THUMBNAIL, params("album", String.valueOf(album.id), "id", String.valueOf(photo.id)));
        if (response.ok) {
            album.cover_id = photo.id;
            album.cover = photo.mUrl;
            if (album.getId() != null) {
                album.save();
            }
        }
        return response;
    }

    public LPResponse deletePhotoFromAlbum(Album album, Photo photo) {
        // The main album is sent as 0, as in addPhotoUserAlbum.
        LPResponse response = apiPost(API_DELETE_PHOTO, params("album", String.valueOf(album.isMain ? 0 : album.id),
                "id", String.valueOf(photo.id)));
        if (response.ok) {
            // The photo is dropped from the album's list and, if it was stored, from the database.
            album.deletePhotoById(photo.id);
            if (photo.getId() != null) {
                photo.delete();
            }
        }
        return response;
    }

    /** Puts the photo into the trends gallery with a notice; the place is paid with "up". */
    public LPResponse setGoTrendPhoto(int photoId, String notice) {
        // A null notice is left out.
        return apiPost(API_GO_TREND_PHOTO, params("id", String.valueOf(photoId), "notice", notice));
    }

    // ---------------------------------------------------------------------------------------------
    // Search, lists, contacts
    // ---------------------------------------------------------------------------------------------

    /** Search with the params of SearchManager (p, pol, spol, bage, tage, ...): "data", "more". */
    public LPResponse loadPeopleOther(List<? extends NameValuePair> params) {
        // The caller's list is copied without null values before sending.
        return apiGet(API_SEARCH, copyParams(params));
    }

    /** Trends gallery: "gallery". */
    public LPResponse loadGalleryNew() {
        return apiGet(API_GALLERY, null);
    }

    /** Promo list: "data" with "dom2_score". */
    public LPResponse loadDom2promo() {
        return apiGet(API_DOM2PROMO, null);
    }

    /** Location suggestions: filterType 5 cities, 9 any; reply "geo". */
    public LPResponse loadLocation(int filterType, String query) {
        return apiGet(API_LOCATION, params("filterType", String.valueOf(filterType), "query", query));
    }

    /** Contact list: type 0 all, 1 online, 2 new messages, 3 favourites; "user", "has_more". */
    public LPResponse loadContacts(int type, int offset, int limit) {
        // Paging is by offset and limit rather than by page number, unlike loadSympathy.
        return apiGet(API_CONTACTS, params("type", String.valueOf(type), "offset", String.valueOf(offset), "limit", String.valueOf(limit)));
    }

    /** The contact with this login: "user":[contact]. */
    public LPResponse loadContacts(String login) {
        return apiGet(API_CONTACTS, params("login", login));
    }

    /** dir "fav", "blk", "del" or "res" (restore). */
    public LPResponse moveToDir(String login, String dir) {
        // The server acts on the dir value. Nothing is changed locally.
        return apiPost(API_MOVE_TO_DIR, params("login", login, "dir", dir));
    }

    /** reason is 1-based. */
    public LPResponse complain(String login, int reason, String text) {
        return apiPost(API_COMPLAIN, params("login", login, "reason", String.valueOf(reason), "text", text));
    }

    public LPResponse saveCampaignAnswer(int campaignId, int answer) {
        return apiPost(API_CAMPAIGN_ANSWER, params("campaignId", String.valueOf(campaignId), "answer", String.valueOf(answer)));
    }

    /** like 1 like, 2 unlike; reply "own_like". */
    public LPResponse setLike(String login, int like, int photoId) {
        // photoId is always sent, even when 0.
        return apiPost(API_LIKE, params("login", login, "like", String.valueOf(like), "photoId", String.valueOf(photoId)));
    }

    /** type 1/2/3 views today/week/month, 4 I liked, 5 liked me, 6 mutual; "data", "more". */
    public LPResponse loadSympathy(int type, int page) {
        return apiGet(API_SYMPATHY, params("type", String.valueOf(type), "page", String.valueOf(page)));
    }

    /** Gifts a user received: "gifts", "more". */
    public LPResponse getUserGiftList(String login, int offset, int limit) {
        return apiGet(API_GIFTS, params("login", login, "offset", String.valueOf(offset), "limit", String.valueOf(limit)));
    }

    // ---------------------------------------------------------------------------------------------
    // Private messages
    // ---------------------------------------------------------------------------------------------

    /** History with a user: "messages", "has_more". */
    public LPResponse loadMessages(String login, int offset, int limit) {
        // Same offset and limit paging as loadContacts.
        return apiGet(API_MESSAGES, params("login", login, "offset", String.valueOf(offset), "limit", String.valueOf(limit)));
    }

    /**
     * Sends the text and attachments (the JSON array of ChatMessage.attachData) of a message;
     * reply "time", "mid", "muid". errno 16 carries a captcha, errno 2 drops the message.
     */
    public LPResponse sendMessage(String login, ChatMessage message, String captchaToken, String captchaCode) {
        // Optional fields drop out: no attachments, the ad flag off, or empty captcha fields are
        // not sent.
        return apiPost(API_SEND_MESSAGE, params("login", login, "msg", message.message,
                "attach", emptyToNull(message.attachData),
                "ad", message.adSupported ? "1" : null,
                "capserv", emptyToNull(captchaToken),
                "capcode", emptyToNull(captchaCode)));
    }

    public LPResponse markAllMessagesAsReaded(String login) {
        return apiPost(API_MARK_READ, params("login", login));
    }

    // ---------------------------------------------------------------------------------------------
    // Geo chats
    // ---------------------------------------------------------------------------------------------

    /** type 1 the chats of the user, 2 chats near; "chats", "may_create". */
    public LPResponse loadGeoChatList(int type) {
        // Returned unparsed. getInvolvedGeoChatsNumber counts the "chats" array of type 1.
        return apiGet(API_GEOCHATS, params("type", String.valueOf(type)));
    }

    /** "messages", "has_more" and the state of the user in the chat. */
    public LPResponse loadGeoChatMessages(long chatId, int offset, int limit) {
        return apiGet(API_GEOCHAT_MESSAGES, params("chat_id", String.valueOf(chatId), "offset", String.valueOf(offset), "limit", String.valueOf(limit)));
    }

    /** Sends text and attachments (GeoChatMessage.attachData); reply "mess", "needpay_karma", ... */
    public LPResponse sendGeoChatMessage(long chatId, GeoChatMessage message, int flag) {
        return apiPost(API_GEOCHAT_SEND, params("chat_id", String.valueOf(chatId), "msg", message.msg,
                "attach", emptyToNull(message.attachData), "flag", String.valueOf(flag)));
    }

    /** Called from the UI thread: the request runs in the background. */
    public void markAllGeoChatMessagesAsReaded(final long chatId) {
        // The result is discarded, so a failed mark is neither reported nor retried.
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                return apiPost(API_GEOCHAT_MARK_READ, params("chat_id", String.valueOf(chatId)));
            }
        }.executeInThreadPool();
    }

    /**
     * sexSearch 0 any, 1 men, 2 women, 3 both; systemCoverId is 1-based. Reply "chat_id" and
     * "needpay" (1: the chat is paid with "crgchat"); errno 8 needs premium, 4 can't create.
     */
    public LPResponse createGeoChat(String title, int colorIndex, int sexSearch, int minAge, int maxAge,
                                    int customCoverId, boolean anonymous, int systemCoverId) {
        // Every field is sent, with booleans as 1 or 0 and numbers as decimal strings.
        return apiPost(API_GEOCHAT_CREATE, params("title", title, "colorIndex", String.valueOf(colorIndex),
                "sexSearch", String.valueOf(sexSearch), "minAge", String.valueOf(minAge), "maxAge", String.valueOf(maxAge),
                "customCoverId", String.valueOf(customCoverId), "anonymous", anonymous ? "1" : "0",
                "systemCoverId", String.valueOf(systemCoverId)));
    }

    /** customCoverId -1 keeps the cover. Reply "needpay_karma", "karmacost". */
    public LPResponse editGeoChat(long chatId, String title, int customCoverId, int systemCoverId) {
        // customCoverId and systemCoverId are both always sent, even when the cover is kept.
        return apiPost(API_GEOCHAT_EDIT, params("chat_id", String.valueOf(chatId), "title", title,
                "customCoverId", String.valueOf(customCoverId), "systemCoverId", String.valueOf(systemCoverId)));
    }

    public LPResponse geoChatLeaveChat(long chatId) {
        return apiPost(API_GEOCHAT_LEAVE, params("chat_id", String.valueOf(chatId)));
    }

    /** chatId 0 sets the user's own geo-chat avatar; photoId 0 removes it. */
    public LPResponse geoChatSetAvatar(long chatId, int photoId) {
        return apiPost(API_GEOCHAT_AVATAR, params("chat_id", String.valueOf(chatId), "photoId", String.valueOf(photoId)));
    }

    public LPResponse geoChatBlockUser(long chatId, long userId) {
        return apiPost(API_GEOCHAT_BLOCK, params("chat_id", String.valueOf(chatId), "user_id", String.valueOf(userId)));
    }

    public LPResponse geoChatDatingUser(long chatId, long userId) {
        return apiPost(API_GEOCHAT_DATING, params("chat_id", String.valueOf(chatId), "user_id", String.valueOf(userId)));
    }

    public LPResponse geoChatModerator(long chatId, long userId, boolean makeModerator) {
        // Sent as 1 to grant moderator rights and 0 to take them away.
        return apiPost(API_GEOCHAT_MODERATOR, params("chat_id", String.valueOf(chatId), "user_id", String.valueOf(userId),
                "moder", makeModerator ? "1" : "0"));
    }

    /** Invites a member of one geo chat (chat_id, user_id) into another (chat_id_to). */
    public LPResponse geoChatInviteChatFromGeoChat(long fromChatId, long userId, long toChatId) {
        return apiPost(API_GEOCHAT_INVITE, params("chat_id", String.valueOf(fromChatId), "user_id", String.valueOf(userId),
                "chat_id_to", String.valueOf(toChatId)));
    }

    /** Invites a contact (login) into a geo chat (chat_id_to). */
    public LPResponse geoChatInviteChatFromMessages(long toChatId, String login) {
        return apiPost(API_GEOCHAT_INVITE, params("chat_id_to", String.valueOf(toChatId), "login", login));
    }

    /** Joins a chat after an invite; errno 4 means already a member. Reply "chat". */
    public LPResponse registerInGeoChatAfterInvite(long chatId, String csum) {
        // An empty csum is left out.
        return apiPost(API_GEOCHAT_REGISTER, params("chat_id", String.valueOf(chatId), "csum", emptyToNull(csum)));
    }

    /** Counts the geo chats the user is in and reports it on the UI thread. */
    public void getInvolvedGeoChatsNumber(final OnGetInvolvedGeoChatsNumberListener listener) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                // Type 1 is the user's own chats.
                return loadGeoChatList(1);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                // A failed request never calls the listener. A reply without "chats" reports 0.
                if (response.ok && listener != null) {
                    JSONArray chats = response.jsResponse.optJSONArray("chats");
                    listener.onComplete(chats != null ? chats.length() : 0);
                }
            }
        }.executeInThreadPool();
    }

    /** Imports phone numbers (phones may be null: only the own phone) to invite into a chat. */
    public LPResponse phonesListImport(List<String> phones, String ownPhone, long chatId) {
        // Phones are joined with commas, so ["a", "b"] becomes "a,b". A null list leaves the field
        // out.
        return apiPost(API_PHONES_IMPORT, params("phones", phones != null ? TextUtils.join(",", phones) : null,
                "phone", ownPhone, "chat_id", String.valueOf(chatId)));
    }

    // ---------------------------------------------------------------------------------------------
    // Dictionary
    // ---------------------------------------------------------------------------------------------

    /**
     * Loads the constant dictionary (the reply itself: gifts, sticks, covers, purse, service,
     * rulezconst, campaign, var), keeps and stores it, and builds the gift, sticker and cover maps.
     */
    public void getConstantDictionaryAsync() {
        // Check and set happen under one lock. Of two quick calls, only the first starts a load,
        // and the second returns at once without waiting for it.
        synchronized (this) {
            if (dictionaryLoading) {
                return;
            }
            dictionaryLoading = true;
        }
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                try {
                    LPResponse response = apiGet(API_CONSTANTS, null);
                    if (response.ok) {
                        LPApplication app = LPApplication.getInstance();
                        // The parsed reply is kept in memory and its raw text stored before the
                        // gift, sticker and cover maps are rebuilt.
                        LPApplication.constantDictionary = response.jsResponse;
                        Settings.putConstDictionary(response.strServerResponse);
                        app.getGiftData();
                        app.getStickerData();
                        app.getCoverData();
                    }
                    return response;
                } finally {
                    // Cleared in finally, so even an exception lets the next call load again.
                    synchronized (AccountService.this) {
                        dictionaryLoading = false;
                    }
                }
            }
        }.executeInThreadPool();
    }

    // ---------------------------------------------------------------------------------------------
    // Payments and premium
    // ---------------------------------------------------------------------------------------------

    /**
     * Buys a service from the wallet balance ("elite", "elite_trial", "karma", "gift", "sticks",
     * "up", "crgchat") with its params. Called from the UI thread. Low balance (errno 17) opens
     * the premium popup for "elite"/"elite_trial" and the wallet for the rest.
     */
    public void makePaymentServiceRequest(final View view, final String service, List<? extends NameValuePair> params) {
        // The params are copied on the calling thread, so later changes to the caller's list do
        // not reach the request. The same copy is handed on to the premium popup or the wallet.
        final ArrayList<NameValuePair> serviceParams = copyParams(params);
        if (view != null) {
            // The button stays disabled until the reply arrives, so a second tap cannot start a
            // second payment.
            view.setEnabled(false);
        }
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                // The service name goes first, then the service's own params.
                return payAndReloadUser(API_PAY_SERVICE, params("service", service), serviceParams);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (view != null) {
                    view.setEnabled(true);
                }
                if (response.ok) {
                    LPApplication.getInstance().showToast(paidText(service), Toast.LENGTH_LONG);
                    updateCurrentScreen();
                } else if (response.errno == LPResponse.MAPI_LOW_BALANCE) {
                    if ("elite".equals(service) || "elite_trial".equals(service)) {
                        showBuyPremiumPopup(serviceParams);
                    } else {
                        showWallet(WalletHelper.WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT, service, serviceParams);
                    }
                } else if (response.strErr != null) {
                    LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                }
            }
        }.executeInThreadPool();
    }

    /** Posts a payment with the service's own parameters and, once paid, reloads the own profile. */
    private LPResponse payAndReloadUser(String api, ArrayList<NameValuePair> p, ArrayList<NameValuePair> serviceParams) {
        // p is changed in place. Both callers build it fresh with params.
        if (serviceParams != null) {
            p.addAll(serviceParams);
        }
        LPResponse response = apiPost(api, p);
        // Every successful payment reloads the own profile, so the balance and paid features shown
        // are current. The reload's result is ignored.
        if (response.ok) {
            initUser();
        }
        return response;
    }

    /**
     * Sends a Google Play purchase (sku, token) for the service to the server, or, with no sku,
     * completes a service paid for by a wallet top-up. code: 3 leftover in-app purchase, 5 a
     * purchase just made, 10 leftover subscription. Called from the UI thread.
     */
    public void makePaymentConfirmation(final String service, final String sku, final String token,
                                        final PopupWindow popup, final View root, final Purchase purchase,
                                        final int code, ArrayList<NameValuePair> initParams) {
        // Copied before the background task starts, like the params of makePaymentServiceRequest.
        final ArrayList<NameValuePair> serviceParams = copyParams(initParams);
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                // code goes as a decimal string. A null sku or token drops out, which gives the
                // wallet top-up form.
                return payAndReloadUser(API_PAY_CONFIRM, params("service", service, "sku", sku, "token", token, "code", String.valueOf(code)), serviceParams);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                // The payment screen's buttons come back and its progress hides whatever the
                // outcome.
                if (root != null) {
                    LPApplication.getInstance().setEnabledButtonsState(root, true, false);
                    View progress = root.findViewById(R.id.payment_process_progress);
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }
                if (response.ok) {
                    LPApplication.getInstance().showToast(paidText(service), Toast.LENGTH_LONG);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    updateCurrentScreen();
                } else if (code == 5 && response.strErr != null) {
                    LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                }
            }
        }.executeInThreadPool();
    }

    /** Mobile payment: the server asks the operator to charge the phone. Reply "error" on failure. */
    public LPResponse requestPaymentWithPhoneNumber(String phone, String price, String service, String track) {
        // All four fields are passed through as given.
        return apiPost(API_PAY_PHONE, params("phone", phone, "price", price, "service", service, "track", track));
    }

    /**
     * Card payment: reply "bill_id", "merchant_id", "callback_url" for the card form, or, with the
     * saved card (useRecurrent), errno 0 when charged.
     */
    public LPResponse requestPaymentWithCreditCard(String price, String service, String track, boolean useRecurrent) {
        // The recurrent flag is always sent, as 1 or 0.
        return apiPost(API_PAY_CARD, params("price", price, "service", service, "track", track,
                "recurrent", useRecurrent ? "1" : "0"));
    }

    /** Buys the premium subscription GOOGLE_SKU_SUBS_LIST[skuIndex] on Google Play. */
    public void runBuyPremiumPlayGoogleSequence(final PopupWindow popup, int skuIndex, boolean unused,
                                                final ArrayList<NameValuePair> statParams) {
        // Prefers the home screen and falls back to the screen on top.
        Activity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            activity = currentActivity.get();
        }
        // Needs the billing helper, vending readiness and a screen. Otherwise a toast explains
        // that the store is missing.
        if (LPApplication.mHelper == null || !LPApplication.isGoogleVendingReady || activity == null) {
            LPApplication.getInstance().showToast(R.string.err_play_google_is_absent, Toast.LENGTH_LONG);
            return;
        }
        // A purchase flow already running makes this call do nothing, with no message.
        if (LPApplication.mHelper.isAsyncInProgress()) {
            return;
        }
        // skuIndex must be a valid index of GOOGLE_SKU_SUBS_LIST. It also serves as the request
        // code of the purchase flow.
        String sku = LPApplication.GOOGLE_SKU_SUBS_LIST[skuIndex];
        LPApplication.mHelper.launchPurchaseFlow(activity, sku, skuIndex, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    // Every failure except response -1005 shows the market error with its message.
                    if (result.getResponse() != -1005) {
                        LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.err_market_error)
                                + "\n(" + result.getMessage() + ")", Toast.LENGTH_LONG);
                    }
                    return;
                }
                // A successful subscription is confirmed as "elite" with code 10 and the
                // statistics params.
                makePaymentConfirmation("elite", purchase.getSku(), purchase.getToken(), popup, null, purchase, 10, statParams);
            }
        }, "");
    }

    /** Records a step of the premium purchase (params origin, event, login, track, value, type...). */
    public void addPremiumStatistic(ArrayList<NameValuePair> statParams) {
        // Copied on the calling thread. The result of the background request is not used.
        final ArrayList<NameValuePair> p = copyParams(statParams);
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                return apiPost(API_PREMIUM_STAT, p);
            }
        }.executeInThreadPool();
    }

    /**
     * Returns what opens the premium purchase popup; with a popup and a button id, the button of
     * that popup also opens it (closing the popup first).
     */
    public Runnable setBuyPremiumListener(final PopupWindow popup, int viewId, boolean unused, List<? extends NameValuePair> params) {
        // Copied once and shared by the returned Runnable and the button listener.
        final ArrayList<NameValuePair> statParams = copyParams(params);
        final Runnable openPremium = new Runnable() {
            @Override
            public void run() {
                showBuyPremiumPopup(statParams);
            }
        };
        // Buttons are wired only when both a popup and a non-zero id are given. The Runnable is
        // returned either way.
        if (popup != null && viewId != 0) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    openPremium.run();
                }
            };
            // The listener is registered with the LPPopupWindow when the popup is one, and also
            // set on the button found now if the content already holds it.
            if (popup instanceof LPPopupWindow) {
                ((LPPopupWindow) popup).addViewListener(viewId, listener);
            }
            View button = popup.getContentView() != null ? popup.getContentView().findViewById(viewId) : null;
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
        return openPremium;
    }

    /** Opens the wallet to top it up. */
    public void showRefillWallet() {
        // Normal mode carries no service and no params, so nothing is bought after the top-up.
        showWallet(WalletHelper.WALLET_MODE_NORMAL, null, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications, statistics, votes
    // ---------------------------------------------------------------------------------------------

    /**
     * key "fb_token", "appactivity" or "paysource". From the UI thread the request runs in the
     * background and errno 23 (in process) comes back at once.
     */
    public LPResponse sendServerNotify(final String key, final String value) {
        // On the main thread, the request is posted to the background and an in-process reply
        // comes back at once. On any other thread, it runs here and its real reply is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new LPAsyncTask<Void, Void, LPResponse>(null) {
                @Override
                protected LPResponse doInBackground(Void... voids) {
                    return apiPost(API_NOTIFY, params("key", key, "value", value));
                }
            }.executeInThreadPool();
            return new LPResponse(LPResponse.MAPI_REQUEST_IN_PROCESS, "", null);
        }
        return apiPost(API_NOTIFY, params("key", key, "value", value));
    }

    /** Like sendServerNotify, about a bot user (botType 10 winked, 6 fake); runs in the background. */
    public void sendBotServerNotify(final String key, final String value, final String login, final String botType) {
        // Always runs in the background, whatever the calling thread, and its reply is discarded.
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... voids) {
                return apiPost(API_BOT_NOTIFY, params("key", key, "value", value, "login", login, "botType", botType));
            }
        }.executeInThreadPool();
    }

    /** A JSON array of push-open records; errno 3 drops the batch. */
    public LPResponse sendStatistics(String jsonArray) {
        // The array text goes as a single "data" field. The caller handles the errno.
        return apiPost(API_STATISTICS, params("data", jsonArray));
    }

    public LPResponse voteApp(int rating, String comment) {
        return apiPost(API_VOTE, params("rating", String.valueOf(rating), "comment", comment));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private static String apiUrl(String api) {
        // Plain concatenation. Paths have no leading slash, so the base must end with one.
        return LPApplication.BASE_SERVER_API_URL + api;
    }

    /**
     * false asks HttpUtil for a GET, and apiPost below passes true for a POST.
     */
    private LPResponse apiGet(String api, ArrayList<NameValuePair> params) {
        return httpUtil.httpRequestWrapper(apiUrl(api), params, false);
    }

    private LPResponse apiPost(String api, ArrayList<NameValuePair> params) {
        return httpUtil.httpRequestWrapper(apiUrl(api), params, true);
    }

    /** Name/value pairs from alternating arguments; pairs with a null value are left out. */
    private static ArrayList<NameValuePair> params(String... nameValues) {
        ArrayList<NameValuePair> list = new ArrayList<>();
        // Walks the arguments two at a time, and a trailing name without a value is ignored. For
        // example, ("a", "1", "b", null) gives just a=1.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                list.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
            }
        }
        return list;
    }

    /** A copy without the pairs whose value is null, as params() leaves them out. */
    private static ArrayList<NameValuePair> copyParams(List<? extends NameValuePair> params) {
        // A null list stays null rather than becoming an empty one.
        if (params == null) {
            return null;
        }
        ArrayList<NameValuePair> list = new ArrayList<>();
        for (NameValuePair pair : params) {
            // The pair objects are reused, not copied.
            if (pair.getValue() != null) {
                list.add(pair);
            }
        }
        return list;
    }

    /** Splits "a=1&b=2" (URL-encoded values) into pairs. */
    private static ArrayList<NameValuePair> queryToParams(String query) {
        ArrayList<NameValuePair> list = new ArrayList<>();
        // Empty pieces from "&&" or a trailing "&" are skipped, and a name without "=" gets an
        // empty value. For example, "block=main&x=a%20b&y" gives block=main, x="a b" and y="".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            // A value that fails to decode is logged and sent as it arrived.
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            list.add(new BasicNameValuePair(name, value));
        }
        return list;
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /** A user object of a reply: its "profile", or the reply itself when it has none. */
    private static JSONObject profileOf(JSONObject reply) {
        // Lets the same parsing serve replies that nest the profile and replies that are the
        // profile.
        JSONObject profile = reply.optJSONObject("profile");
        return profile != null ? profile : reply;
    }

    /**
     * Applies the own profile to the user in memory, to the stored one with that login, or to a
     * new one, and stores it.
     */
    private synchronized LPResponse fillOwnUser(JSONObject profile) {
        // Synchronized, so two profile loads at once cannot both create a new row for the same
        // login. The profile structure is built first if it is still empty.
        if (ProfileManager.getBlocks().isEmpty()) {
            ProfileManager.initProfileStructure();
        }
        // A profile without a login gives an empty string, which matches only a user whose login
        // is empty.
        String login = profile.optString("login", "");
        User user = mUser;
        // An in-memory user whose stored row has gone is dropped, so it is not saved back after
        // the database was cleared.
        if (user != null && user.getId() != null && Model.load(User.class, user.getId()) == null) {
            user = null; // its row was wiped (clearDBandMaps)
        }
        // A different login switches to that login's stored user or a new one, so one account's
        // data is never written onto another's.
        if (user == null || !login.equals(user.login)) {
            user = new Select().from(User.class).where("login = ?", login).executeSingle();
            if (user == null) {
                user = new User();
            } else {
                user.initORMData();
            }
        }
        // A failed fill returns before anything is stored, and mUser stays as it was.
        LPResponse result = user.updateUserData(profile);
        if (!result.ok) {
            return result;
        }
        // Stored first, then made the current user, then the session is marked logged in.
        user.saveUser();
        mUser = user;
        Settings.setLoggedIn(true);
        return result;
    }

    /** After a failed re-login: the home screen's own logout, back to the login screen. */
    private void runLogout() {
        // Does nothing when there is no home screen.
        final UserHomeActivity home = UserHomeActivity.getInstance();
        if (home == null) {
            return;
        }
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the task only while it is pending, so repeated failed re-logins do not
                // run it twice.
                if (home.logoutTask != null && home.logoutTask.getStatus() == android.os.AsyncTask.Status.PENDING) {
                    home.logoutTask.executeInThreadPool();
                }
            }
        });
    }

    /**
     * Maps the service name to its success message. Unknown services get the generic paid message.
     */
    private static String paidText(String service) {
        LPApplication app = LPApplication.getInstance();
        if ("elite".equals(service) || "elite_trial".equals(service)) {
            return app.getString(R.string.str_become_star_success);
        }
        if ("sticks".equals(service)) {
            return app.getString(R.string.str_sticker_set_buy_success);
        }
        if ("wallet".equals(service)) {
            return app.getString(R.string.str_account_payment_confirmed);
        }
        return app.getString(R.string.str_account_service_paid);
    }

    /** Redraws the screen on top of the home screen after the user changed. */
    private static void updateCurrentScreen() {
        // Needs both the home screen and its current fragment, otherwise nothing is redrawn.
        if (UserHomeActivity.getInstance() != null && UserHomeActivity.fragment != null) {
            UserHomeActivity.fragment.updateUI();
        }
    }

    /** Opens WalletFragment on the home screen. */
    private static void showWallet(final int mode, final String service, final ArrayList<NameValuePair> params) {
        // Callers may be on any thread. The fragment is always added on the home screen's UI
        // thread.
        final UserHomeActivity home = UserHomeActivity.getInstance();
        if (home == null) {
            return;
        }
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WalletFragment wallet = new WalletFragment();
                wallet.setWalletMode(mode, service, params);
                UserHomeActivity.addFragment(wallet, UserHomeActivity.WALLET_TAG, false);
            }
        });
    }

    /** Opens the premium purchase popup (BuyPremiumHelper) on the home screen. */
    private void showBuyPremiumPopup(final ArrayList<NameValuePair> statParams) {
        // Callers may be on any thread. The popup is always built on the home screen's UI thread.
        final UserHomeActivity home = UserHomeActivity.getInstance();
        if (home == null) {
            return;
        }
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LPPopupWindow popup = LPApplication.getInstance().showFullScreenPopup(home,
                        R.id.buy_premium_popup, R.layout.popup_buy_premium, null, null);
                // The helper that fills the popup is created inside this listener, with a fresh
                // user from getUser each time it fires, and it opens the payment-method page.
                popup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                    @Override
                    public void onConfigurationChanged() {
                        BuyPremiumHelper helper = new BuyPremiumHelper(home, popup.getContentView(), getUser(), popup,
                                statParams != null ? statParams : new ArrayList<NameValuePair>());
                        helper.switchBuyPremiumPage(BuyPremiumHelper.SELECT_BUY_PREMIUM_METHOD);
                    }
                });
                // The configuration listener is attached before show.
                popup.show();
            }
        });
    }
}
