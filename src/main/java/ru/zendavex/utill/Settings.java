/*
 * Stores the app's persistent settings in one private SharedPreferences file, reached through
 * getPreference with the application instance as the Context. Most settings have a typed getter,
 * whose default stands for "never stored", and a setter that writes with commit(), so the write
 * finishes before the setter returns. Per-item settings build their key by joining an id or name
 * to a fixed constant with "_", so one constant covers many entries. The methods that are declared
 * synchronized lock on the Settings class; the others do not.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class Settings {

    private static final String LPSETTINGS = "lpsettings";

    private static final String PREF_USER = "pref_user";
    private static final String PREF_LAST_BASE_URL = "last_base_url";
    private static final String PREF_CONSTANT_DICTIONARY = "const_dictionary";

    private static final String PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME = "app_last_up_and_elite_reminder_time";
    private static final String PREF_APP_VOTE = "app_vote";
    private static final String PREF_VOTE_FIRST_LOGIN_TIME = "app_vote_first_login_time";
    private static final String PREF_AD_SHOW_FIRST_LOGIN_TIME = "app_ad_show__first_login_time";
    private static final String PREF_VOTE_GO_ACTIVE_COUNTER = "app_vote_go_active_counter";
    private static final String PREF_LAST_LATITUDE = "last_latitude";
    private static final String PREF_LAST_LONGITUDE = "last_longitude";
    private static final String PREF_PAGE_VIEW_COUNT = "pref_page_count";
    private static final String PREF_SEND_LOCATION_PERMISSION = "send_location_permission";
    private static final String PREF_LAST_USER_LOGIN = "last_user_login";
    private static final String PREF_LAST_USER_PASSWORD = "last_user_login_2";

    private static final String PREF_ANONYMOUS_CHAT_AGREEMENT = "anonymous_chat_agreement";
    private static final String PREF_EARN_PREMIUM_USED = "earn_premium_used";

    private static final String PREF_FIRST_LAUNCH = "firstlaunch-2.4";

    private static final String PREF_LOGGED_IN = "logged_in";
    public static final String PREF_AFFILIATE_ID = "affiliate_id";

    private static final String PREF_CAMPAIGN_WAS_ASKED = "campaign_was_asked";
    private static final String PREF_CAMPAIGN_WAS_ASKED_ANSWER = "campaign_was_asked_answer";
    private static final String PREF_FREE_PREMIUM_OFFER = "free_premium_offer";
    private static final String PREF_FREE_PREMIUM_OFFER_START_TIME = "free_premium_offer_start_time";
    private static final String PREF_STICKER_SET_SORT_POSITION = "pref_sticker_set_sort_position";

    private static final String PREF_GEOCHAT_BOTTOM_MSG_ID = "geochat_bottom_msg_id";
    private static final String PREF_GEOCHAT_TOP_MSG_ID = "geochat_top_msg_id";
    private static final String PREF_GEOCHAT_SHOW_PROMO_IN_GC = "pref_geochat_show_promo_in_gc";
    private static final String PREF_GEOCHAT_SHOW_PROMO_IN_CHAT = "pref_geochat_show_promo_in_chat";

    private static final String PREF_LAST_TRENDS_SHOW_TIME = "pref_last_trends_show_time";

    public static final String PREF_PUSH_STACK_DATA = "push_stack_data";
    public static final String PREF_LAST_NOTIFY_TYPE = "pref_last_notify_type";
    public static final String PREF_VIEWED_STREAM_ID_LIST = "pref_viewed_stream_id_list";

    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";

    /**
     * Every accessor goes through here, so they all share the single file named by LPSETTINGS,
     * which MODE_PRIVATE keeps private to the app.
     */
    private static final SharedPreferences getPreference(final Context context) {
        return context.getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 until setVoteFirstLoginTime has run, so 0 means no time was ever recorded.
     */
    public static long getVoteFirstLoginTime() {
        return getPreference(LPApplication.getInstance()).getLong(
                PREF_VOTE_FIRST_LOGIN_TIME, 0);
    }

    /**
     * Overwrites any earlier stamp with the current wall-clock time in milliseconds.
     */
    public static void setVoteFirstLoginTime() {
        getPreference(LPApplication.getInstance()).edit().putLong(
                PREF_VOTE_FIRST_LOGIN_TIME, System.currentTimeMillis()).commit();
    }

    public static String getLastUserLogin() {
        return getPreference(LPApplication.getInstance()).getString(
                PREF_LAST_USER_LOGIN, "");
    }

    public static void setLastUserLogin(String login) {
        getPreference(LPApplication.getInstance()).edit().putString(
                PREF_LAST_USER_LOGIN, login).commit();
    }

    /**
     * Returns the string exactly as setLastUserPassword stored it, or "" when nothing was stored.
     */
    public static String getLastUserPassword() {
        return getPreference(LPApplication.getInstance()).getString(
                PREF_LAST_USER_PASSWORD, "");
    }

    public static void setLastUserPassword(String password) {
        getPreference(LPApplication.getInstance()).edit().putString(
                PREF_LAST_USER_PASSWORD, password).commit();
    }

    public static long getAppLastUploadPhotoShowPromoTime() {
        return getPreference(LPApplication.getInstance()).getLong(
                PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME, 0);
    }

    public static void setAppLastUploadPhotoShowPromoTime() {
        getPreference(LPApplication.getInstance()).edit().putLong(
                PREF_LAST_UPLOAD_PHOTO_REMINDER_TIME,
                System.currentTimeMillis()).commit();
    }

    public static boolean getAnonymousChatAgreement() {
        return getPreference(LPApplication.getInstance()).getBoolean(
                PREF_ANONYMOUS_CHAT_AGREEMENT, false);
    }

    public static void setEarnPremiumUsed(boolean value) {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_EARN_PREMIUM_USED, value).commit();
    }


    /**
     * Defaults to true, so location sending counts as enabled until false is stored.
     */
    public static boolean getSendUserLocationPermissionIsEnabled() {
        return getPreference(LPApplication.getInstance()).getBoolean(
                PREF_SEND_LOCATION_PERMISSION, true);
    }

    public static void setSendUserLocationPermissionIsEnabled(boolean value) {
        getPreference(LPApplication.getInstance()).edit().putBoolean(
                PREF_SEND_LOCATION_PERMISSION, value).commit();
    }

    public static boolean getEarnPremiumUsed() {
        return getPreference(LPApplication.getInstance()).getBoolean(
                PREF_EARN_PREMIUM_USED, false);
    }

    public static void setAnonymousChatAgreement(boolean value) {
        getPreference(LPApplication.getInstance()).edit().putBoolean(
                PREF_ANONYMOUS_CHAT_AGREEMENT, value).commit();
    }

    /**
     * The stored counter defaults to -1, so the first call writes and returns 0; if 3 is stored,
     * the call writes and returns 4.
     */
    public static int addAndGetVoteActiveCounter() {
        int counter = getPreference(LPApplication.getInstance()).getInt(
                PREF_VOTE_GO_ACTIVE_COUNTER, -1);
        getPreference(LPApplication.getInstance()).edit().putInt(
                PREF_VOTE_GO_ACTIVE_COUNTER, ++counter).commit();
        return counter;
    }

    /**
     * Lets callers reset or preset the counter that addAndGetVoteActiveCounter increments.
     */
    public static void setVoteActiveCounter(int value) {
        getPreference(LPApplication.getInstance()).edit().putInt(
                PREF_VOTE_GO_ACTIVE_COUNTER, value).commit();
    }

    /**
     * getVoteStatus falls back to VOTE_STATUS_NOT_VOTED, so a missing key reads as 0.
     */
    public static int VOTE_STATUS_NOT_VOTED = 0;
    public static int VOTE_STATUS_ALREADY_VOTED = 1;
    public static int VOTE_STATUS_USER_DENIED = 2;

    public static int getVoteStatus() {
        return getPreference(LPApplication.getInstance()).getInt(PREF_APP_VOTE,
                VOTE_STATUS_NOT_VOTED);
    }

    public static void setVoteStatus(int status) {
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_APP_VOTE,
                status).commit();
    }

    /**
     * Returns null rather than "" when nothing is stored, so callers can tell a missing dictionary
     * from an empty one.
     */
    public final synchronized static String getConstDictionary() {
        return Settings.getPreference(LPApplication.getInstance()).getString(
                Settings.PREF_CONSTANT_DICTIONARY, null);
    }

    public final synchronized static void putConstDictionary(final String val) {
        Settings.getPreference(LPApplication.getInstance()).edit().putString(
                Settings.PREF_CONSTANT_DICTIONARY, val).commit();
    }

    /**
     * The default is true, so every launch counts as the first until discardFirstLaunch stores
     * false.
     */
    public final synchronized static Boolean isFirstLaunch() {
        return Settings.getPreference(LPApplication.getInstance()).getBoolean(
                Settings.PREF_FIRST_LAUNCH, true);
    }

    public final synchronized static void discardFirstLaunch() {
        Settings.getPreference(LPApplication.getInstance()).edit().putBoolean(
                Settings.PREF_FIRST_LAUNCH, false).commit();
    }

    /**
     * The key puts the campaign id in front of the constant; campaign 12 reads
     * "12_campaign_was_asked", so each campaign keeps its own flag.
     */
    public static boolean getCampaignWasAsked(int campaignId) {
        return getPreference(LPApplication.getInstance()).getBoolean(
                "" + campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED, false);
    }

    /**
     * This stores only true; this class has no method that clears the flag again.
     */
    public static void setCampaignWasAsked(int campaignId) {
        getPreference(LPApplication.getInstance()).edit().putBoolean(
                "" + campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED, true)
                .commit();
    }

    /**
     * Returns -1 when no answer was stored for this campaign id.
     */
    public static int getCampaignWasAskedAnswer(int campaignId) {
        return getPreference(LPApplication.getInstance()).getInt(
                "" + campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, -1);
    }

    public static void setCampaignWasAskedAnswer(int campaignId, int answer) {
        getPreference(LPApplication.getInstance()).edit().putInt(
                "" + campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, answer)
                .commit();
    }

    public static long getFreePremiumOfferStartTime() {
        return getPreference(LPApplication.getInstance()).getLong(
                PREF_FREE_PREMIUM_OFFER_START_TIME, 0);
    }

    public static void setFreePremiumOfferStartTime() {
        getPreference(LPApplication.getInstance()).edit().putLong(
                PREF_FREE_PREMIUM_OFFER_START_TIME,
                System.currentTimeMillis()).commit();
    }

    /**
     * The key is the offer string plus "_free_premium_offer"; it returns -1 when that offer has no
     * stored value.
     */
    public static int getFreePremiumOffer(String offer) {
        return getPreference(LPApplication.getInstance()).getInt(
                offer + "_" + PREF_FREE_PREMIUM_OFFER, -1);
    }

    public static void setFreePremiumOffer(String offer, int days) {
        getPreference(LPApplication.getInstance()).edit().putInt(
                offer + "_" + PREF_FREE_PREMIUM_OFFER, days).commit();
    }

    /**
     * Each topic gets its own key; topic 7 writes "7_geochat_bottom_msg_id".
     */
    public static void setGeoChatBottomId(long topicId, long msgId) {
        getPreference(LPApplication.getInstance()).edit().putLong(topicId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, msgId).commit();
    }

    /**
     * Returns -1 when no message id has been stored for the topic.
     */
    public static long getGeoChatBottomId(long topicId) {
        return getPreference(LPApplication.getInstance()).getLong(topicId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, -1);
    }

    public static void setGeoChatTopId(long topicId, long msgId) {
        getPreference(LPApplication.getInstance()).edit().putLong(topicId + "_" + PREF_GEOCHAT_TOP_MSG_ID, msgId).commit();
    }

    /**
     * Returns -1 when no top message id has been stored for the topic.
     */
    public static long getGeoChatTopId(long topicId) {
        return getPreference(LPApplication.getInstance()).getLong(topicId + "_" + PREF_GEOCHAT_TOP_MSG_ID, -1);
    }

    public static boolean isGeoChatInvitePromoInGCWasShown() {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, false);
    }

    public static void setGeoChatInvitePromoInGCWasShown() {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, true).commit();
    }

    public static boolean isGeoChatInvitePromoInChatWasShown() {
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, false);
    }

    public static void setGeoChatInvitePromoInChatWasShown() {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, true).commit();
    }

    /**
     * This takes an int id but the getter takes a long; both turn the id into decimal text, so id
     * 5 gives the key "5_pref_sticker_set_sort_position" either way.
     */
    public static void setStickerSetSortPosition(int stickerSetId, long position) {
        getPreference(LPApplication.getInstance()).edit().putLong(stickerSetId + "_" + PREF_STICKER_SET_SORT_POSITION, position).commit();
    }

    /**
     * Returns -1 when the sticker set has no stored position.
     */
    public static long getStickerSetSortPosition(long stickerSetId) {
        return getPreference(LPApplication.getInstance()).getLong(stickerSetId + "_" + PREF_STICKER_SET_SORT_POSITION, -1L);
    }

    /**
     * A null location is ignored, and the last stored coordinates stay. Both values are cut down
     * to float, so some precision is lost. The two commits are separate writes. Because this
     * method and getLastLocation both lock the Settings class, a read through getLastLocation
     * never lands between the two writes.
     */
    public final synchronized static void setLastLocation(Location loc) {
        if (loc == null) return;
        getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LATITUDE, (float) loc.getLatitude()).commit();
        getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LONGITUDE, (float) loc.getLongitude()).commit();
    }

    /**
     * Always returns a new Location with the provider name "last_loc". If nothing was stored,
     * latitude and longitude are both 0.0, which looks the same as a real stored point at 0,0.
     */
    public final synchronized static Location getLastLocation() {
        Location loc = new Location("last_loc");
        loc.setLatitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LATITUDE, 0.0f));
        loc.setLongitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LONGITUDE, 0.0f));
        return loc;
    }

    /**
     * Returns null when no base URL has been stored.
     */
    public static String getLastBaseUrl() {
        return getPreference(LPApplication.getInstance()).getString(
                PREF_LAST_BASE_URL, null);
    }

    public static void setLastBaseUrl(String url) {
        getPreference(LPApplication.getInstance()).edit().putString(
                PREF_LAST_BASE_URL, url).commit();
    }

    /**
     * The key is the flag plus "_push_stack_data", so flag 3 stores under "3_push_stack_data".
     */
    public static void setPushStackDataCount(int flag, int count) {
        getPreference(LPApplication.getInstance()).edit().putInt(flag + "_" + PREF_PUSH_STACK_DATA, count).commit();
    }

    /**
     * Defaults to 1, not 0, when nothing is stored for the flag.
     */
    public static int getPushStackDataCount(int flag) {
        return getPreference(LPApplication.getInstance()).getInt(flag + "_" + PREF_PUSH_STACK_DATA, 1);
    }

    public static String getAffiliateId() {
        return getPreference(LPApplication.getInstance()).getString(
                PREF_AFFILIATE_ID, null);
    }

    public static void setAffiliateId(String val) {
        getPreference(LPApplication.getInstance()).edit().putString(
                PREF_AFFILIATE_ID, val).commit();
    }

    /**
     * The page name is added after the constant; page "home" reads "pref_page_count_home". The
     * default is 1.
     */
    public static int getPageViewCount(String page) {
        return getPreference(LPApplication.getInstance()).getInt(PREF_PAGE_VIEW_COUNT + "_" + page, 1);
    }

    /**
     * Reads the count, then writes it plus one; because the default is 1, the first call on a page
     * stores 2.
     */
    public static void addPageViewCount(String page) {
        int count = getPageViewCount(page);
        getPreference(LPApplication.getInstance()).edit().putInt(PREF_PAGE_VIEW_COUNT + "_" + page, ++count).commit();
    }

    public static long getLastTrendsShowTime() {
        return getPreference(LPApplication.getInstance()).getLong(PREF_LAST_TRENDS_SHOW_TIME, 0);
    }

    public static void setLastTrendsShowTime() {
        getPreference(LPApplication.getInstance()).edit().putLong(PREF_LAST_TRENDS_SHOW_TIME,
                System.currentTimeMillis()).commit();
    }

    public static void setLastNotifyType(String notifyType) {
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_NOTIFY_TYPE, notifyType).commit();
    }

    public static String getLastNotifyType() {
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_NOTIFY_TYPE, "");
    }

    public static void setStreamsIdList(Map<String, Long> streamsIdlist) {
        // The whole map is written as one JSON object string under a single key, replacing the
        // list stored before.
        getPreference(LPApplication.getInstance()).edit().putString(PREF_VIEWED_STREAM_ID_LIST, new JSONObject(streamsIdlist).toString()).commit();
    }

    /**
     * Starts from an empty map, and the default "{}" yields an empty map when nothing is stored.
     */
    public static Map<String, Long> getStreamsIdList() {
        Map<String, Long> streamsIdlist = new HashMap<>();
        try {
            String list = getPreference(LPApplication.getInstance()).getString(PREF_VIEWED_STREAM_ID_LIST, new JSONObject().toString());
            JSONObject object = new JSONObject(list);
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // optLong gives 300000 (5 * 60 * 1000) for any entry that cannot be read as a
                // long, so such entries stay in the map with that value.
                streamsIdlist.put(key, object.optLong(key, 5 * 60 * 1000L));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamsIdlist;
    }

    /**
     * Defaults to true, so the user counts as logged in until setLoggedIn(false) is stored.
     */
    public final synchronized static Boolean isLoggedIn() {
        return Settings.getPreference(LPApplication.getInstance()).getBoolean(
                Settings.PREF_LOGGED_IN, true);
    }

    public final synchronized static void setLoggedIn(boolean value) {
        Settings.getPreference(LPApplication.getInstance()).edit().putBoolean(
                Settings.PREF_LOGGED_IN, value).commit();
    }
}
