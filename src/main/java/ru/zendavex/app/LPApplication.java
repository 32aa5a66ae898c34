/*
 * Sets up the app process and then serves as a shared hub for it. onCreate reads display metrics,
 * locale and the server URL on the main thread, then starts a worker thread that sets up
 * analytics, attribution, billing and image loading. Activities drive the lifecycle through
 * init(), setResumed() and refreshUser(). These move an atomic status through the APP_STATUS_*
 * values and, on resume, reload the user and restart location updates. Public static fields and
 * maps hold process-wide state that other classes read directly: display metrics, gift, sticker
 * and cover catalogs parsed from a cached constant dictionary, chat caches and popup state. The
 * remaining methods are helpers for lazily built services, HTTP clients, toasts, snackbars,
 * popups, keyboard and bar sizing, and text formatting.
 */
package ru.zendavex.app;

import ru.dom2.app.R;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.backend.LongPollingObservable;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.data.cover.CoverSet;
import ru.zendavex.data.gift.Gift;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.LPDrawer;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.GeoLocationService;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.vending.IabHelper;
import ru.zendavex.utill.vending.IabResult;
import ru.zendavex.utill.vending.Inventory;
import ru.zendavex.utill.vending.Purchase;

/**
 * Extends the ActiveAndroid Application base class, whose onCreate runs through super.onCreate()
 * before this class's own setup. The single process-wide object is reached through getInstance()
 * by code that has no Context at hand.
 */
public class LPApplication extends Application {

    static {
        // Assigned before the field's declaration further down. Because that declaration has no
        // initializer, this value survives class initialization and stays the user-agent version
        // until getHttpClient overwrites it from manifest meta-data.
        USER_AGENT_VERSION = "2.84.14";
    }

    private static final String TAG = "LPApplication";

    public static final String PREF_NOTIFICATION = "notification";
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";

    /**
     * onCreate sets this to Russian. It changes to the device locale, or to en-GB, only when
     * isThisDom2App() returns false.
     */
    public static Locale currentLocale;
    public static Configuration currentConfig;
    /**
     * Taken from the resource configuration in onCreate. switchStatusBarVisibility and
     * getSearchWidthPixels branch on it to decide drawer locking and drawer width.
     */
    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static int currentRequestedOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static boolean justRegistered;
    /**
     * showPopup and showFullScreenPopup set this field and popupWindowInProgress together, and
     * their default dismiss listener clears both.
     */
    public static LPPopupWindow currentPopupWindow;
    public static boolean popupWindowInProgress;
    /**
     * Assumed true until the startup thread asks Play services. setupGoogleVending returns at once
     * while this is false, so no billing helper is built.
     */
    public static boolean isGooglePlayServicesAvailable = true;

    public static boolean isTablet;
    public static double deviceDiagonalInInch;
    /**
     * Filled by detectTabletDevice in onCreate. convertDPtoPX, isPortrait, getStatusBarHeight and
     * the search-width helpers dereference it, so they need onCreate to have run first.
     */
    public static DisplayMetrics displayMetrics;
    /**
     * Read on the startup thread, so it is null until that thread reaches it. android_id_md5 stays
     * null when the platform returns no ID.
     */
    public static String android_id;
    public static String android_id_md5;
    public static boolean isKeyboardAppearPortrait;
    public static boolean isKeyboardAppearLandscape;
    /**
     * Parsed in init() from the JSON cached by Settings. getGiftData, getStickerData and
     * getCoverData each read one section of it: gifts, sticks and covers.
     */
    public static JSONObject constantDictionary;

    /**
     * Replaced in onCreate, either by the resource URL or by a stored URL that passes the referrer
     * check there.
     */
    public static String BASE_SERVER_API_URL = "";
    public static String APP_VERSION = "2.0.0";
    public static String USER_AGENT_VERSION;

    public static int MAX_PEOPLE_NEAR_ME_COUNT = 35;
    public static final long SHOW_VOTE_TIME_INTERVAL = 86400000; //24 hour in ms
    public static final long SHOW_GEO_CHAT_AD_INTERVAL = 7200000; //2 hour in ms
    public static final long FREE_PREMIUM_SHOW_TIME_INTERVAL = 54000000; //15 hour in ms

    private static final String TRACKING_PREF_KEY = "trackingPreference";

    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";

    /**
     * Assigned on the startup thread. sendFireBaseEvent and setUserDataForAnalytics both
     * dereference it.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    // Fallback status bar heights by screen density:
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    public static final int APP_STATUS_UNKNOWN = 0;   // App was just created
    public static final int APP_STATUS_INIT = 1;      // App initialized successfully
    /**
     * Any status at or above this value, USER_AUTH or PAUSED, counts as authorized in setResumed,
     * resume and refreshUser.
     */
    public static final int APP_STATUS_USER_AUTH = 2; // User already authorized
    public static final int APP_STATUS_PAUSED = 4;    // Activity was paused
    /**
     * Lower than APP_STATUS_UNKNOWN, so every comparison in this class treats it as neither
     * initialized nor authorized; init() still requests the dictionary for it.
     */
    public static final int APP_STATUS_STUB = -1;

    /**
     * Column count for search result grids. onCreate raises it to 5 when the device is flagged as
     * a tablet.
     */
    public static int SEARCH_COLUMNS_COUNT = 4;

    public static Map<String, Integer> zodiacMap = new HashMap<String, Integer>();
    /**
     * The outer key is a Long chat key, and the inner TreeMap keeps that chat's messages sorted by
     * their Long key. clearDBandMaps empties this map and the chat caches below it.
     */
    public static Map<Long, TreeMap<Long, GeoChatMessage>> geoChatMap = new HashMap<Long, TreeMap<Long, GeoChatMessage>>(); // Геочаты
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<Integer, ArrayList<OtherUser>>();// Пользователи чатов
    public static Map<Integer, ArrayList<GeoChat>> geoChatListMap = new HashMap<Integer, ArrayList<GeoChat>>(); // Чаты поблизости
    public static Map<Integer, ArrayList<OtherUser>> chatSympathyMap = new HashMap<Integer, ArrayList<OtherUser>>();// Эти пользователи искали твоей симпатии
    public static Map<Integer, Integer> chatSympathyPageMap = new HashMap<Integer, Integer>();// Эти пользователи искали твоей симпатии count
    public static Map<Integer, ArrayList<OtherUser>> chatViewsMap = new HashMap<Integer, ArrayList<OtherUser>>();// Эти пользователи смотрели твой профиль
    public static Map<Integer, Integer> chatViewsPageMap = new HashMap<Integer, Integer>();// Эти пользователи смотрели твой профиль count

    public static ArrayList<OtherUser> dom2userArray = new ArrayList<OtherUser>();

    /**
     * TreeMaps keep gifts and groups in ascending id order. getGiftData clears and refills the
     * first two maps, while group names are only overwritten per id.
     */
    public static Map<Integer, Gift> giftMap = new TreeMap<Integer, Gift>();
    public static Map<Integer, ArrayList<Gift>> giftGroupMap = new TreeMap<Integer, ArrayList<Gift>>();
    public static Map<Integer, String> giftGroupNameMap = new TreeMap<Integer, String>();

    /**
     * Rebuilt by getStickerData. stickerMap indexes every sticker of every set by sticker id, so
     * lookups need no set id.
     */
    public static Map<Integer, Sticker> stickerMap = new TreeMap<Integer, Sticker>();
    public static Map<Integer, StickerSet> stickerSetMap = new TreeMap<Integer, StickerSet>();

    /**
     * Rebuilt by getCoverData. Covers are indexed by their own id, and sets by set id.
     */
    public static Map<Integer, Cover> coverMap = new TreeMap<Integer, Cover>();
    public static Map<Integer, CoverSet> coverSetMap = new TreeMap<Integer, CoverSet>();

    public static int ANGEL_GUARDIAN_SKU_DAYS = 90;
    public static int ANGEL_GUARDIAN_SKU_INDEX = 7;

    public static final int SKU_MONTH_STAR_SUBSCRIBE_MAN_TRIAL = 8;//starman trial
    public static final int SKU_MONTH_STAR_SUBSCRIBE_WOMAN_TRIAL = 8;

    /************************************************************************/
    public static final int PUSH_TYPE_NONE = 0;
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_LIKES = 2;
    public static final int PUSH_TYPE_VIEWS = 3;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    public static final int PUSH_TYPE_SINGLE_LIKES = 6;
    public static final int PUSH_TYPE_MEETING = 7;
    public static final int PUSH_TYPE_POPUP = 8;
    public static final int PUSH_TYPE_CUSTOM = 9;
    public static final int PUSH_TYPE_UNKNOWN = 10;
    public static final int PUSH_TYPE_INVITE = 11;
    public static final int PUSH_TYPE_NEW_STREAM = 20;
    public static final String FIREBASE_PUSH_STREAM_TYPE_1 = "broadcaster_login";
    public static final String FIREBASE_PUSH_STREAM_TYPE_2 = "open_point";
    public static final String STREAM_OPEN_POINT_START_BROADCAST = "start_broadcast";
    public static final String STREAM_OPEN_POINT_BROADCAST_LIST = "broadcast_list";
    /************************************************************************/
    public static final String DEEP_LINK_FIELD_TYPE = "pushtype";
    public static final String DEEP_LINK_FIELD_CID = "cid";
    public static final String DEEP_LINK_FIELD_STREAM_ID = "translation";
    public static final String DEEP_LINK_FIELD_STREAM_CHAT_ID = "chat_id";
    public static final String DEEP_LINK_FIELD_LOGIN = "login";
    public static final String DEEP_LINK_FIELD_ENTRY = "entry";
    public static final String DEEP_LINK_NODE_USER = "user";
    public static final String DEEP_LINK_NODE_ACTION = "action";
    public static final String DEEP_LINK_NODE_CHAT = "chat";
    public static final String DEEP_LINK_EDGE_VIEW = "view";
    public static final String DEEP_LINK_EDGE_PAGE = "page";
    public static final String DEEP_LINK_EDGE_PHOTOS = "photos";
    public static final String DEEP_LINK_EDGE_MESSAGES = "messages";
    public static final String DEEP_LINK_EDGE_STREAM = "translation";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_UP = "up";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_TRIAL = "trial";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_PREMIUM = "premium";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_GAME = "game";
    public static final String DEEP_LINK_ENTRY_USER_LOOKS = "looks";
    public static final String DEEP_LINK_ENTRY_USER_LIKES = "likes";
    public static final String DEEP_LINK_ENTRY_USER_CONTACTS = "contacts";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_NEAR = "near";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_THEIR = "likes_their";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_MUTUAL = "likes_mutual";
    public static final String DEEP_LINK_ENTRY_USER_CONTACTS_FAV = "contacts_favorites";
    public static final String DEEP_LINK_ENTRY_INVITE_FRIEND = "invite";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_POPULAR = "chats";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_NEAR = "chats_near";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_MY = "chats_member";
    public static final String DEEP_LINK_CID_META_NEAR = "near";
    public static final String DEEP_LINK_CID_META_NEW = "new";
    public static final String DEEP_LINK_EVENT_ID = "event_id";

    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_ID = "pushid";
    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_TYPE = "pushtype";

