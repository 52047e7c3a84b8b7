/*
 * Keeps the library's SQLite database of five tables: log lines, the last schedule timer send per
 * watch with its events, pieces of interrupted watch data transfers keyed by module id, and
 * received watch data stored as linked chains. Each method opens the database itself through
 * getWritableDatabase or getReadableDatabase, so callers need no setup order. The two multi-row
 * writes each run in one transaction, so a failure leaves the rows that were there before
 * untouched. Only the interruption pieces are both written and read here.
 */
package com.dradania.casiolib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradania.casiolib.calendar.ScheduleTimerServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The library database.
 */
public class CasioLibDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "casiolib.db";
    /**
     * onCreate runs only when the file is first created; an existing casiolib.db keeps its tables,
     * and a higher version number is what makes SQLiteOpenHelper call onUpgrade.
     */
    private static final int DB_VERSION = 1;

    /** Library log lines by category (2 = schedule timer). */
    private static final String TABLE_LOG = "log";

    /** Last schedule timer send per watch. */
    private static final String TABLE_SCHEDULE_TIMER_SEND_LOG = "schedule_timer_send_log";

    /** Events of the last schedule timer send per watch, numbered from 1 in slot order. */
    private static final String TABLE_SCHEDULE_TIMER_SEND_LOG_EVENT = "schedule_timer_send_log_event";

    /** Pieces of interrupted watch data transfers. */
    private static final String TABLE_WATCH_DATA_FOR_INTERRUPTION = "watch_data_for_interruption";

    /** Received watch data; linked_data_no is the data_no of the next link, or null. */
    private static final String TABLE_RECEIVED_WATCH_DATA = "received_watch_data";

    public CasioLibDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOG + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "category INTEGER, "
                + "message TEXT)");
        // device_address is the primary key, which lets insertOrUpdateScheduleTimerSendLog replace
        // the row of a watch with CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_TIMER_SEND_LOG + " ("
                + "device_address TEXT PRIMARY KEY, "
                + "timestamp INTEGER)");
        // No key here: one event_no per device_address rests on the delete-then-insert in
        // insertOrUpdateScheduleTimerSendLog.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULE_TIMER_SEND_LOG_EVENT + " ("
                + "device_address TEXT, "
                + "event_no INTEGER, "
                + "title TEXT, "
                + "start_time INTEGER, "
                + "end_time INTEGER, "
                + "time_zone INTEGER, "
                + "other_same_schedule_count INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_WATCH_DATA_FOR_INTERRUPTION + " ("
                + "module_id TEXT, "
                + "data_type INTEGER, "
                + "data_num INTEGER, "
                + "data BLOB)");
        // AUTOINCREMENT keeps data_no from being reused after deletes, so a linked_data_no points
        // at one row only; data_type holds the enum name as text.
        db.execSQL("CREATE TABLE " + TABLE_RECEIVED_WATCH_DATA + " ("
                + "data_no INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_address TEXT, "
                + "data_type TEXT, "
                + "data BLOB, "
                + "linked_data_no INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a log line.
     *
     * @param category category (2 = schedule timer)
     * @param message  text
     */
    public void insertLog(int category, String message) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("message", message);
        getWritableDatabase().insert(TABLE_LOG, null, values);
    }

    /**
     * Stores the send log as the last one of its watch, replacing the previous one.
     */
    public void insertOrUpdateScheduleTimerSendLog(ScheduleTimerServer.ScheduleTimerSendLog sendLog) {
        SQLiteDatabase db = getWritableDatabase();
        String[] whereArgs = new String[]{sendLog.getDeviceAddress()};
        // Replace, delete and reinserts form one unit so a new timestamp never sits beside old or
        // half-written events; without setTransactionSuccessful, endTransaction rolls all of it
        // back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("device_address", sendLog.getDeviceAddress());
            values.put("timestamp", sendLog.getTimestamp());
            // CONFLICT_REPLACE on the device_address key deletes the old row and inserts the new
            // one, so each watch keeps one row.
            db.insertWithOnConflict(TABLE_SCHEDULE_TIMER_SEND_LOG, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // Old events of the watch are removed first, so numbering restarts at 1 each send;
            // e.g. three events give event_no 1, 2, 3 even if the last send had five.
            db.delete(TABLE_SCHEDULE_TIMER_SEND_LOG_EVENT, "device_address = ?", whereArgs);
            int eventNo = 1;
            for (Object obj : sendLog.getEventInfoList()) {
                // The list is untyped; an element of another class throws ClassCastException,
                // which skips setTransactionSuccessful and so keeps the previous log.
                ScheduleTimerServer.EventInfo eventInfo = (ScheduleTimerServer.EventInfo) obj;
                ContentValues eventValues = new ContentValues();
                eventValues.put("device_address", sendLog.getDeviceAddress());
                eventValues.put("event_no", eventNo);
                eventValues.put("title", eventInfo.getTitle());
                eventValues.put("start_time", eventInfo.getStartTime());
                eventValues.put("end_time", eventInfo.getEndTime());
                eventValues.put("time_zone", eventInfo.getTimeZone());
                eventValues.put("other_same_schedule_count", eventInfo.getOtherSameScheduleCount());
                db.insert(TABLE_SCHEDULE_TIMER_SEND_LOG_EVENT, null, eventValues);
                eventNo++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stored pieces of an interrupted transfer of the module.
     *
     * @param moduleId module id
     * @return the pieces in stored order (a new, modifiable list)
     */
    public List<CasioLibDBHelper$WatchDataForInterruptionInfo> getWatchDataForInterruptionInfoList(String moduleId) {
        List<CasioLibDBHelper$WatchDataForInterruptionInfo> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_WATCH_DATA_FOR_INTERRUPTION,
                new String[]{"module_id", "data_type", "data_num", "data"},
                "module_id = ?", new String[]{moduleId}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                CasioLibDBHelper$WatchDataForInterruptionInfo info = new CasioLibDBHelper$WatchDataForInterruptionInfo();
                info.mModuleId = cursor.getString(0);
                info.mDataType = cursor.getInt(1);
                info.mDataNum = cursor.getInt(2);
                info.mData = cursor.getBlob(3);
                list.add(info);
            }
        } finally {
            // Closed in finally so a failing getInt or getBlob still frees the cursor.
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes every stored piece of the module.
     */
    public void deleteWatchDataForInterruptionInfo(String moduleId) {
        // Removes rows of that module id only; other modules' pieces stay.
        getWritableDatabase().delete(TABLE_WATCH_DATA_FOR_INTERRUPTION, "module_id = ?", new String[]{moduleId});
    }

    /**
     * Appends one piece without checking duplicates, so a piece of the same type and number stored
     * twice is read back twice.
     */
    public void insertWatchDataForInterruptionInfo(CasioLibDBHelper$WatchDataForInterruptionInfo info) {
        ContentValues values = new ContentValues();
        values.put("module_id", info.mModuleId);
        values.put("data_type", info.mDataType);
        values.put("data_num", info.mDataNum);
        values.put("data", info.mData);
        getWritableDatabase().insert(TABLE_WATCH_DATA_FOR_INTERRUPTION, null, values);
    }

    /**
     * Stores the chain starting at the given link and sets mDataNo of every link.
     */
    public void insertReceivedWatchDataInfo(CasioLibDBHelper$ReceivedWatchDataInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One transaction over the whole recursion: if any link fails, no row of the chain is
            // kept.
            insertReceivedWatchDataInfo(db, info);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The next link is stored first, so each row can name it.
     */
    private long insertReceivedWatchDataInfo(SQLiteDatabase db, CasioLibDBHelper$ReceivedWatchDataInfo info) {
        ContentValues values = new ContentValues();
        // The last link puts no linked_data_no, leaving that column null.
        if (info.mLinkedDataInfo != null) {
            // Worked example on an empty table: chain A to B to C stores C as data_no 1, B as 2
            // with linked_data_no 1, and A as 3 with linked_data_no 2, so the head gets the
            // highest number. The recursion goes as deep as the chain is long.
            values.put("linked_data_no", insertReceivedWatchDataInfo(db, info.mLinkedDataInfo));
        }
        values.put("device_address", info.mDeviceAddress);
        // A null type, as on links past the head, stores null.
        values.put("data_type", info.mDataType == null ? null : info.mDataType.name());
        values.put("data", info.mData);
        // The new row id is written back to the link and returned, so the call one level up can
        // put it into its own linked_data_no.
        info.mDataNo = db.insert(TABLE_RECEIVED_WATCH_DATA, null, values);
        return info.mDataNo;
    }
}
