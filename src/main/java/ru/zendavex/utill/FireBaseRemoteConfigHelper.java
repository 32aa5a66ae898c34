/*
 * Holds one FirebaseRemoteConfig setup and offers static readers of remote flags and numbers for
 * ads, promo popups, video streaming and push photos. Loading the class runs getInstance through
 * the static block. That call installs the settings and the XML defaults and starts a fetch, so
 * every static reader finds mFirebaseRemoteConfig already set. Until a fetch succeeds and is
 * activated, the readers return the XML defaults. Each popup check pairs a remote on/off flag with
 * a remote period, which it tests against page-view counters kept in Settings;
 * increasePageViewCounts advances those counters together.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ru.dom2.app.R;

/**
 * Wrapper for FireBase RemoteConfig
 */
@SuppressWarnings("unused")
public class FireBaseRemoteConfigHelper {

    /**
     * These are Remote Config key names that the readers below pass to getBoolean, getLong or
     * getString, so each name must match the key used on the server and in the XML defaults.
     */
    public final static String ADVERT_SHOW_TO_USER_KEY = "advert_show_to_user";
    public final static String ADVERT_SHOW_TO_PREMIUM_USER_KEY = "advert_show_to_premium_user";
    public final static String ADVERT_SHOW_TIMEOUT_KEY = "advert_timeout";
    public final static String ADVERT_CLICK_COUNT_KEY = "advert_click_count";
    public final static String PREMIUM_POPUP_SHOW_KEY = "premium_popup_show";
    public final static String PREMIUM_POPUP_CLICK_COUNT_KEY = "premium_popup_click_count";
    public final static String GETINTOP_POPUP_SHOW_KEY = "get_in_top_show";
    public final static String GETINTOP_POPUP_CLICK_COUNT_KEY = "get_in_top_click_count";
    public final static String TRIAL_POPUP_SHOW_KEY = "trial_popup_show";
    public final static String TRIAL_POPUP_CLICK_COUNT_KEY = "trial_popup_click_count";
    public final static String ADVERT_INMESSENGER_TYPE_KEY = "advert_inmessenger_type";
    public final static String WOWSA_STREAMING_SERVER_URL_KEY = "wowsa_server_url";
    public final static String WOWSA_STREAMING_SERVER_PORT_KEY = "wowsa_server_port";
    public final static String WOWSA_WATCHING_SERVER_URL_KEY = "wowsa_watching_server_url";
    public final static String WOWSA_WATCHING_SERVER_PORT_KEY = "wowsa_watching_server_port";
    public final static String WOWSA_STREAMING_APP_NAME_KEY = "wowsa_streaming_app_name";
    public final static String WOWSA_WATCHING_APP_NAME_KEY = "wowsa_watching_app_name";
    public final static String WOWSA_STREAMING_BITRATE_KEY = "wowsa_streaming_custom_bitrate";
    public final static String WOWSA_STREAMING_RESOLUTION_KEY = "wowsa_streaming_resolution_preset_index";
    public final static String WOWSA_WATCHING_BITRATE_KEY = "wowsa_watching_custom_bitrate";
    public final static String WOWSA_WATCHING_RESOLUTION_KEY = "wowsa_watching_resolution_preset_index";
    public final static String WOWSA_STREAMING_FRAMERATE_KEY = "wowsa_streaming_frame_rate";
    public final static String WOWSA_WATCHING_FRAMERATE_KEY = "wowsa_swatching_frame_rate";
    public final static String WOWSA_STREAMING_FRAME_WIDTH_KEY = "wowsa_streaming_custom_frame_width";
    public final static String WOWSA_STREAMING_FRAME_HEIGHT_KEY = "wowsa_streaming_custom_frame_height";
    public final static String WOWSA_WATCHING_FRAME_WIDTH_KEY = "wowsa_watching_custom_frame_width";
    public final static String WOWSA_WATCHING_FRAME_HEIGHT_KEY = "wowsa_watching_custom_frame_height";
    public final static String WOWSA_VIDEO_STREAMING_ENABLED_KEY = "wowsa_video_streaming_enabled";
    public final static String GO_TREND_BASE_PERCENT_KEY = "go_trend_base_percent";
    public final static String STREAM_WATCH_TRIAL_TIME_KEY = "stream_watch_trial_time";
    public final static String VS_START_STREAM_BY_PREMIUM_ONLY_KEY = "start_streams_by_premium_users_only";
    public static final String SHOW_PHOTO_IN_PUSH_KEY = "show_push_photo";

    /**
     * These are compared with the long read under ADVERT_INMESSENGER_TYPE_KEY. The checks here
     * only tell OFF apart from any other value, so 1 and 2 both count as messenger ads on.
     */
    public static final int ADVERT_INMESSENGER_TYPE_OFF = 0;
    public static final int ADVERT_INMESSENGER_TYPE_INTERSTITIAL = 1;
    public static final int ADVERT_INMESSENGER_TYPE_REWARDED = 2;

    /**
     * In seconds. It starts at one hour, but fetchConfig sets it to 0 before its first fetch, so 0
     * is the value every fetch uses.
     */
    private static long cacheExpiration = 60 * 60;

    private static FireBaseRemoteConfigHelper instance;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    static {
        // This runs when the class first loads, so a static reader called before any explicit
        // getInstance still finds the config object created.
        getInstance();
    }