    /************************************************************************/
    public static String notificationChannelId = "ru.dom2.app";

    private CountDownTimer countDownTimer;
    public AccountService mAccountService;
    private LongPollingObservable mObservable;
    private GeoLocationService mLocation;
    /**
     * instance is set once, by the first constructor call. isOnCreated makes onCreate's setup run
     * once per process. isInitialized does the same for init() until setNeedReinit clears it.
     */
    private static LPApplication instance = null;
    private static boolean isOnCreated = false;
    private static boolean isInitialized = false;
    public static Object eventLock = new Object();
    public static String[] zodiac;
    /**
     * A deferred task handed over through setAsyncTask. resume's onPostExecute starts it if it has
     * not run yet and drops it once it has finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask;

    /**
     * Volatile because the resume background task reads it while the UI thread sets it through
     * setUserHomeActivity.
     */
    private volatile UserHomeActivity userHomeActivity;
    
    public Inventory googleInventory;
    public static String GOOGLE_PUBLIC_KEY_1 = "";
    public static String GOOGLE_PUBLIC_KEY_2 = "";
    public static String GOOGLE_PUBLIC_KEY_3 = "";
    public static String GOOGLE_PUBLIC_KEY_4 = "";

    /**
     * Filled from string resources in setupGoogleVending: four in-app product ids and nine
     * subscription ids. getPurchases walks both arrays by index.
     */
    public static String[] GOOGLE_SKU_LIST = new String[4];
    public static String[] GOOGLE_SKU_SUBS_LIST = new String[9];
    
    /**
     * Maps each product id to its formatted price. setupGoogleVending seeds every id with a null
     * price, and getPurchases replaces the null with the inventory price.
     */
    public Map<String, String> SKUList = new HashMap<String, String>();

    /**
     * resumed mirrors the last flag passed to setResumed. status holds one APP_STATUS_* value and
     * is read and written from both the UI thread and pool threads, hence the atomics.
     */
    private AtomicBoolean resumed = new AtomicBoolean();
    private AtomicInteger status = new AtomicInteger(APP_STATUS_UNKNOWN);
    /**
     * Serializes the background part of resume, so two overlapping resumes cannot run initUser,
     * refreshUser or saveProfileSync at the same time.
     */
    private Object lock = new Object();

    /**
     * isGoogleVendingReady is set when billing setup succeeds. isSKUDetailsReady is set once an
     * inventory result has been processed without error. isSKUDetailsInProgress is set while a
     * result is being processed.
     */
    public static boolean isSKUDetailsReady, isGoogleVendingReady;
    private static boolean isSKUDetailsInProgress;
    public static IabHelper mHelper;

    private boolean hiddenStatusBar;
    private LPDrawer mDrawerLayout;

    /**************************************************************************************************/
    private boolean profileIsChanged = false;
    public long profileLastChangedTimeStamp = 0;

    /**
     * Cached copies of the per-orientation keyboard heights held in the keyboard preferences file.
     */
    private int keyboardHeightPortrait = 0;
    private int keyboardHeightLandscape = 0;

    public static boolean isStatusBarInHiddenState;

    /**
     * The same 14 language codes that onCreate accepts unchanged; any other device language falls
     * back to en-GB there.
     */
    public static String[] languages =
            {
                    "ru", "en", "tr",
                    "de", "it", "es",
                    "fr", "ja", "nl",
                    "pt", "sv", "zh",
                    "fi", "ko"
            };

    /**
     * Only the first instance registers itself and resets the static flags. A later instance in
     * the same process leaves getInstance() pointing at the first.
     */
    public LPApplication() {
        super();

        if(null == instance) {
            isInitialized = false;
            isOnCreated = false;
            instance = this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics starts before the once-only guard below, so it is set up on every onCreate
        // call, including repeated ones.
        Fabric.with(this, new Crashlytics());
        //**************************************************
        if(isOnCreated) {
            return;
        }
        Log.e(TAG, "*** LPApplication.onCreate() started " + this);
        long startTime = System.currentTimeMillis();
        //**************************************************

        currentLocale = new Locale("ru");
        ActiveAndroid.setLoggingEnabled(false);

        // A stored base URL wins only when it is non-empty and contains the REFERRER resource
        // followed by /api/. Otherwise the resource URL is kept.
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);
        if(Settings.getLastBaseUrl() != null && !Settings.getLastBaseUrl().isEmpty() && Settings.getLastBaseUrl().contains(getString(R.string.REFERRER) + "/api/")) {
            BASE_SERVER_API_URL = Settings.getLastBaseUrl();
        }
        // Assigned before the startup thread begins, so initGoogleAnalytics builds the tracker
        // with this id rather than the empty default.
        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);
        // Fills displayMetrics, deviceDiagonalInInch and isTablet, which the column count here and
        // every dp-to-pixel helper depend on.
        detectTabletDevice();
        if (isTablet) {
            SEARCH_COLUMNS_COUNT = 5;
        }

        currentConfig = getResources().getConfiguration();
        currentOrientation = currentConfig.orientation;

        // Device languages outside the accepted set switch the process default and the resources
        // to en-GB. For example, a Polish device gets English text while a German device keeps
        // German.
        if(!isThisDom2App()) {
            currentLocale = currentConfig.locale;
            if(!"ru".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"de".equals(getResources().getConfiguration().locale.getLanguage())
                        && !"en".equals(getResources().getConfiguration().locale.getLanguage())
                            && !"es".equals(getResources().getConfiguration().locale.getLanguage())
                                && !"fr".equals(getResources().getConfiguration().locale.getLanguage())
                                    && !"it".equals(getResources().getConfiguration().locale.getLanguage())
                                            && !"nl".equals(getResources().getConfiguration().locale.getLanguage())
                                                && !"pt".equals(getResources().getConfiguration().locale.getLanguage())
                                                        && !"sv".equals(getResources().getConfiguration().locale.getLanguage())
                                                            && !"tr".equals(getResources().getConfiguration().locale.getLanguage())
                                                                && !"zh".equals(getResources().getConfiguration().locale.getLanguage())
                                                                    && !"ja".equals(getResources().getConfiguration().locale.getLanguage())
                                                                        && !"fi".equals(getResources().getConfiguration().locale.getLanguage())
                                                                            && !"ko".equals(getResources().getConfiguration().locale.getLanguage())) {
                currentLocale = new Locale("en", "GB");
                Locale.setDefault(currentLocale);
                Configuration config = new Configuration();
                config.locale = currentLocale;
                getApplicationContext().getResources().updateConfiguration(config, null);
            } else {
                currentLocale = getResources().getConfiguration().locale;
            }
        }

        VKSdk.initialize(this);

        // Slow SDK setup runs on a plain thread so onCreate returns quickly. As a result,
        // android_id, firebaseAnalytics, the analytics tracker, zodiacMap and the billing helper
        // may still be unset when the first activity starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseApp.initializeApp(LPApplication.this);
                FireBaseRemoteConfigHelper.getInstance();

                android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if(null != android_id) {
                    android_id_md5 = md5(android_id);
                }
                // Zero is ConnectionResult.SUCCESS. Any other result makes setupGoogleVending,
                // called at the end of this thread, skip billing setup.
                isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(instance) == 0;

