/*
 * Holds the preference key strings and the numeric constants the app shares. The dialogs open a
 * private SharedPreferences file named by CLEAN_SETTING_KEY. They store the language index, the
 * rate-us value and the document-tree failure flag in that file under the keys defined here.
 */
package com.soltanor.cleaner.system.config;

public class PreferenceKeys {
    /**
     * Used as the file name passed to getSharedPreferences, not as a key inside it; the other
     * string keys are stored inside that file.
     */
    public static String CLEAN_SETTING_KEY = "cleanSetting";
    public static String URI_KEY = "URI";
    public static String CANT_PICK_URI_ROOT_SDCARD_KEY = "cant_pick_uri_root_sdcard";
    public static String NOTIFICATION_KEY = "notification";
    public static String CLEAN_UP_REMINDER_KEY = "clean-up-reminder";
    public static String LANGUAGE_KEY = "language";/** Index of language */
    public static String RATE_US_KEY = "rate-us";
    public static String TIMES_SHOW_RATE_KEY = "times-show-rate";
    public static String WIDTH_SPEED_POINTER_KEY = "width_speed_pointer";
    public static String HEIGHT_SPEED_POINTER_KEY = "height_speed_pointer";
    public static String ACCESSIBILITY_SERVICE_NOT_CONNECTED_KEY = "accessibility_service_cannot_connected";
    public static String ACCESSIBILITY_SERVICE_CANNOT_CACHE_CLEANED_KEY = "accessibility_service_cannot_cache_cleaned";
    public static int MAX_APP_ADS_CLICKS = 2;
    public static String APP_ADS_KEY = "app-ads";
    public static int BOOSTER_NOTIFICATION_ID = 0;
    public static int CLEAN_REMINDER = 1;
    public static int BOOSTER_REMINDER = 2;
    /**
     * Counted in milliseconds: 300000 ms divided by 60000 ms per minute.
     */
    public static int TIME_BOOST_INTERVAL = 300000;//5minutes
    public static String TIME_BOOST_KEY = "time-boost";
    public static String CREATE_SHORT_CUT_KEY = "create-short-cut";
    public static String TIME_COOL_KEY = "time-cool";
    /**
     * Also in milliseconds, the same length as TIME_BOOST_INTERVAL.
     */
    public static int TIME_COOL_INTERVAL = 300000;//5minutes
    public static String LAST_TEMPERATURE_KEY = "last-temperature";
    public static String TAKE_PERSISTABLE_URI_PERMISSION_KEY = "take_persistable_uri_permission";
    public static int MODE_TWO_BIS = 2;
}