    public static FireBaseRemoteConfigHelper getInstance() {

        // Only the first call builds, configures and fetches; later calls return the same instance
        // and do nothing else.
        if (instance == null) {

            instance = new FireBaseRemoteConfigHelper();
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // The defaults are installed before the first fetch so that keys missing on the server
            // still return values.
            mFirebaseRemoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);
            instance.fetchConfig();
        }
        return instance;
    }

    private void fetchConfig() {

        // A cache expiration of 0 seconds marks any cached values as stale, so each fetch,
        // including the retries below, asks the server.
        cacheExpiration = 0;

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Fetched values stay inactive until activateFetched runs, so the readers
                        // keep returning earlier or default values until this success path.
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            Log.v("TEST", "successfully fetched!");
                        }else{
                            // try again after a minute
                            Handler handler = new Handler();
                            // The Handler binds to the looper of the thread running this callback.
                            // The retry repeats every 60000 ms for as long as fetches fail, with
                            // no limit on attempts.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchConfig();
                                }
                            }, 60000);
                        }
                    }
                });
    }


    /**
     * A non-premium user qualifies when either banner ads or messenger ads are on, and a premium
     * user qualifies only through the premium flag. Example: non-premium, advert_show_to_user
     * false, messenger type 2 gives true, because 2 is not OFF.
     */
    public static boolean canLoadAd(boolean isPremiumUser) {

        return (!isPremiumUser && (mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_USER_KEY) ||
                mFirebaseRemoteConfig.getLong(ADVERT_INMESSENGER_TYPE_KEY) != ADVERT_INMESSENGER_TYPE_OFF)) ||
                (isPremiumUser && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_PREMIUM_USER_KEY));
    }

    /**
     * The ad shows only on every Nth page view, where N is advert_click_count. With N = 3, counter
     * values 0, 3 and 6 pass and 4 fails. N must not be 0, because a long remainder by zero throws
     * ArithmeticException.
     */
    public static boolean canShowOnPageChangedAd(boolean isPremiumUser) {

        return ((!isPremiumUser && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_USER_KEY)) ||
                (isPremiumUser && mFirebaseRemoteConfig.getBoolean(ADVERT_SHOW_TO_PREMIUM_USER_KEY))) &&
                Settings.getPageViewCount(ADVERT_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(ADVERT_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Uses the same period rule with its own counter and period, and has no premium check.
     */
    public static boolean canShowGetInTopPromo() {

        return mFirebaseRemoteConfig.getBoolean(GETINTOP_POPUP_SHOW_KEY) &&
                Settings.getPageViewCount(GETINTOP_POPUP_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(GETINTOP_POPUP_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Never true for premium users; otherwise it needs the trial flag plus the period test on the
     * trial counter.
     */
    public static boolean canShowTrialPromo(boolean isPremiumUser) {

        return !isPremiumUser && mFirebaseRemoteConfig.getBoolean(TRIAL_POPUP_SHOW_KEY) &&
                Settings.getPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(TRIAL_POPUP_CLICK_COUNT_KEY) == 0;
    }

    public static boolean canShowPremiumPromo(boolean isPremiumUser) {

        return !isPremiumUser && mFirebaseRemoteConfig.getBoolean(PREMIUM_POPUP_SHOW_KEY) &&
                Settings.getPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY) % mFirebaseRemoteConfig.getLong(PREMIUM_POPUP_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Unlike canLoadAd, this ignores both show flags: only non-premium users with a messenger type
     * other than OFF qualify.
     */
    public static boolean canShowMessengerAd(boolean isPremiumUser) {

        return !isPremiumUser && mFirebaseRemoteConfig.getLong(ADVERT_INMESSENGER_TYPE_KEY) != ADVERT_INMESSENGER_TYPE_OFF;
    }

    /**
     * Scales the remote number by 1000, so 30 becomes 30000.
     */
    public static long getAdverShowTimeout() {

        return mFirebaseRemoteConfig.getLong(ADVERT_SHOW_TIMEOUT_KEY) * 1000;
    }

    /**
     * Advances all four counters that the period checks read, so one page view moves every
     * schedule forward by one step.
     */
    public static void increasePageViewCounts() {

        Settings.addPageViewCount(ADVERT_CLICK_COUNT_KEY);
        Settings.addPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY);
        Settings.addPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY);
        Settings.addPageViewCount(GETINTOP_POPUP_CLICK_COUNT_KEY);
    }

    public static boolean isVideoStreamingEnabled() {
        return mFirebaseRemoteConfig.getBoolean(WOWSA_VIDEO_STREAMING_ENABLED_KEY);
    }

    public static String getVideoStreamingServerUrl() {
        return mFirebaseRemoteConfig.getString(WOWSA_STREAMING_SERVER_URL_KEY);
    }

    /**
     * The remote value is a long; the cast keeps its low 32 bits, which leaves any valid port
     * unchanged.
     */
    public static int getVideoStreamingServerPort() {
        return (int) mFirebaseRemoteConfig.getLong(WOWSA_STREAMING_SERVER_PORT_KEY);
    }
    public static String getVideoWatchingServerUrl() {
        return mFirebaseRemoteConfig.getString(WOWSA_WATCHING_SERVER_URL_KEY);
    }

    public static int getVideoWatchingServerPort() {
        return (int) mFirebaseRemoteConfig.getLong(WOWSA_WATCHING_SERVER_PORT_KEY);
    }

    public static String getStreamingAppName() {
        return mFirebaseRemoteConfig.getString(WOWSA_STREAMING_APP_NAME_KEY);
    }

    public static String getWatchingAppName() {
        return mFirebaseRemoteConfig.getString(WOWSA_WATCHING_APP_NAME_KEY);
    }

    public static int getGoTrendBasePercent() {
        return (int) mFirebaseRemoteConfig.getLong(GO_TREND_BASE_PERCENT_KEY);
    }

    public static boolean isShowPhotoInPushEnabled() {
        return mFirebaseRemoteConfig.getBoolean(SHOW_PHOTO_IN_PUSH_KEY);
    }
}
