/*
 * Reads the library settings from a private SharedPreferences file, with a default for every key
 * when nothing is stored. There are only getters, each opening the file anew, so a value written
 * by the app takes effect on the next call. The debug mode key is built per watch data type by
 * appending the type's name to the prefix.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradania.casiolib.application.WatchDataManager$WatchDataType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * User and debug settings of the library (SharedPreferences file "CasioLibPrefs"). The app
 * writes them.
 */
public final class CasioLibPrefs {

    private static final String FILE_NAME = "CasioLibPrefs";

    /** boolean, default false */
    private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";

    /** boolean, default false; the key ends with the {@link WatchDataManager$WatchDataType} name */
    private static final String KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX = "watch_data_transmit_debug_mode_";

    /** int milliseconds, default 0 */
    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL = "notification_write_data_interval";

    /** String asset name, default none */
    private static final String KEY_PHONE_FINDER_SOUND_NAME = "phone_finder_sound_name";

    /** boolean, default false */
    private static final String KEY_USE_DEMO_RUN_LOCATION = "use_demo_run_location";

    /** boolean, default true */
    private static final String KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS = "schedule_timer_use_all_accounts";

    /** String set, default empty */
    private static final String KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET = "schedule_timer_account_name_set";

    private CasioLibPrefs() {
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this application.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isUseAutoConnect(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_AUTO_CONNECT, false);
    }

    /**
     * Debug mode of a watch data transfer: no resume, a 00 00 CRC is accepted and the received
     * data is dumped to files.
     */
    public static boolean isWatchDataTransmitDebugMode(Context context, WatchDataManager$WatchDataType type) {
        // Each data type has its own key, so turning debug mode on for one type leaves the others
        // off.
        return getSharedPreferences(context).getBoolean(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX + type.name(), false);
    }

    /**
     * Interval between two notification data writes in milliseconds.
     */
    public static int getNotificationWriteDataInterval(Context context) {
        return getSharedPreferences(context).getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, 0);
    }

    /**
     * Asset name of the find me sound; null for the default sound.
     */
    public static String getPhoneFinderSoundName(Context context) {
        return getSharedPreferences(context).getString(KEY_PHONE_FINDER_SOUND_NAME, null);
    }

    public static boolean isUseDemoRunLocation(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USE_DEMO_RUN_LOCATION, false);
    }

    public static boolean isScheduleTimerUseAllAccounts(Context context) {
        // Defaults to true, unlike the other boolean settings.
        return getSharedPreferences(context).getBoolean(KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS, true);
    }

    /**
     * Account names whose calendars the schedule timer uses when not all accounts are used.
     */
    public static Set<String> getScheduleTimerAccountNameSet(Context context) {
        // The stored set is copied into a new HashSet, so callers may change the result without
        // altering what SharedPreferences holds; with no value stored, an empty modifiable set
        // comes back.
        return new HashSet<>(getSharedPreferences(context).getStringSet(KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET,
                Collections.<String>emptySet()));
    }
}
