/*
 * Shared constants: preference key strings for notifications, search filters, push statistics and
 * user contact data, Firebase event action codes and broadcast key names, runtime permission
 * request codes, and two client role values.
 */
package ru.zendavex.data;

public class Constants {
    /**
     * Permission request codes chain from this base: record audio 2, camera 3, write external
     * storage 4; the location pair starts separately at 8001 and 8002, so the two ranges do not
     * overlap.
     */
    public static final int BASE_VALUE_PERMISSION = 1;

    public static final String PREF_NOTIFICATIONS = "notificationsstore";
    public static final String PREF_SEARCH_WHO = "searchWho";
    public static final String PREF_SEARCH_COUNTRY_ID = "countryID";
    public static final String PREF_SEARCH_REGION_ID = "regionID";
    public static final String PREF_SEARCH_CITY_ID = "citiID";

    public static final String PREF_SEARCH_ONLINE = "searchOnline";

    public static final String PREF_SEARCH_PURP = "searchPurp";

    /**
     * The stored key strings differ from the constant names, so existing saved values depend on
     * these exact strings and renaming them loses the saved data.
     */
    public static final String PREF_SEARCH_START_AGE = "bage";
    public static final String PREF_SEARCH_FINISH_AGE = "tage";

    public static final String PREF_SEARCH_NEAR = "searchNear";
    public static final String PREF_SEARCH_GMAP_ID = "gmapID";

    public static final String PREF_SEARCH_NAME = "searchData";
    public static final String PREF_SEARCH_COUNTRY_NAME = "countryName";
    public static final String PREF_SEARCH_REGION_NAME = "regionName";
    public static final String PREF_SEARCH_CITY_NAME = "citiName";
    public static final String PREF_SEARCH_GMAP_TITLE = "gmapTitle";

    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "lastNotificationTimestamp";
    public static final String PREF_PUSH_STATISTICS_QUEUE = "push_statistics_queue";

    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";
    public static final String PREF_USER_CREDITCARD_EMAIL = "creditCardNotificationEmail";

    /**
     * Action codes 0 to 4 are distinct ints, so a handler can switch on them without overlap.
     */
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_TRY = 0;
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_SUCESS = 1;
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_FAILED = 2;
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_REFUSAL = 3;
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_UP_SUCESS = 4;

    public static final String FIREBASE_REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Key string under which the Firebase token is passed or stored.
     */
    public static final String FIREBASE_TOKEN = "firebase_token";
    public static final int PERMISSION_REQ_ID_RECORD_AUDIO = BASE_VALUE_PERMISSION + 1;
    public static final int PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1;
    public static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = PERMISSION_REQ_ID_CAMERA + 1;
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION = 8001;
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_COARSE_LOCATION = PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION + 1;

    /**
     * Two distinct role values, 1 and 2.
     */
    public static final int CLIENT_ROLE_AUDIENCE = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 2;
}