                Log.i(TAG, "about to call initGoogleAnalytics");
                initGoogleAnalytics();
                firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());

                Log.i(TAG, "about to call setAppsFlyerKey");
                // The attribution SDK gets its dev key first; tracking is started and the push
                // project number registered only after that init call.
                AppsFlyerLib.getInstance().init(getString(R.string.APPS_FLYER_DEV_KEY), null, getApplicationContext());
                AppsFlyerLib.getInstance().startTracking(instance);
                AppsFlyerLib.getInstance().setGCMProjectNumber(instance, getString(R.string.APPS_FLYER_GCM_FIREBASE_PROJECT_ID));

                Log.i(TAG, "about to call init Amplitude");
                FlurryAgent.setLogEnabled(true);
                FlurryAgent.init(instance, getResources().getString(R.string.FLURRY_API_KEY));

                // Needs only resources, so it runs here off the main thread.
                createZodiacMap();
                ImageLoaderHelper.getInstance();
                // Runs last, after isGooglePlayServicesAvailable has been computed above, because
                // setupGoogleVending checks that flag first.
                instance.setupGoogleVending();
            }
        }).start();

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // does not add a second channel, so repeating this on each launch is harmless.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Set after the thread has started, so any later onCreate returns at the guard instead of
        // starting another setup thread.
        isOnCreated = true;

        //**************************************************
        long endTime = System.currentTimeMillis();

        Log.e(TAG, "*** LPApplication.onCreate() completed in " + (endTime - startTime) + " ms");
        //**************************************************
    }

    /**
     * Returns the first constructed instance; it is null only before the Application object
     * exists.
     */
    public static LPApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Each call returns a new animation, so callers can start and cancel their own spinners
     * independently.
     */
    public RotateAnimation getRotateAnimation() {
        return createAnimation();
    }

    /**
     * Holds a single task; a second call replaces one that has not yet been started.
     */
    public void setAsyncTask(LPAsyncTask<Void, Void, Void> asyncTask) {
        this.asyncTask = asyncTask;
    }

    public int getApplicationStatus() {
        return status.get();
    }

    public void setApplicationStatus(int status) {
        this.status.set(status);
    }

    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Going to the background moves an authorized app (status 2 or 4) to PAUSED. Coming to the
     * foreground always starts a forced resume.
     */
    public void setResumed(boolean flag) {
        resumed.set(flag);
        if(!flag) {
            if(getApplicationStatus() >= APP_STATUS_USER_AUTH) {
                setApplicationStatus(APP_STATUS_PAUSED);
            }
        } else {
            resume(true);
        }
    }

    /**
     * Runs only for authorized states. With forceRefreshUser false it would also require PAUSED,
     * but setResumed always passes true.
     */
    private void resume(final boolean forceRefreshUser) {
        if(getApplicationStatus() < APP_STATUS_USER_AUTH || (!forceRefreshUser && getApplicationStatus() != APP_STATUS_PAUSED)) {
            return;
        }
        // The user work runs on a pool thread under lock. status stays as it was, normally PAUSED,
        // until onPostExecute sets USER_AUTH, so isResumed() returns false in between.
        new LPAsyncTask<Boolean, Void, Boolean>(null){
            @Override
            protected Boolean doInBackground(Boolean... params) {
                //Checking user
                boolean kill_main_thread = false;
                synchronized (lock){
                    // With no cached user, initUser loads one and kill_main_thread then skips
                    // refreshUser, because the user was just fetched.
                    if(getInstance().getAccountService().getUser() == null){
                        getInstance().getAccountService().initUser();
                        kill_main_thread = true;
                    }
                    // While edits are pending, the profile is saved synchronously through the home
                    // activity instead of the user being reloaded.
                    if(!profileIsChanged) {
                        if(!kill_main_thread) {
                            refreshUser();
                        }
                        // justRegistered is cleared only after a user object exists, so a failed
                        // initUser keeps it set for the next resume.
                        if(justRegistered && getAccountService().getUser() != null) {
                            justRegistered = false;
                        }
                    } else {
                        if(getUserHomeActivity() != null) {
                            UserHomeActivity.getInstance().saveProfileSync();
                        }
                    }
                    if(getAccountService().getUser() != null) {
                        // Tags later Google Analytics hits with the user's uid. This relies on the
                        // startup thread having created the tracker.
                        googleAnalyticsTracker.set("&uid", String.valueOf(getAccountService().getUser().uid));
                    }
                    resumeServices();
                }
                // Passes forceRefreshUser back to onPostExecute, which uses it to decide whether
                // to start the deferred task.
                return params[0];
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Every BaseFragment in the home activity gets onPostResume only after the user
                // data is current.
                if(UserHomeActivity.getInstance() != null) {
                    FragmentManager fm = UserHomeActivity.getInstance().getSupportFragmentManager();
                    if(fm != null) {
                        if(fm.getFragments() != null) {
                            for (Fragment fragment : fm.getFragments()) {
                                if (fragment != null && fragment instanceof BaseFragment) {
                                    ((BaseFragment) fragment).onPostResume();
                                }
                            }
                        }
                    }
                }

                // The deferred task is handled once: a FINISHED task is dropped, one that has not
                // run is executed, and a RUNNING task is left alone. Errors while starting it are
                // only logged.
                if (result && asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        asyncTask = null;
                    }else {
                        try {
                            asyncTask.executeInThreadPool();
                        }catch (Exception ee){
                            Log.e(TAG,"",ee);
                        }
                    }
                }
                setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
            }
        }.executeInThreadPool(forceRefreshUser);
    }

    /**
     * The first call builds the billing helper and starts asynchronous setup. Later calls only
     * retry the inventory query when setup succeeded but prices were never loaded.
     */
    public void setupGoogleVending() {
        if(!isGooglePlayServicesAvailable) {
            return;
        }
        if(null == mHelper) {
            GOOGLE_PUBLIC_KEY_1 = getString(R.string.GOOGLE_PUBLIC_KEY_1);
            GOOGLE_PUBLIC_KEY_2 = getString(R.string.GOOGLE_PUBLIC_KEY_2);
            GOOGLE_PUBLIC_KEY_3 = getString(R.string.GOOGLE_PUBLIC_KEY_3);
            GOOGLE_PUBLIC_KEY_4 = getString(R.string.GOOGLE_PUBLIC_KEY_4);

            GOOGLE_SKU_LIST[0] = getString(R.string.ru_android_bu_1);
            GOOGLE_SKU_LIST[1] = getString(R.string.ru_android_bu_2);
            GOOGLE_SKU_LIST[2] = getString(R.string.ru_android_bu_3);
            GOOGLE_SKU_LIST[3] = getString(R.string.ru_android_bu_4);

            GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.ru_android_subcribe1);
            GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.ru_android_subcribe2);
            GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.ru_android_subcribe3);
            GOOGLE_SKU_SUBS_LIST[3] = getString(R.string.ru_android_subcribe2_trial);
            GOOGLE_SKU_SUBS_LIST[4] = getString(R.string.ru_android_subcribe3_trial);
            GOOGLE_SKU_SUBS_LIST[5] = getString(R.string.premium_account_for_week);
            GOOGLE_SKU_SUBS_LIST[6] = getString(R.string.premium_account_for_month);
            GOOGLE_SKU_SUBS_LIST[7] = getString(R.string.premium_account_for_three_months);
            GOOGLE_SKU_SUBS_LIST[8] = getString(R.string.one_month_premium_access_with_7_days_trial_1299);

            // The public key is stored as four resource strings and joined in order here.
            String base64EncodedPublicKey = GOOGLE_PUBLIC_KEY_1 + GOOGLE_PUBLIC_KEY_2 + GOOGLE_PUBLIC_KEY_3 + GOOGLE_PUBLIC_KEY_4;

            mHelper = new IabHelper(getInstance(), base64EncodedPublicKey);

            mHelper.enableDebugLogging(true, "TEST");

            // Every product id starts with a null price; getPurchases replaces the null for each
            // id found in the inventory.
            getInstance().SKUList = new HashMap<String, String>();
            for(String sku : GOOGLE_SKU_LIST) {
                getInstance().SKUList.put(sku, null);
            }
            for(String sku : GOOGLE_SKU_SUBS_LIST) {
                getInstance().SKUList.put(sku, null);
            }

            // Setup completes asynchronously. Only on success is isGoogleVendingReady set and the
            // first inventory query issued from this callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.w("TEST", "Problem setting up In-app Billing: " + result);
                        isGoogleVendingReady = false;
                    } else {
                        Log.w("TEST", "Setting up In-app Billing is OK: " + result);
                        try {
                            isGoogleVendingReady = true;
                            getPurchases();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if(mHelper.isSetupDone() && isGoogleVendingReady && !isSKUDetailsReady) {
            getPurchases();
        }
    }

    /**
     * Synchronized and guarded so that at most one query starts at a time, and none starts once
     * prices have been loaded.
     */
    public synchronized void getPurchases() {
        if(isGoogleVendingReady && !mHelper.isAsyncInProgress() && !isSKUDetailsReady && !isSKUDetailsInProgress) {
            ArrayList<String> SKU_ARRAY_LIST = new ArrayList<String>();
            // Requests details for every key of SKUList, so prices and still-owned purchases come
            // back in one inventory.
            mHelper.queryInventoryAsync(true, SKU_ARRAY_LIST = new ArrayList<String>(SKUList.keySet()), new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Marks this result as being processed; the finally block clears the mark even
                    // when a failed query returns early.
                    isSKUDetailsInProgress = true;
                    try {
                        // A failed query leaves isSKUDetailsReady false, so the next
                        // setupGoogleVending call queries again.
                        if (result.isFailure()) {
                            isSKUDetailsReady = false;
                            return;
                        }
                        googleInventory = inventory;
                        for (int i = 0; i < GOOGLE_SKU_LIST.length; i++) {
                            // For each in-app product, stores its price. If the inventory still
                            // holds a purchase for it, logs a Flurry event and sends a payment
                            // confirmation to the server with the purchase token.
                            if (inventory.getSkuDetails(GOOGLE_SKU_LIST[i]).getType().equals("inapp")) {
                                SKUList.put(GOOGLE_SKU_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_LIST[i]).getPrice());
                                Purchase purchase = inventory.getPurchase(GOOGLE_SKU_LIST[i]);
                                if (purchase != null) {
                                    try {
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("SKU", purchase != null ? purchase.getSku() : null);
                                        params.put("user", getInstance().getAccountService().getUser().login);
                                        params.put("token", purchase != null ? purchase.getToken() : null);
                                        params.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                        params.put("OS", Build.VERSION.RELEASE);
                                        FlurryAgent.logEvent("non consumed onQueryInventoryFinished", params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    getAccountService().makePaymentConfirmation("wallet", purchase.getSku(), purchase.getToken(), null, null, purchase, 3, null);
                                }
                            }
                        }

                        for (int i = 0; i < GOOGLE_SKU_SUBS_LIST.length; i++) {
                            // Subscriptions are priced the same way, but confirmed only when a
                            // user is loaded and is not flagged isStar.
                            if (inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getType().equals("subs")) {
                                SKUList.put(GOOGLE_SKU_SUBS_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getPrice());
                                Purchase purchase = inventory.getPurchase(GOOGLE_SKU_SUBS_LIST[i]);
                                if (purchase != null && getAccountService().getUser() != null && !getAccountService().getUser().isStar) {
                                    try {
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("SKU", purchase != null ? purchase.getSku() : null);
                                        params.put("user", getInstance().getAccountService().getUser().login);
                                        params.put("token", purchase != null ? purchase.getToken() : null);
                                        params.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);
                                        params.put("OS", Build.VERSION.RELEASE);
                                        FlurryAgent.logEvent("non consumed onQueryInventoryFinished subs", params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    getAccountService().makePaymentConfirmation("elite", purchase.getSku(), purchase.getToken(), null, null, purchase, 10, null);
                                }
                            }
                        }

                        // Reached only when every product was processed without an exception. Any
                        // exception, for example an id with no detail entry, is swallowed and
                        // leaves prices marked as not ready.
                        isSKUDetailsReady = true;
                    } catch (Exception e) {
                    }finally {
                        isSKUDetailsInProgress = false;
                    }
                }
            });
        }
    }

    /**
     * True only in the fully resumed state. PAUSED, or a resume still running in the background,
     * returns false even when the foreground flag is set.
     */
    public boolean isResumed() {
        return getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH;
    }

    /**
     * okHttpCookieJar is created inside getHttpClient and passed to every upload client, so both
     * kinds of request share one cookie store.
     */
    private static JavaNetCookieJar okHttpCookieJar;
    private static OkHttpClient okHttpClient;

    /**
     * Builds the shared client on the first call and returns the same instance afterwards; the
     * method is synchronized so concurrent first calls create only one.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if(okHttpClient == null) {
            Log.i(TAG, "about to create OKHttp client");
            //***********************************************************

            try{
                // Takes the version from manifest meta-data. If the key is missing,
                // Bundle.getString yields null; if reading throws, the static-block value stays.
                USER_AGENT_VERSION = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData.getString("USER_AGENT_VERSION");
                APP_VERSION = "2.1.1";
                Log.v("TEST", "USER_AGENT_VERSION:" + USER_AGENT_VERSION + " APP_VERSION:" + APP_VERSION);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Accepts every cookie so cookies set by the server are stored and replayed on later
            // requests.
            LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            //OkHttp part
            okHttpCookieJar = new JavaNetCookieJar(LPCookieManager.getInstance());
            // JavaNetCookieJar adapts the java.net cookie handler, so this client and anything
            // else using LPCookieManager see the same cookies.
            okHttpClient =
                new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .cookieJar(okHttpCookieJar)
                    .followSslRedirects(true)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Builds a new client on every call, with 15 s connect and 40 s read timeouts for uploads.
     * Call getHttpClient first, because it creates the cookie jar used here.
     */
    public static synchronized OkHttpClient getUploadHttpClient() {
        LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        //OkHttp part
        return
            new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)//connect timeout in 15s
                .readTimeout(40000, TimeUnit.MILLISECONDS)//read timeout in 40s
                .cookieJar(okHttpCookieJar)
                .build();
    }

    /**
     * Makes the next init() run its whole body again instead of returning the cached status.
     */
    public void setNeedReinit() {
        isInitialized = false;
    }

    /**
     * @return int - @see LPApplication.APP_STATUS_*
     */
    public int init() {
        // Repeat calls return early until setNeedReinit is called. This method never changes
        // status; it only reports it.
        Log.i("TEST", "*** LPApplication.init() started isInitialized:" + isInitialized + " status:" + getApplicationStatus());
        if(isInitialized) {
            return getApplicationStatus();
        }

        //*********************************************
        long startTime = System.currentTimeMillis();
        //*********************************************

        if(getApplicationStatus() < APP_STATUS_INIT) {
            // The first-launch event is sent only before initialization. The flag is discarded
            // first, so the event fires once per install.
            if(Settings.isFirstLaunch()) {
                Settings.discardFirstLaunch();
                sendGoogleAnalyticsEvent("event", "application", "first_launch", null);
            }
        }

        try {
            // Parses the cached dictionary immediately so the catalogs work before the network
            // answers. A parse error is printed and the catalogs are left as they were.
            String constantDictionaryJson = Settings.getConstDictionary(); //Check if we previously stored data
            if (constantDictionaryJson != null) {
                constantDictionary = new JSONObject(constantDictionaryJson);
                getGiftData();
                getStickerData();
                getCoverData();
                Log.v("TEST", "Get constant dictionary from preferences");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.v("TEST", "init() getApplicationStatus():" + getApplicationStatus());

        // A fresh dictionary is requested only while not yet authorized, that is for status
        // UNKNOWN, INIT or STUB.
        if(getApplicationStatus() <= APP_STATUS_INIT) {
            Log.i(TAG, "about to call getConstantDictionaryAsync()");
            getAccountService().getConstantDictionaryAsync();
        }

        Log.i("TEST", "about to call mAccountService.init");
        Log.i("TEST", "Settings.getUser(this) " + getAccountService().getUser());

        //**********************************************
        long endTime = System.currentTimeMillis();

        Log.i(TAG, "*** LPApplication.init() completed in " + (endTime - startTime) + " ms, status:" + status);
        //**********************************************

        isInitialized = true;
        return status.get();
    }

    /**
     * Rebuilds the gift catalogs from the gifts section. Nothing changes when the section is
     * absent, and the maps keep their old content when giftcat is missing.
     */
    public  synchronized void getGiftData() {

        if(constantDictionary != null && constantDictionary.has("gifts")) {
            JSONObject giftsObject = constantDictionary.optJSONObject("gifts");
            JSONArray giftCategoryList = giftsObject.optJSONArray("giftcat");

            // Base URLs are stored by size index: 0 for small, 1 for big and 2 for huge images.
            Gift.setGiftBaseURL(0, giftsObject.optString("img_small"));
            Gift.setGiftBaseURL(1, giftsObject.optString("img_big"));
            Gift.setGiftBaseURL(2, giftsObject.optString("img_huge"));

            if (giftCategoryList != null) {
                giftMap.clear();
                giftGroupMap.clear();
                for (int i = 0; i < giftCategoryList.length(); i++) {
                    int groupId;
                    String groupName;
                    JSONArray giftsGroup;
                    JSONObject giftObject = giftCategoryList.optJSONObject(i);

                    if (giftObject != null) {
                        groupId = giftObject.optInt("id", -1);
                        groupName = giftObject.optString("name", "");
                        giftsGroup = giftObject.optJSONArray("gifts");

                        // Groups and gifts with a missing or negative id are skipped. Every valid
                        // gift goes into giftMap, but only gifts with show 1 are listed in their
                        // group. For example, gifts {id 5, show 1} and {id 6, show 0} give giftMap
                        // keys 5 and 6 and a group list holding only gift 5.
                        if (groupId >= 0) {
                            ArrayList<Gift> groupArrayList = new ArrayList<Gift>();
                            if (giftsGroup != null) {
                                for (int j = 0; j < giftsGroup.length(); j++) {
                                    int giftId;
                                    String giftName;
                                    int isShow;

                                    JSONObject gift = giftsGroup.optJSONObject(j);
                                    if (gift != null) {
                                        giftId = gift.optInt("id", -1);
                                        giftName = gift.optString("name", "");
                                        isShow = gift.optInt("show");
                                        if (giftId >= 0) {
                                            Gift _gift = new Gift(giftId, giftName, isShow, groupId);
                                            giftMap.put(giftId, _gift);
                                            if (isShow == 1) groupArrayList.add(_gift);
                                        }
                                    }
                                }
                            }
                            giftGroupMap.put(groupId, groupArrayList);
                            giftGroupNameMap.put(groupId, groupName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the sticker catalogs from the sticks section, and persists each set through
     * ActiveAndroid so it survives restarts.
     */
    public synchronized void getStickerData() {
        JSONObject stickerObject;

        if(constantDictionary != null && constantDictionary.has("sticks")) {
            stickerObject = constantDictionary.optJSONObject("sticks");
            JSONArray stickerSetList = stickerObject.optJSONArray("sets");
            StickerSet.img_sticker_url_base = stickerObject.optString("img_stick");
            StickerSet.img_stickerset_url_base = stickerObject.optString("img_set");
            StickerSet.img_stickerset_panel_icon_url_base = stickerObject.optString("img_setico");

            if (stickerSetList != null) {
                stickerMap.clear();
                stickerSetMap.clear();
                for (int i = 0; i < stickerSetList.length(); i++) {
                    int stickerSetId;
                    String stickerSetName;
                    boolean isNew;
                    int cost;
                    JSONArray stickersList;
                    JSONObject element = stickerSetList.optJSONObject(i);

                    if (element != null) {
                        stickerSetId = element.optInt("id", -1);
                        stickerSetName = element.optString("name", "");
                        // Any non-zero value of new counts as true, so 2 behaves like 1.
                        isNew = element.optInt("new", 0) == 0 ? false : true;
                        cost = element.optInt("cost", 0);
                        stickersList = element.optJSONArray("set");

                        if (stickerSetId >= 0) {
                            StickerSet set;
                            // An existing row with the same set id is updated in place, so the
                            // stored set keeps its local record rather than gaining a second row.
                            set = new Select().from(StickerSet.class).where("stickerSetId = ?", stickerSetId).executeSingle();
                            if(set == null) {
                                set = new StickerSet(stickerSetId, stickerSetName, isNew, cost);
                            } else {
                                set.stickerSetName = stickerSetName;
                                set.isNew = isNew;
                                set.cost = cost;
                            }
                            if (stickersList != null) {
                                for (int j = 0; j < stickersList.length(); j++) {
                                    int stickerId;
                                    int stickerX;
                                    int stickerY;
                                    JSONObject sticker = stickersList.optJSONObject(j);
                                    if (sticker != null) {
                                        stickerId = sticker.optInt("id", -1);
                                        stickerX = sticker.optInt("x");
                                        stickerY = sticker.optInt("y");
                                        if (stickerId >= 0) {
                                            Sticker _sticker = new Sticker(stickerId, stickerSetId, stickerX, stickerY);
                                            // Each sticker is attached to its set and also indexed
                                            // globally by id.
                                            set.addSticker(_sticker);
                                            stickerMap.put(stickerId, _sticker);
                                        }
                                    }
                                }
                            }
                            stickerSetMap.put(stickerSetId, set);
                            // Saved after the stickers are attached and the fields updated, so the
                            // stored row reflects this dictionary.
                            set.save();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the cover catalogs from the covers section; cover sets are kept in memory only and
     * are not saved.
     */
    public synchronized void getCoverData() {
        JSONObject coverObject;

        if(constantDictionary != null && constantDictionary.has("covers")) {
            coverObject = constantDictionary.optJSONObject("covers");
            JSONArray coverSetList = coverObject.optJSONArray("sets");
            CoverSet.img_cover_url_base = coverObject.optString("img");

            if (coverSetList != null) {
                coverMap.clear();
                coverSetMap.clear();
                for (int i = 0; i < coverSetList.length(); i++) {
                    int coverSetId;
                    JSONArray coversList;
                    JSONObject element = coverSetList.optJSONObject(i);

                    if (element != null) {
                        coverSetId = element.optInt("id", -1);
                        coversList = element.optJSONArray("background");

                        if (coverSetId >= 0) {
                            CoverSet set = new CoverSet(coverSetId);
                            if (coversList != null) {
                                for (int j = 0; j < coversList.length(); j++) {
                                    int coverId;
                                    JSONObject coverItem = coversList.optJSONObject(j);
                                    if (coverItem != null) {
                                        coverId = coverItem.optInt("id", -1);
                                        if (coverId >= 0) {
                                            final Cover cover = new Cover(coverId, coverSetId);
                                            set.addCover(cover);
                                            coverMap.put(coverId, cover);
                                            // Each cover starts its own thread that asks Glide for
                                            // a download-only request at original size, warming
                                            // the cache before the cover is shown.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Glide.with(LPApplication.this).load(cover.getCoverImageURL()).downloadOnly(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL);
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                            coverSetMap.put(coverSetId, set);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the current user after saving any pending profile edits, then copies the user's push
     * and sound flags into preferences. It does nothing before authorization.
     */
    public void refreshUser() {
        if(getApplicationStatus() < APP_STATUS_USER_AUTH) {
            return;
        }
        Log.i(TAG, "*** LPApplication.refreshUser() started");
        long startTime = System.currentTimeMillis();

        Log.i(TAG, "about to call updateUserData");
    	// Default error result. It is used unchanged when edits are still pending after the save,
    	// in which case the log below runs and the notification flags are left alone.
    	LPResponse response = new LPResponse(-1, getInstance().getString(R.string.err_internet_failed), "");
        // The save runs first. If it clears the change flag, the user is reloaded below; if not,
        // no reload happens.
        if(getInstance().isProfileChanged()) {
            UserHomeActivity.getInstance().saveProfileSync();
        }
        if(!getInstance().isProfileChanged()) {
            response = getInstance().getAccountService().initUser();
        }
        if(!response.ok) {
            Log.e(TAG, "init user error: " + response.strErr);
            return;
        }
        setNotification(getAccountService().getUser().pushNotifyFlags);
        setNotificationSound(getAccountService().getUser().pushSoundFlags);

        //*********************************************
        long endTime = System.currentTimeMillis();

        Log.i(TAG, "*** LPApplication.refreshUser() completed in " + (endTime - startTime) + " ms, status " + status);
        //*********************************************
    }

    /**
     * Turns location updates on only when the user allowed sending location, and off otherwise.
     * Errors are logged, never thrown to the caller.
     */
    public void resumeServices() {
        try {
            Log.i(TAG, "*** LPApplication.resumeServices() started");
            long startTime = System.currentTimeMillis();

            Log.i(TAG, "about to call getGeoLocation().startLocationUpdates()");
            if(getGeoLocation() != null && Settings.getSendUserLocationPermissionIsEnabled()) {//Turn on location updates if permission is enabled
                getGeoLocation().startLocationUpdates();
            } else {
                getGeoLocation().stopLocationUpdates();
            }
            //*********************************************
            long endTime = System.currentTimeMillis();

            Log.i(TAG, "*** LPApplication.resumeServices() completed in " + (endTime - startTime) + " ms, status " + status);
            //*********************************************
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void setUserHomeActivity(UserHomeActivity activity){
        userHomeActivity = activity;
    }

    public UserHomeActivity getUserHomeActivity(){
        return userHomeActivity;
    }

    /**
     * Set on the startup thread by initGoogleAnalytics. The send helpers below do nothing while
     * the tracker is still null.
     */
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleAnalyticsTracker;
    /**
     * Dispatch period in sec
     */
    private static final int GA_DISPATCH_PERIOD = 300;
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_LOG_VERBOSITY = 0;
    /**
     * Filled from resources in onCreate before the startup thread reads it.
     */
    private static String GA_PROPERTY_ID = "";

    /**
     * Hits are batched and sent every 300 seconds. Dry run is off, so hits reach the service.
     * Level 0 is passed to the library logger.
     */
    private void initGoogleAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(this);
        // Set dispatch period.
        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);

        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
    }

    /**
     * Resets the stacked-push counts to 1 for the message, like, view and both geo-chat push
     * types; other push types are not touched.
     */
    public static void clearPushCounterData() {
        Settings.setPushStackDataCount(PUSH_TYPE_MESSAGE, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_LIKES, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_VIEWS, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_GEO_CHAT_NEW_CHAT, 1);
        Settings.setPushStackDataCount(PUSH_TYPE_GEO_CHAT_NEW_MESSAGE, 1);
    }
    /**
     * Deletes everything in the app's data directory, the parent of the cache dir, except native
     * libraries, databases and shared preferences, then clears Glide's disk cache. Glide requires
     * clearDiskCache off the main thread, so call this from a background thread.
     */
    public void clearApplicationData() {
        File cacheDir = getCacheDir();
        File appDir = new File(cacheDir.getParent());
        clearDir(appDir);
        Glide.get(this).clearDiskCache();
    }

    private void clearDir(File appDir) {
        if(appDir != null && appDir.exists()) {
            for (String fileName : appDir.list()) {
                if(!fileName.equals("lib") && !fileName.equals("databases") && !fileName.equals("shared_prefs")) {
                    deleteDir(new File(appDir, fileName));
                    Log.i("TEST", "appDir:" + appDir + " File:" + fileName + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first. It returns false at the first child that cannot be deleted, leaving the
     * remaining entries, and returns false for null.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if(children != null) {
                    for (int i = 0; i < children.length; i++) {
                        boolean success = deleteDir(new File(dir, children[i]));
                        if (!success) {
                            return false;
                        }
                    }
                }
            }
            return dir.delete();
        }
        return false;
    }

    /**
     * @return accountService instance
     */
    public synchronized AccountService getAccountService() {
        // Created lazily under the instance lock, so concurrent first callers share one
        // AccountService.
        if(mAccountService == null) {
            mAccountService = new AccountService();
        }
        return mAccountService;
    }

    /**
     * Stops the long polling service; a failure is only logged.
     */
    public void stopServices() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        }catch (Exception e){
            Log.e(TAG, "", e);
        }
    }

    /**
     * Starts long polling client service
     */
    public void startLongPollingClientService() {
        Intent intent = new Intent(this, LongPollingClientService.class);
        startService(intent);
    }

    public void stopLongPollingClientService() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));
        }catch (Exception e){
            Log.e(TAG, "", e);
        }
    }

    /**
     * @return GeoLocation instance
     */
    public synchronized GeoLocationService getGeoLocation() {
        // Created once and never reset, so this method never returns null and resumeServices can
        // call it repeatedly.
        if(mLocation == null) {
            mLocation = new GeoLocationService();
        }
        return mLocation;
    }


    /**
     * @return LongPolling observable instance
     */
    public synchronized LongPollingObservable getLongPollingObservable() {
        if(mObservable == null) {
            // Created once with this Application as its context and shared by all callers
            // afterwards.
            mObservable = new LongPollingObservable(this);
        }
        return mObservable;
    }

    /**
     * A no-op until the startup thread has built the tracker.
     */
    public static void sendGoogleAnalyticsScreenView(String screenName) {
        if(googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(screenName);
            googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * The screen name is set on the tracker itself, so it also applies to later hits until
     * changed. The event is built from category, action and label.
     */
    public static void sendGoogleAnalyticsEvent(String screenName, String eventCategory, String eventAction, String eventLabel) {
        if(googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(screenName);
            googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory)
                                          .setAction(eventAction)
                                          .setLabel(eventLabel)
                                          .build());
        }
    }

    /**
     * Unlike the Google Analytics helpers there is no null check here, so this must run after the
     * startup thread has assigned firebaseAnalytics.
     */
    public static void sendFireBaseEvent(String eventName, Bundle bundle) {
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public boolean isInChat() {
        // True while the home activity's current fragment is a chat or messages fragment; false
        // when no home activity is registered.
        if(userHomeActivity != null && (userHomeActivity.fragment instanceof CurrentChatFragment || userHomeActivity.fragment instanceof MessagesFragment)) {
            return true;
        }
        return false;
    }

    //ResId functions

    public int getDefaultBigPhotoStubResId(AbstractUser user) {
        // A null user gets the neutral stub. sexId 1 gets the male stub, and any other value the
        // female one.
        if(user == null) {
            return R.drawable.stub_default_big_photo;
        }
        return user.sexId == 1
                    ? R.drawable.stub_default_user_male_big
                    : R.drawable.stub_default_user_female_big;
    }

    public void showToast(int textResId) {
        showToast(textResId, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the text resource and delegates. An unknown id throws, and the exception is caught
     * and logged.
     */
    public void showToast(int textResId, int duration) {
        try {
            showToast(getText(textResId).toString(), duration);
        }catch(Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Blank text is dropped. LENGTH_SHORT and LENGTH_LONG pass through, and any other duration
     * passes only if it is positive.
     */
    public void showToast(String text, int duration) {
        if (text == null || text.trim().length() == 0) return;

        if(duration != Toast.LENGTH_LONG && duration != Toast.LENGTH_SHORT) {
            if(duration <= 0) {
                return ;
            }
        }

        (new LPAsyncTask<Object, Void, String>(null) {
            private int duration;

            // Only unpacks the text and duration; the toast is created in onPostExecute, not on
            // the caller's thread.
            @Override
            protected String doInBackground(Object ... params) {
                duration = (Integer)params[1];
                return (String)params[0];
            }

            @Override
            protected void onPostExecute(String output) {
                try{
                    super.onPostExecute(output);
                    Toast.makeText(LPApplication.this, output, duration).show();
                }catch(Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }).executeInThreadPool(text, duration);
    }

    public Intent getLoginIntent() {
        return new Intent(this, LoginMainActivity.class);
    }

    public Intent getUserHomeIntent() {
        Intent intent = new Intent(this, UserHomeActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so the home screen becomes its root
        // and back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Same task reset as the home intent, plus NO_ANIMATION so the splash appears without a
        // transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Uses toggleSoftInput, so calling this while the keyboard is already visible can hide it. A
     * null context does nothing.
     */
    public static void showSoftKeyboard(Context context, int showFlags, int hideFlags) {
        if(context != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(showFlags, hideFlags);
        }
    }

    /**
     * Hides the keyboard using the window token of the focused view. Nothing happens when no view
     * has focus.
     */
    public static void hideSoftKeyboard(Activity activity, int flags) {
        if(activity == null) return; //общий случай, проверка на уровне вызывающего кода
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null && activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flags);
            }
        }catch(Exception e) {
            Log.d(TAG, "", e);
        }
    }
    /**
     * Uses the given view's token instead of the focused view. A null view throws inside the try
     * and is only logged.
     */
    public static void hideSoftKeyboard(Activity activity, int flags, View editText) {
        if(activity == null) return; //общий случай, проверка на уровне вызывающего кода
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null && activity != null && editText.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), flags);
            }
        }catch(Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     *
     * @param parentView
     * @param enabled
     */
    public void setEnabledButtonsState(View parentView, boolean enabled, boolean mustSkipEditText) {
        // Walks the view tree. Buttons other than CheckBoxes (CheckBox is a Button subclass) and,
        // unless skipped, EditTexts are enabled or disabled and set to alpha 1.0 or 0.5. Nested
        // groups are visited with mustSkipEditText false, so their EditTexts are always toggled. A
        // parent that is not a ViewGroup throws ClassCastException, which is printed.
        try {
            ViewGroup tempView = (ViewGroup) parentView;
            int count = tempView.getChildCount();
            for(int i = 0; i < count; i++) {
                View item = tempView.getChildAt(i);
                if((item instanceof Button && !(item instanceof CheckBox)) || (!mustSkipEditText && (item instanceof EditText))) {
                    item.setEnabled(enabled);
                    item.setAlpha(enabled ? 1.0f : 0.5f);
                } else if(item instanceof ViewGroup) {
                    setEnabledButtonsState(item, enabled, false);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return action bar height
     */
    public int getActionBarHeight() {
        //Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // Returns 0 when the theme defines no actionBarSize attribute.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Prefers the platform status_bar_height dimension. If that is missing or zero, falls back to
     * fixed pixel values by density: 19 for low, 38 for high, and 25 for medium and every other
     * density.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }

            if(result > 0) {
                return result;
            }
        } catch(Exception e) {
            Log.d(TAG, "", e);
        }

        try {
            // displayMetrics must have been set by onCreate. If it is null, the exception is
            // logged and 0 is returned.
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    result = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;

                case DisplayMetrics.DENSITY_MEDIUM:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;

                case DisplayMetrics.DENSITY_HIGH:
                    result = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;

                default:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            }
        } catch(Exception e) {
            Log.d(TAG, "", e);
        }
        return result;
    }

    public boolean isStatusBarHidden() {
        return this.hiddenStatusBar;
    }

    /**
     * A true flag hides the action bar and locks the drawer closed. A false flag shows the action
     * bar and unlocks the drawer only in portrait; in landscape the lock mode is left as it was.
     */
    public void switchStatusBarVisibility(Activity activity, boolean flag) {
        if(activity == null) return; //общий случай, проверка на уровне вызывающего кода
        // On tablets, showing the bars also brings the drawer list back to visible, opaque and
        // enabled.
        if(!flag && isTablet && UserHomeActivity.getInstance() != null) {
            UserHomeActivity.getInstance().drawerAdapter.drawerList.setVisibility(View.VISIBLE);
            UserHomeActivity.getInstance().drawerAdapter.drawerList.setAlpha(1.0f);
            UserHomeActivity.getInstance().drawerAdapter.drawerList.setEnabled(true);
        }
        try {
            // On API levels below 13 the method returns here, before hiddenStatusBar is updated.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                return ; //NO ACTIONS
            }
            // The activity must be an AppCompatActivity. A failed cast is logged, and the flag is
            // still stored below.
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if(actionBar != null) {
                if (flag) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
            if(mDrawerLayout != null) {
                if(flag) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            }
        }catch(Exception e) {
            Log.e(TAG, "", e);
        }

        this.hiddenStatusBar = flag;
    }

    /**
     * Border widths and the corner radius are fixed dp values converted to pixels. At density 3.0
     * they are 6, 3 and 12 px.
     */
    public int getBorderWidth() {
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth(){
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize() {
        return convertDPtoPX(4);
    }

    /**
     * Clears the in-memory chat caches and deletes every row of ten user, photo, album, block,
     * chat and sticker-set tables. Gift, sticker and cover maps stay as they are.
     */
    public static void clearDBandMaps(){
        geoChatMap.clear();
        chatUsersListMap.clear();
        geoChatListMap.clear();
        chatSympathyMap.clear();
        chatSympathyPageMap.clear();
        chatViewsMap.clear();
        chatViewsPageMap.clear();

        new Delete().from(User.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(Photo.class).execute();
        new Delete().from(Album.class).execute();
        new Delete().from(UserBlock.class).execute();
        new Delete().from(UserBlockAttr.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(GeoChat.class).execute();
        new Delete().from(GeoChatMessage.class).execute();
        new Delete().from(StickerSet.class).execute();
    }

    /**
     * Expects R.array.zodiac to hold at least 12 entries. Each name, in array order, maps to its
     * sign drawable, so every translation of the array must keep that order.
     */
    public void createZodiacMap() {
        zodiac = getResources().getStringArray(R.array.zodiac);
        zodiacMap.clear();
        zodiacMap.put(zodiac[0], R.drawable.zodiac_aries);
        zodiacMap.put(zodiac[1], R.drawable.zodiac_taurus);
        zodiacMap.put(zodiac[2], R.drawable.zodiac_gemini);
        zodiacMap.put(zodiac[3], R.drawable.zodiac_cancer);
        zodiacMap.put(zodiac[4], R.drawable.zodiac_leo);
        zodiacMap.put(zodiac[5], R.drawable.zodiac_virgo);
        zodiacMap.put(zodiac[6], R.drawable.zodiac_libra);
        zodiacMap.put(zodiac[7], R.drawable.zodiac_scorpion);
        zodiacMap.put(zodiac[8], R.drawable.zodiac_sagittarius);
        zodiacMap.put(zodiac[9], R.drawable.zodiac_capricorn);
        zodiacMap.put(zodiac[10], R.drawable.zodiac_aquarius);
        zodiacMap.put(zodiac[11], R.drawable.zodiac_pisces);
    }


    /**
     * One full turn around the view's centre every 600 ms, restarting endlessly until the
     * animation is cancelled.
     */
    private RotateAnimation createAnimation(){
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * Tabs without a standard title view are skipped. The others get the indicator background and
     * the unselected text colours, and the current tab gets the selected colour.
     */
    public void setUpTabsStyle(TabHost tabHost) {
        View tab;
        TextView title;

        for(int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tab = tabHost.getTabWidget().getChildAt(i);
            title = (TextView)tab.findViewById(android.R.id.title);
            if(title == null) {
                continue;
            }
            tab.setBackgroundResource(R.drawable.tab_indicator_ab_zendavex);
            title.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
            if(i == tabHost.getCurrentTab()) {
                title.setTextColor(getResources().getColor(R.color.selected_tab));
            }
        }

        // setBackground is only available from API 16
        if (Build.VERSION.SDK_INT < 16) {
            // setBackground exists only from API 16, so older levels use the deprecated call.
            // Either way this overrides the indicator background set in the loop for the current
            // tab.
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_zendavex));
        } else {
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected_zendavex));
        }
    }

    public LPDrawer getDrawerLayout() {
        return mDrawerLayout;
    }

    public void setDrawerLayout(LPDrawer drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    /**
     * Divides the usable search width, minus the spacing per column, evenly between columns. At
     * 1080 px, density 3, 8 dp margins, 4 dp spacing and 4 columns: (1032 - 12*4) / 4 = 246 px.
     */
    public int getSearchPhotoWidth(int marginsDPInDP, int spaceTotalInDP, int columns) {
        return (getSearchWidthPixels(marginsDPInDP) - convertDPtoPX(spaceTotalInDP) * columns) / columns;
    }

    /**
     * @param marginsDPInDP
     * @return
     */
    public int getSearchPhotoWidthInWindow(int marginsDPInDP, int spaceTotalInDP, int columns, int windowWidth) {
        // Same formula, but starting from a given window width instead of the screen width. A 900
        // px window at density 2 with 8 dp margins, 4 dp spacing and 3 columns gives (868 - 24) /
        // 3 = 281 px.
        return ((windowWidth - convertDPtoPX(marginsDPInDP) * 2) - convertDPtoPX(spaceTotalInDP) * columns) / columns;
    }

    /**
     * Starts from the full screen width. On tablets it first subtracts the drawer width, which is
     * the full drawer in landscape and the icon column in portrait, then subtracts both side
     * margins.
     */
    private int getSearchWidthPixels(int marginsDPInDP) {
        int widthPixels = displayMetrics.widthPixels;
        if(isTablet) {
            int navigationDrawerWidthPixels = 0;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                navigationDrawerWidthPixels = getResources().getDimensionPixelSize(R.dimen.nav_drawer_width);
            }else{
                navigationDrawerWidthPixels = getResources().getDimensionPixelSize(R.dimen.nav_driver_icon_row_width);
            }
            widthPixels = widthPixels - navigationDrawerWidthPixels;
        }
        return widthPixels - convertDPtoPX(marginsDPInDP) * 2;
    }

    /**
     * Rounds up, so a fractional result never shrinks. At density 1.5, 2 dp gives 3 px and 3 dp
     * gives ceil(4.5) = 5 px.
     */
    public int convertDPtoPX(int times) {
        return (int)Math.ceil(times * displayMetrics.density);
    }

    /**
     * Decodes the raw resource at full size; BitmapFactory returns null if the data cannot be
     * decoded.
     */
    public Bitmap loadRawBitmap(int id) {
        return BitmapFactory.decodeStream(getResources().openRawResource(id));
    }

    /**
     * Compares the metrics captured at startup, so a square screen counts as landscape.
     */
    public boolean isPortrait() {
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * Reads the stored height for the current orientation, defaulting to 0 when none has been
     * measured, and refreshes the cached field.
     */
    public int getCurrentKeyboardHeight() {
        if(isPortrait()) {
            keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return keyboardHeightPortrait;
        }
        keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
        return keyboardHeightLandscape;
    }

    /**
     * commit writes synchronously, so a read right after sees the new height. The matching appear
     * flag is set for the orientation written.
     */
    public void setCurrentKeyboardHeight(int keyboardHeight) {
        if(isPortrait()) {
            this.keyboardHeightPortrait = keyboardHeight;
            getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        }else {
            this.keyboardHeightLandscape = keyboardHeight;
            getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    /**
     * On API 17 and later, real metrics include the system bars. The diagonal comes from width and
     * height in inches: 1080x1920 px at 480 dpi gives 2.25 and 4.0 inches, so about 4.59. isTablet
     * comes only from the is_tablet resource, not from the diagonal.
     */
    public void detectTabletDevice() {
        if(Build.VERSION.SDK_INT >= 17) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            displayMetrics = getResources().getDisplayMetrics();
        }
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        isTablet = getResources().getBoolean(R.bool.is_tablet);
        float xDPI = displayMetrics.xdpi;
        float yDPI = displayMetrics.ydpi;

        float widthInches = widthPixels / xDPI;
        float heightInches = heightPixels / yDPI;
        deviceDiagonalInInch = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    /**
     * Tests a bit mask stored under its own preferences file, defaulting to 5 (binary 101) when
     * unset. With the default, flags 1, 4 and 5 are enabled and 2 is not. Flag 0 always returns
     * true.
     */
    public boolean isNotificationSoundEnabled(int flag) {
        return (getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).getInt(PREF_NOTIFICATION_SOUND, 5) & flag) == flag;
    }

    /**
     * commit writes synchronously, so the next check sees the new flags.
     */
    public void setNotificationSound(int flags) {
        getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION_SOUND, flags).commit();
    }

    /**
     * Same mask test and default of 5 as the sound flags, but for the notification preference
     * file.
     */
    public boolean isNotificationEnabled(int flag) {
        return (getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE).getInt(PREF_NOTIFICATION, 5) & flag) == flag;
    }

    public void setNotification(int flags) {
        getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION, flags).commit();
    }

    /**
     * Reads assets/<name>.json into a buffer sized by available() and decodes it as UTF-8. Returns
     * null if the asset cannot be opened or read.
     */
    public String loadJSONFromAsset(String jsonFileName) {
        System.gc();
        String json = null;
        try {
            InputStream is = getAssets().open(jsonFileName + ".json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            System.gc();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public boolean isProfileChanged() {
        return profileIsChanged;
    }

    /**
     * @param profileIsChanged
     */
    public void setProfileIsChanged(boolean profileIsChanged) {
        // The timestamp is refreshed on every call, including when the flag is being cleared after
        // a save.
        this.profileIsChanged = profileIsChanged;
        this.profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    //Proxy functions

    public void clearSocialAuthData() {
        // The Facebook SDK is initialized first so the current access token can be read even if
        // nothing else set it up.
        FacebookSdk.sdkInitialize(getApplicationContext());
        //clean FB auth data
        if (AccessToken.getCurrentAccessToken() != null) {
            // Revokes the app's Facebook permissions; logout happens only once the DELETE request
            // completes.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    LoginManager.getInstance().logOut();
                }
            });
            request.executeAsync();
        }

        //destroy Vk session
        if(VKSdk.isLoggedIn()) {
            VKSdk.logout();
        }

        //Delete all cookies
        CookieSyncManager.createInstance(this);
        // The CookieSyncManager instance is created before CookieManager, as older platform
        // versions require, and then every WebView cookie is removed.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * @param timestamp
     * @return
     */
    public String getRelativeTime(long timestamp) {
        // The timestamp arrives in seconds and is scaled to milliseconds before use.
        long timeStamp = Long.valueOf(timestamp) * 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);//server data
        int day_of_year = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Calendar months are zero-based, hence the +1 for display.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        long currentTimeStamp = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeStamp);//now data
        int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Only the 1 h and 2 h thresholds are tested, because i doubles to 4 h and passes the 3 h
        // bound. Under an hour gives str_recently, under two hours str_hour_ago, and future
        // timestamps count as recent.
        for(long i = 3600000; i <= 3600000 * 3; i = i * 2) {
            if((currentTimeStamp - timeStamp) < i) {
                if(i == 3600000) {
                    return getInstance().getString(R.string.str_recently);
                }
                if(i == 3600000 * 2) {
                    return getInstance().getString(R.string.str_hour_ago);
                }
            }
        }

        // On the same calendar day, a difference of up to 4 hours uses str_N_hours_ago and larger
        // ones str_NN_hours_ago. For example, 12:05 seen at 15:10 gives 3.
        if((currentYear == year) && (currentDayOfYear == day_of_year)) {
            if((currentHour - hour) <= 4) {
                return String.format(getInstance().getString(R.string.str_N_hours_ago), currentHour - hour);
            }
            return String.format(getInstance().getString(R.string.str_NN_hours_ago), currentHour - hour);
        } else {
            // The yesterday limit is the time since today's midnight plus 24 hours. At 10:30, an
            // entry 14.5 hours old is under 34.5 hours and prints yesterday with its time; under
            // 58.5 hours prints the day before yesterday.
            if((currentTimeStamp - timeStamp) < currentMinute * 60 * 1000 + (currentHour + 24) * 60 * 60 * 1000) {
                return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), hour, minute);
            } else if((currentTimeStamp - timeStamp) < currentMinute * 60 * 1000 + (currentHour + 48) * 60 * 60 * 1000) {
                return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_before_yesterday), hour, minute);
            } else {
                // Older entries show day.month and time, and add the year when it differs from the
                // current one.
                if(currentYear == year) {
                    return String.format("%02d.%02d, %02d:%02d", day, month, hour, minute);
                }
                return String.format("%02d.%02d.%d, %02d:%02d", day, month, year, hour, minute);
            }
        }
    }

    /**
     * 76 characters: 10 digits, 26 upper-case and 26 lower-case letters, and 14 symbols.
     */
    static final String PASSWORD_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+{}";
    public static SecureRandom rnd = new SecureRandom();

    /**
     * Each character is drawn uniformly with SecureRandom; a len of 0 returns an empty string.
     */
    public static String generatePassword(int len) {
        StringBuilder sb = new StringBuilder(len );
        for(int i = 0; i < len; i++) {
            sb.append(PASSWORD_ALPHABET.charAt(rnd.nextInt(PASSWORD_ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * Hashes the platform-default bytes of s and returns 32 lowercase hex digits, two per byte
     * with zero padding. Returns null only if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while(h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares the package_name resource with two fixed package ids; onCreate skips the locale
     * switch when this returns true.
     */
    public boolean isThisDom2App() {
        return getString(R.string.package_name).equals("ru.dom2.app")
                || getString(R.string.package_name).equals("ru.zendavex.rambler");
    }

    /**
     * Replaces only the last occurrence. replaceFromEnd("x/y/z", "/", "_") gives "x/y_z", a
     * missing str1 returns data unchanged, and null returns null.
     */
    public static String replaceFromEnd(String data, String str1, String str2) {
        if(data == null) {
            return data;
        }

        int lastSubstrIndex = 0;
        StringBuilder sb1 = new StringBuilder(data);
        lastSubstrIndex = data.lastIndexOf(str1);
        if(lastSubstrIndex >= 0) {
            sb1.replace(lastSubstrIndex, lastSubstrIndex + str1.length(), str2);
        }

        return sb1.toString();
    }

    /**
     * Replaces occurrences from the end, one per pass, searching again after each replacement.
     * "a.b.c" with "." to "-" becomes "a.b-c" and then "a-b-c".
     */
    public static String replaceAllFromEnd(String data, String str1, String str2) {
        if(data == null) {
            return data;
        }

        int lastSubstrIndex = 0;
        StringBuilder sb1 = new StringBuilder(data);
        lastSubstrIndex = data.lastIndexOf(str1);

        // Caps the loop at 21 passes, so a replacement that recreates str1 cannot loop forever.
        int loop_count = 20;

        do{
            if(lastSubstrIndex >= 0) {
                sb1.replace(lastSubstrIndex, lastSubstrIndex + str1.length(), str2);
                data = sb1.toString();
            }
            lastSubstrIndex = data.lastIndexOf(str1);

            sb1.delete(0, sb1.length());
            sb1.append(data);

            //prevent deadloop
            if(lastSubstrIndex >= 0 && loop_count-- > 0) {
                continue;
            }
            break;
        } while(lastSubstrIndex >= 0);

        return sb1.toString();
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * @param arrays
     * @return
     * @throws org.json.JSONException
     */
    public JSONArray concatJSONArray(JSONArray... arrays) throws JSONException {
        // Appends the elements of each array in argument order; a null array throws from
        // arr.length().
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrays) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * @param values
     * @param key
     * @return
     */
    public static String getValueFromNVP(ArrayList<NameValuePair> values, String key) {
        // Returns the first pair whose name matches. Returns an empty string, not null, for a null
        // list or a missing key.
        if(values == null) {
            return "";//no exception
        }
        for(int i = 0; i < values.size(); i++) {
            if(values.get(i).getName().equals(key)) {
                return values.get(i).getValue();
            }
        }
        return "";
    }

    /**
     * @param values
     * @param key
     * @param newValue
     */
    public static void replaceValueFromNVP(ArrayList<NameValuePair> values, String key, String newValue) {
        // Removes the last pair with the key and appends a new one at the end, so order changes.
        // [a=1, b=2] with a to 9 becomes [b=2, a=9]. A missing key adds nothing.
        if(values == null) {
            return ;//no exception
        }
        int index = -1;
        for(int i = 0; i < values.size(); i++) {
            if(values.get(i).getName().equals(key)) {
                index = i;
            }
        }
        if(index >= 0) {
            values.remove(index);
            values.add(new BasicNameValuePair(key, newValue));
        }
    }

    /**
     * Joins the frames with the two characters backslash and n rather than a real newline, so the
     * result stays on one line.
     */
    public static String getStackTraceAsString(Exception e) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement st[] = e.getStackTrace();
        for(StackTraceElement element : st) {
            sb.append(element).append("\\n");
        }
        return sb.toString();
    }

    /**
     * Sorts entries by ascending value. The sort is stable, so equal values keep the input map's
     * iteration order, and the LinkedHashMap preserves the sorted order. Null values throw.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Returns null for zero or negative distances. For two country ids the text is in miles;
     * otherwise 850 uses str_distance_from_me_1 with 850, 2500 uses _2 with 2.5 and 15000 uses _3
     * with 15.0.
     */
    public String getDistanceText(long distance) {
        int countryId = getAccountService().getUser().countryId;
        String distanceText = null;
        if(distance <= 0) return distanceText;

        if(countryId != 616 && countryId != 5681) {
            if(distance < 1000) {
                distanceText = String.format(getString(R.string.str_distance_from_me_1), distance);
            } else if(distance < 10000) {
                distanceText = String.format(getString(R.string.str_distance_from_me_2), distance / 1000.0f);
            } else {
                distanceText = String.format(getString(R.string.str_distance_from_me_3), distance / 1000.0f);
            }
        } else {//convert to miles
            // 1000 m is about 0.62 miles, so it gets the under-one-mile format; 5000 m, about 3.11
            // miles, gets the other.
            double distanceInMiles = getMiles(distance);
            if(distanceInMiles < 1) {
                distanceText = String.format(getString(R.string.str_distance_from_me_miles_2), (float)distanceInMiles);
            } else {
                distanceText = String.format(getString(R.string.str_distance_from_me_miles_3), (float)distanceInMiles);
            }
        }
        return distanceText;
    }

    /**
     * getMeters and getMiles use inverse factors: 1 mile is 1609.344 m, and 1609.344 *
     * 0.000621371192 is about 1.0.
     */
    public static double getMeters(double miles){
        return miles * 1609.344;
    }

    public static double getMiles(double meters){
        return meters * 0.000621371192;
    }

    /**
     * Maps the origin pair to an event prefix and the state to a suffix. Origin wallet with state
     * 1 gives "myprofile_wallet_buy_sucess". An unknown origin leaves the prefix empty, and states
     * outside 0 to 3 add no suffix.
     */
    public static String getFireBaseEventName(ArrayList<NameValuePair> extras, int state) {
        String eventName = "";
        String origin = (getValueFromNVP(extras, "origin"));

        if("organic".equals(origin)) {
            eventName = "myprofile_premium";
        } else if("usermessages".equals(origin) || "usermessagesblocked".equals(origin)) {
            eventName = "message_block";
        } else if("likeslist".equals(origin)) {
            eventName = "sympathy_show";
        } else if("promotrial".equals(origin)) {
            eventName = "premium_promo";
        } else if("promotrial".equals(origin)) {
            eventName = "premium_promo";
        } else if("wallet".equals(origin)) {
            eventName = "myprofile_wallet";
        } else if("organic_up".equals(origin)) {
            eventName = "upprofile";
        } else if("prompt_up".equals(origin)) {
            eventName = "upprofile_promo";
        }

        switch(state) {
            case 0:
                eventName += "_buy_try";
                break;
            case 1:
                eventName += "_buy_sucess";
                break;
            case 2:
                eventName += "_buy_failed";
                break;
            case 3:
                eventName += "_buy_refusal";
                break;
        }
        return eventName;
    }


    /**
     * Picks a title index from the number. Remainders 5 to 19 mod 100 give 2; otherwise the last
     * digit maps 1 to 0, 2 to 4 to 1, and 0 or 5 to 9 to 2. So 1 gives titles[0], 22 gives
     * titles[1], and 11 and 25 give titles[2].
     */
    static private int declineCasesIndex[] = {2, 0, 1, 1, 1, 2};
    public static String declineOfNum(int number, String[] titles) {
        String result = "";
        int cases;
        try{
            if(number % 100 > 4 && number % 100 < 20) {
                cases = 2;
            }else {
                cases = declineCasesIndex[(number % 10 < 5) ? number % 10 : 5];
            }
            result = titles[cases];
        }catch(Exception e){
            // A negative number or a short array throws, and the first title is used instead; an
            // empty array yields "".
            if(titles.length > 0){
                result = titles[0];
            }
        }
        return result;
    }

    /**
     * Sets the uid, a sex letter and the age as analytics user properties and ids. Any failure,
     * such as no user yet or analytics not yet created, is silently ignored.
     */
    public void setUserDataForAnalytics() {
        try{
            User currentUser = LPApplication.getInstance().getAccountService().getUser();
            firebaseAnalytics.setUserProperty("crc", String.valueOf(currentUser.uid));
            firebaseAnalytics.setUserProperty("sex", currentUser.sexId == 1 ? "m" : "f");
            firebaseAnalytics.setUserProperty("age", String.valueOf(currentUser.age));
            firebaseAnalytics.setUserId(String.valueOf(currentUser.uid));
            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(currentUser.uid));
        }catch(Exception ex){
        }
    }

    /**
     * Wraps and mutates the drawable, so the MULTIPLY tint from the selector only affects this
     * instance and not other users of the same resource.
     */
    public Drawable wrapSelectorView(int fromResId) {
        Drawable drawableIn = getResources().getDrawable(fromResId);
        Drawable drawableOut = DrawableCompat.wrap(drawableIn).mutate();
        DrawableCompat.setTintMode(drawableOut, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(drawableOut, ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector));
        return drawableOut;
    }

    public Drawable wrapSelectorView(Drawable from) {
        Drawable drawableOut = DrawableCompat.wrap(from).mutate();
        DrawableCompat.setTintMode(drawableOut, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(drawableOut, ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector));
        return drawableOut;
    }

    /**
     * Gate for getSoftButtonsBarSizePort; while false, that method reports 0 without measuring.
     */
    public static boolean softButtonsBarIsVisible = false;

    /**
     * @param activity
     * @return
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        // Measures the navigation bar as real height minus usable height; for example 1920 real
        // and 1794 usable give 126 px. Below API 17, or with a null activity, it returns 0.
        if(!softButtonsBarIsVisible) {
            return 0;
        }
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics is only available with API 17 and +
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;

            if (realHeight > usableHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     *
     * @param msg
     * @param url
     * @param textReaction
     */
    public void showSnackBar(final String msg, final String url, final String textReaction, final View.OnClickListener listener) {
        // Loads the image as a bitmap and shows a 5-second snackbar on the home activity's current
        // root. Nothing is shown while that root is null.
        Glide.with(getBaseContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // On load failure the snackbar shows text only. Returning true tells Glide the
                // failure was handled, so the target is not notified.
                if(UserHomeActivity.currentInflatedRoot == null) {
                    return true;
                }
                try {
                    Snackbar snackbar = Snackbar.make(UserHomeActivity.currentInflatedRoot, msg, 5000);
                    View snackbarView = snackbar.getView();
                    TextView snackbarTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                    snackbarTextView.setTextColor(getResources().getColor(R.color.white));
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
                    snackbar.setAction(textReaction, listener);
                    snackbar.show();
                }catch(Exception e1){

                }
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets the loaded bitmap reach the SimpleTarget below.
                return false;
            }

        }).into(new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                if(UserHomeActivity.currentInflatedRoot == null) return;
                try{
                    // The icon is half the platform large-notification-icon width and is cut into
                    // a circle using Glide's bitmap pool.
                    int size = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    size = size / 2;
                    final Bitmap bitmap;
                    bitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0, null, size, size, null, Glide.get(getInstance()).getBitmapPool());
                    final Drawable drawable = new BitmapDrawable(getResources(),bitmap);
                    drawable.setBounds(0, 0, size, size);

                    SpannableStringBuilder snackbarText = new SpannableStringBuilder();
                    // Two leading spaces: the ImageSpan covers the first one to draw the icon, and
                    // the second separates the icon from the message.
                    snackbarText.append("  " + msg);

                    snackbarText.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    Snackbar snackbar = Snackbar.make(UserHomeActivity.currentInflatedRoot, snackbarText, 5000);
                    View snackbarView = snackbar.getView();
                    TextView snackbarTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                    snackbarTextView.setTextColor(getResources().getColor(R.color.white));
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
                    snackbar.setAction(textReaction, listener);
                    snackbar.show();
                }catch(Exception e) {

                }
            }
        });
    }

    /**
     * With no listener given, a default one hides the keyboard and clears the popup state on
     * dismiss. The popup's back button dismisses it. The popup is recorded as current before being
     * returned.
     */
    public LPPopupWindow showFullScreenPopup(final AppCompatActivity activity, final int width, final int height, final View offsetView, PopupWindow.OnDismissListener listener) {
        if(listener == null) {
            listener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT);
                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }
            };
        }
        final LPPopupWindow popupWindow = new LPPopupWindow(activity, width, height, 0, listener);

        popupWindow.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindowInProgress = true;
        currentPopupWindow = popupWindow;
        return popupWindow;
    }

    /**
     * Same setup as showFullScreenPopup, except that the window is told to reduce its size.
     */
    public LPPopupWindow showPopup(final AppCompatActivity activity, final int width, final int height, final View offsetView, PopupWindow.OnDismissListener listener) {
        if(listener == null) {
            listener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT);
                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }
            };
        }
        final LPPopupWindow popupWindow = new LPPopupWindow(activity, width, height, 0, listener);
        popupWindow.setReduceWindowSize(true);
        popupWindow.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindowInProgress = true;
        currentPopupWindow = popupWindow;
        return popupWindow;
    }

    /**
     * This override and onTrimMemory below are empty and do not call the superclass, so
     * memory-pressure callbacks release nothing here.
     */
    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }
}
