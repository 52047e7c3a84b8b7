/*
 * Stores per-watch settings in a private SharedPreferences file whose name is a fixed prefix
 * followed by the watch id, so each watch keeps separate values. Byte arrays are saved as hex
 * strings through setBlob and read back by getBlob, and each write is committed synchronously.
 * Reading the notification manager value also checks whether the device's default locale has
 * changed since the last read. If it has, the language fields inside the stored bytes are
 * rewritten, and both the new locale and the updated bytes are saved before the bytes are
 * returned.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Watch specific SharedPreferences.
 */
public final class CasioLibWatchPrefs {

    /**
     * The prefix is joined with the watch id, so two instances built with the same id read and
     * write the same file.
     */
    private static final String FILE_NAME_PREFIX = "CasioLibWatchPrefs_";

    private static final String KEY_NOTIFICATION_MANAGER_VALUE = "notification_manager_value";

    private static final String KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME = "notification_manager_last_update_watch_time";

    private static final String KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE = "notification_manager_language_setting_locale";

    private final Context mContext;

    private final String mFileName;

    private CasioLibWatchPrefs(final Context context, final String watchId) {
        mContext = context;
        mFileName = FILE_NAME_PREFIX + watchId;
    }

    /**
     * Returns null when the key was never written; otherwise it decodes the stored hex string back
     * to bytes.
     */
    private byte[] getBlob(final String key) {
        String hex = getSharedPreferences().getString(key, null);
        return hex == null ? null : CasioLibUtil.toByteArrayFromHaxStringNoSpace(hex);
    }

    /**
     * Each call gets a fresh editor, so every setter commits its own single change.
     */
    private Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Gets an instance.
     * @param context context.
     * @param watchId watch id, used in the preferences file name.
     * @return CasioLibWatchPrefs instance.
     */
    public static CasioLibWatchPrefs getInstance(final Context context, final String watchId) {
        // Creates a new object on every call with no caching; all state lives in the preferences
        // file, so separate instances for one watch see the same values.
        return new CasioLibWatchPrefs(context, watchId);
    }

    /**
     * Returns null when no locale has been recorded yet, which makes the first
     * getNotificationManagerValue call after a value is stored treat the locale as changed.
     */
    private Locale getNotificationManagerLanguageSettingLocale() {
        String languageTag = getSharedPreferences().getString(KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE, null);
        return languageTag == null ? null : Locale.forLanguageTag(languageTag);
    }

    private void setBlob(final String key, final byte[] data) {
        Editor editor = getEditor();
        editor.putString(key, CasioLibUtil.toHaxStringNoSpace(data));
        // commit writes synchronously, so the hex string is saved before this method returns.
        editor.commit();
    }

    private void setNotificationManagerLanguageSettingLocale(final Locale locale) {
        Editor editor = getEditor();
        editor.putString(KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE, locale.toLanguageTag());
        editor.commit();
    }

    /**
     * Gets last update time of Notification Manager (Watch Customize).
     * @return 0-unknown, Otherwise the stored time.
     */
    public long getNotificationManagerLastUpdateWatchTime() {
        return getSharedPreferences().getLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, 0);
    }

    /**
     * Gets Notification Manager (Watch Customize) value.<br/>
     * RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1 and RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2List values can be updated according to the language setting.
     * @return null-unknown, Otherwise value.
     */
    public byte[] getNotificationManagerValue() {
        // When no value was ever stored, nothing is patched or recorded, and the locale stays
        // unrecorded until a value exists.
        byte[] notificationManagerValue = getBlob(KEY_NOTIFICATION_MANAGER_VALUE);
        if (notificationManagerValue == null) {
            return null;
        }
        Locale locale = Locale.getDefault();
        // A null recorded locale never equals the default locale, so the first read after storing
        // always patches; with an unchanged locale the stored bytes are returned untouched.
        boolean updateNotificationManagerValue = !locale.equals(getNotificationManagerLanguageSettingLocale());
        if (updateNotificationManagerValue) {
            // The new locale is recorded before the bytes are patched and saved, so only the first
            // read after a locale change rewrites the value.
            setNotificationManagerLanguageSettingLocale(locale);
        }
        if (updateNotificationManagerValue) {
            // Only the language code "ar" selects the right-to-left setting; every other language
            // gets NOT_ARABIC.
            RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1 notificationManagerLanguageSetting1 = "ar".equals(locale.getLanguage()) ? RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1.ARABIC_FROM_THE_RIGHT : RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1.NOT_ARABIC;
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(notificationManagerValue, notificationManagerLanguageSetting1);
            List<RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2> notificationManagerLanguageSetting2List = new ArrayList<>();
            // Picks the priority order of four character sets. zh-TW or zh-HK puts traditional
            // first, zh-CN puts simplified first, Korean puts KS first, and every other locale,
            // including zh with another country, puts JIS first. For example, zh-HK gives
            // traditional, JIS, simplified, KS.
            if ("zh".equals(locale.getLanguage()) && ("TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()))) {
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
            } else if ("zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry())) {
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
            } else if ("ko".equals(locale.getLanguage())) {
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
            } else {
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
                notificationManagerLanguageSetting2List.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
            }
            // The array handed to both setters is saved afterwards and then returned, so the
            // caller receives exactly the bytes that were stored.
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(notificationManagerValue, notificationManagerLanguageSetting2List);
            setBlob(KEY_NOTIFICATION_MANAGER_VALUE, notificationManagerValue);
        }
        return notificationManagerValue;
    }

    /**
     * Gets the SharedPreferences instance.
     * @return SharedPreferences instance.
     */
    public SharedPreferences getSharedPreferences() {
        // Context.MODE_PRIVATE limits the file to this app, and the Context is asked for the
        // preferences on every call.
        return mContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
    }

    /**
     * Sets last update time of Notification Manager (Watch Customize).
     * @param millisSinceEpochWatch time to store.
     */
    public void setNotificationManagerLastUpdateWatchTime(final long millisSinceEpochWatch) {
        // The time is stored as given; reading it back before it was ever set gives 0.
        Editor editor = getEditor();
        editor.putLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, millisSinceEpochWatch);
        editor.commit();
    }

    /**
     * Sets Notification Manager (Watch Customize) value.
     * @param notificationManagerValue value.
     */
    public void setNotificationManagerValue(final byte[] notificationManagerValue) {
        // Stores the bytes as hex without touching the recorded locale, so the next
        // getNotificationManagerValue still compares against the locale from the previous read.
        setBlob(KEY_NOTIFICATION_MANAGER_VALUE, notificationManagerValue);
    }

}
