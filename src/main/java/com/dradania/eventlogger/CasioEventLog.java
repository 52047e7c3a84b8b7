/*
 * Builds an event log entry in memory and converts it to and from one JSON line. The public
 * constructor stamps the current time, putInfo and setWatchInfo fill the entry, and serialize
 * writes it. The package-private fromJson rebuilds it through the private constructor so the
 * stored time survives. Tag, category, level and time are fixed once made; info and watch info may
 * still change.
 */
package com.dradania.eventlogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event log entry: the time it was made, two labels stored verbatim ("(none)" when a label
 * does not apply), a level, key/value info in the order it was put, and optionally a watch's
 * info. It is stored as one line of JSON.
 */
public class CasioEventLog {

    private static final String KEY_TIME = "time";
    private static final String KEY_TAG = "tag";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_INFO = "info";
    private static final String KEY_WATCH_INFO = "watch_info";

    public CasioEventLog(String tag, String category, CasioEventLog$LogLevel level) {
        this(System.currentTimeMillis(), tag, category, level);
    }

    private CasioEventLog(long time, String tag, String category, CasioEventLog$LogLevel level) {
        mTime = time;
        mTag = tag;
        mCategory = category;
        mLevel = level;
    }

    public long getTime() {
        return mTime;
    }

    public String getTag() {
        return mTag;
    }

    public String getCategory() {
        return mCategory;
    }

    public CasioEventLog$LogLevel getLevel() {
        return mLevel;
    }

    public CasioEventLogWatchInfo getWatchInfo() {
        return mWatchInfo;
    }

    public void setWatchInfo(CasioEventLogWatchInfo watchInfo) {
        mWatchInfo = watchInfo;
    }

    /**
     * A key put again keeps its first position and takes the new value.
     */
    public void putInfo(String key, String value) {
        mInfo.put(key, value);
    }

    //region Serialize

    String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TIME, mTime);
        // JSONObject.put with a null value removes the key, so a null tag or category is left out
        // and fromJson's getString would then throw JSONException.
        json.put(KEY_TAG, mTag);
        json.put(KEY_CATEGORY, mCategory);
        json.put(KEY_LEVEL, mLevel.name());
        JSONObject info = new JSONObject();
        for (Map.Entry<String, String> entry : mInfo.entrySet()) {
            // The same rule holds for info: a null value drops that key from the line.
            info.put(entry.getKey(), entry.getValue());
        }
        json.put(KEY_INFO, info);
        if (mWatchInfo != null) {
            // The watch info string is parsed back into an object, so it nests as JSON instead of
            // an escaped string; an unparsable string throws JSONException.
            json.put(KEY_WATCH_INFO, new JSONObject(mWatchInfo.serialize()));
        }
        return CasioEventLoggerUtils.cutTabCr(json.toString());
    }

    static CasioEventLog fromJson(String line) throws JSONException {
        JSONObject json = new JSONObject(line);
        CasioEventLog eventLog = new CasioEventLog(json.getLong(KEY_TIME),
                json.getString(KEY_TAG), json.getString(KEY_CATEGORY),
                CasioEventLog$LogLevel.valueOf(json.getString(KEY_LEVEL)));
        JSONObject info = json.getJSONObject(KEY_INFO);
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            eventLog.putInfo(key, info.getString(key));
        }
        // optJSONObject gives null when the key is absent or not an object, and that null is
        // passed on to CasioEventLogWatchInfo.fromJson.
        eventLog.setWatchInfo(CasioEventLogWatchInfo.fromJson(json.optJSONObject(KEY_WATCH_INFO)));
        return eventLog;
    }

    //endregion

    private final long mTime;
    private final String mTag;
    private final String mCategory;
    private final CasioEventLog$LogLevel mLevel;
    /**
     * Insertion-ordered so serialize writes keys as put; created empty for every entry, so a line
     * always carries an info object, possibly {}.
     */
    private final LinkedHashMap<String, String> mInfo = new LinkedHashMap<>();
    private CasioEventLogWatchInfo mWatchInfo;
}
