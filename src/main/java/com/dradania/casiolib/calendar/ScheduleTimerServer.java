/*
 * Reads timed calendar events, picks at most five of them and writes them to the connected watch
 * as schedule slots 1 to 5. onFinishedConfiguration registers three send triggers and close
 * removes them: a watch setting-change notification whose first byte is 0, the time-adjustment
 * listener after the watch condition is read, and a calendar content observer. Each trigger
 * computes the event list through getCurrentAccountInfoList, getCalendarIdList,
 * getSettingEventInfo and SettingEventInfo.updateSettingEventInfos, then queues the send behind a
 * connection process token. Inside the token, slots are written one at a time, each waiting for
 * the watch's write result. The result is then stored as a send log and text log lines, and the
 * outcome is reported.
 */
package com.dradania.casiolib.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Schedule Timer のデータの送信を制御するクラスです。<br>
 */
public class ScheduleTimerServer implements ICasioLibServer {

    /**
     * Carries the result of one slot write. requestWriteSettingForScheduleTimer reports through
     * it, and the chain in requestSendScheduleTimerData implements it to decide whether to write
     * the next slot.
     */
    interface IOnFinishWriteScheduleTimerCallback {
        /** スケジュールタイマー書き込みコールバック
         * @param isSuccess 成否フラグ
         * @param scheduleNo Schedule Timer
         */
        void onFinish(boolean isSuccess, int scheduleNo);
    }

    /**
     * Both calendar queries filter on this account type, so calendars of any other account type
     * are never listed or read.
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    // GATT 関連
    final GattClientService mGattClientService;
    /**
     * Handler of the GATT service; the calendar observer delivers its changes on it, and the final
     * notification and token release are posted to it.
     */
    final Handler mServiceHandler;
    final ConnectWatchClient mConnectWatchClient;
    /**
     * May be null; onFinishedConfiguration and close then skip the listener, and every slot write
     * fails at once.
     */
    final RemoteCasioWatchFeaturesService mWatchFeatureService;

    // Calendar OS Observer
    private final ContentObserver mCalendarEventContentObserver;

    // GATT 受信コールバック
    private final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
        new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

        /** (OVERRIDE) {@link RemoteWatchFeatureServiceListener} */
        @Override
        public void onChangedSettingForScheduleTimer(byte[] result) {
            Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer onChangedSettingForScheduleTimer() value="
                    + CasioLibUtil.toHaxString(result));

            // 通知値の先頭が 0 の場合のみ、Schedule を再送します。
            if(result == null || result.length < 1 || result[0] != 0) {
                return;
            }
            // Type 0 marks a send caused by the watch's own setting change; the value is passed to
            // every slot write of this send.
            requestSendScheduleTimerData((byte)0);
        }
    };

    // Always Connect: 時刻更新コールバック
    private final IOnUpdateTimeListener mOnUpdateTimeListener = new IOnUpdateTimeListener() {

        /* (OVERRIDE) {@link IOnUpdateTimeListener} */
        @Override
        public void onUpdateTime(boolean isSuccess, UpdateTimeResult updateTimeResult) {}

        /* (OVERRIDE) {@link IOnUpdateTimeListener} */
        @Override
        public void onReadWatchConditionAfterUpdateTime() {
            Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer TimeAdjustmentServerForAlwaysConnect onReadWatchConditionAfterUpdateTime()");
            // Only this callback of the listener starts a send, with type 1; the other two
            // callbacks do nothing.
            requestSendScheduleTimerData((byte)1);
        }

        /* (OVERRIDE) {@link IOnUpdateTimeListener} */
        @Override
        public void onModifiedWatchStatus(boolean isEnabled, boolean isModified) {}
    };

    /**
     * ScheduleTimerServer のインスタンスを生成します。<br>
     * @param gattClientService {@link GattClientService}
     * @param connectWatchClient {@link ConnectWatchClient}
     */
    public ScheduleTimerServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        mGattClientService = gattClientService;
        mServiceHandler = gattClientService.getServiceHandler();
        mConnectWatchClient = connectWatchClient;
        // Fetched once here, so a later change of the client's features service does not reach
        // this instance.
        mWatchFeatureService = connectWatchClient.getCasioWatchFeaturesService();

        // Calendar OS Observer を生成します。
        mCalendarEventContentObserver = new ContentObserver(gattClientService.getServiceHandler()) {

            /* (OVERRIDE) {@link ContentObserver#onChange(boolean)} */
            @Override
            public void onChange(boolean selfChange) {
                // Both onChange overloads request the same type 2 send, so one send is queued per
                // delivered notification, whichever overload the platform calls; a burst of
                // calendar changes queues one send each.
                Log.d(Log$Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange);

                // 送信
                requestSendScheduleTimerData((byte)2);
            }

            /* (OVERRIDE) {@link ContentObserver#onChange(boolean, Uri)} */
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Same handling as the single-argument overload; the uri only goes to the log.
                Log.d(Log$Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange + " uri=" + uri);

                // 送信
                requestSendScheduleTimerData((byte)2);
            }
        };
    }
    /**
     * Android Manifest.xml に記述した <Uses-Permission> で要求された Permission が承認されているかチェックします。<br>
     * @param context Context
     * @return 成否フラグ
     */
    private static boolean checkSelfPermission(Context context) {
        // Only READ_CALENDAR is checked. Every calendar query and the observer registration in
        // this class are skipped when it is not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * デバイスに登録されたアカウントの情報（アカウント名）の一覧を返します。<br>
     * @param context コンテキスト
     * @return アカウント情報の List
     */
    @SuppressLint("MissingPermission")
    public static List getAccountInfoList(Context context) {
        // Raw list whose entries are AccountInfo objects, one per distinct account name.
        List ret = new ArrayList();

        // Android Manifest.xml 記述なしの場合 例外
        if(!checkSelfPermission(context)){
            Log.d(Log$Tag.OTHER, "ScheduleTimerServer getAccountInfoList() permission denied.");
            // Without permission the caller gets an empty list, the same as a device with no
            // matching accounts.
            return ret;
        }

        // カレンダーのアカウント情報 の Cursor を取得します。
        Uri uri;
        String [] projection;
        String selection;
        String [] selectionArgs;
        String sortOrder;
        {
            uri = CalendarContract.Calendars.CONTENT_URI;
            projection = new String[]{
                    CalendarContract.Calendars.ACCOUNT_NAME,
            };
            // Only calendars of the account type in ACCOUNT_TYPE_GOOGLE are read; sorting by _ID
            // makes the result follow the order in which each account's first calendar appears.
            selection = CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
            selectionArgs = new String[] {
                    ACCOUNT_TYPE_GOOGLE,
            };
            sortOrder = CalendarContract.Calendars._ID +" ASC";
        }

        // Cursor より、アカウント情報を取得します。
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if(cursor != null){
                int accountNameIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);

                while(cursor.moveToNext()){
                    AccountInfo accountInfo;

                    // アカウント name
                    String accountNameVal = cursor.getString(accountNameIdx);
                    accountInfo = new AccountInfo(accountNameVal);

                    // 未登録の場合のみ、addします。
                    if(!ret.contains(accountInfo)){
                        ret.add(accountInfo);
                    }
                }
            }
        }catch(SecurityException ex){
            // Exceptions are logged and swallowed; entries collected before the failure are still
            // returned.
            Log.d(Log$Tag.OTHER, "catch:" + ex.getMessage());
        }catch(Exception ex){
            Log.w(Log$Tag.OTHER, "catch:", ex);
        }finally{
            if(cursor != null){
                // Closed in finally so the cursor is released on success, on early exceptions and
                // after partial reads.
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 指定のアカウント名に紐付けられたカレンダーID の一覧を返します。<br>
     * @param context コンテキスト
     * @param accountInfoList アカウント情報の List
     * @return カレンダーIDの List
     */
    @SuppressLint("MissingPermission")
    private static List getCalendarIdList(Context context, List accountInfoList) {
        // Holds boxed Long calendar IDs; getSettingEventInfo matches rows against them with
        // contains.
        List ret = new ArrayList<>();

        // Android Manifest.xml 記述なしの場合 例外
        if(!checkSelfPermission(context)){
            Log.d(Log$Tag.OTHER, "ScheduleTimerServer getCalendarIdList() permission denied.");
            // Without permission an empty list is returned, and getSettingEventInfo then selects
            // nothing.
            return ret;
        }

        // カレンダーの Cursor を取得します。
        Uri uri;
        String[] projection;
        String selection;
        String[] selectionArgs;
        String sortOrder;
        {
            int i;

            uri = CalendarContract.Calendars.CONTENT_URI;
            projection = new String[]{
                    CalendarContract.Calendars._ID,
            };
            // Builds "(ACCOUNT_NAME=? OR ACCOUNT_NAME=?...) AND ACCOUNT_TYPE=? AND VISIBLE=?". For
            // two accounts, selectionArgs has length 4: name1, name2, the account type and "1".
            // getCurrentSettingEventInfoList calls this only with a non-empty list.
            StringBuilder where = new StringBuilder();
            // One placeholder per account name, plus two for the account type and the visibility
            // flag.
            selectionArgs = new String[accountInfoList.size() + 2];

            where.append("(");
            i = 0;
            for(Object obj: accountInfoList){
                AccountInfo accountInfo = (AccountInfo)obj;
                if(i > 0){
                    where.append(" OR ");
                }
                where.append(CalendarContract.Calendars.ACCOUNT_NAME).append("=?");
                // i both fills the name placeholders in order and tells whether " OR " must come
                // before the next condition.
                selectionArgs[i++] = accountInfo.getAccountName();    // 条件: アカウント名 が一致する場合
            }
            where.append(")");
            where.append(" AND ");
            where.append(CalendarContract.Calendars.ACCOUNT_TYPE).append("=?");
            // The type placeholder sits right after the last name, at index size; the visibility
            // flag follows at size + 1.
            selectionArgs[accountInfoList.size()] = ACCOUNT_TYPE_GOOGLE;

            where.append(" AND ");
            where.append(CalendarContract.Calendars.VISIBLE).append("=?");
            selectionArgs[accountInfoList.size() + 1] = "1";    // 表示されているカレンダーのみが対象。

            selection = where.toString();
            sortOrder = CalendarContract.Calendars._ID + " ASC";
        }

        // Cursor より、カレンダーID を取得します。
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if(cursor != null){
                int calendarIdIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);

                while(cursor.moveToNext()){
                    // カレンダーID
                    long calendarIdVal = cursor.getLong(calendarIdIdx);
                    // Stored boxed, so contains(calendarId) with an autoboxed long in
                    // getSettingEventInfo matches by value.
                    ret.add(calendarIdVal);
                }
            }
        }catch(SecurityException ex){
            Log.d(Log$Tag.OTHER, "catch:" + ex.getMessage());
        }catch(Exception ex){
            Log.w(Log$Tag.OTHER, "catch:", ex);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 現在の ScheduleTimer の送信対象であるアカウント情報の一覧を返します。<br>
     * @param context コンテキスト
     * @return アカウント情報の List
     */
    public static List getCurrentAccountInfoList(Context context) {
        List accountInfoList;
        // The preference chooses between every account found in the calendar provider and the
        // names stored in preferences. Stored names are not checked here; they only match when a
        // visible calendar with that name exists.
        if(CasioLibPrefs.isScheduleTimerUseAllAccounts(context)) {
            accountInfoList = getAccountInfoList(context);
        } else {
            accountInfoList = new ArrayList<>();
            for(String accountNameVal: CasioLibPrefs.getScheduleTimerAccountNameSet(context)) {
                accountInfoList.add(new AccountInfo(accountNameVal));
            }
        }
        return accountInfoList;
    }

    /**
     * 現在の ScheduleTimer の送信対象のイベント情報の一覧を返します。<br>
     * @param context コンテキスト
     * @param timestamp 現在時刻 (単位: ミリ秒[ms]、タイム オフセットなし）
     * @return イベント情報の List
     */
    public static List getCurrentSettingEventInfoList(Context context, long timestamp) {
        List accountInfoList;
        List calendarIdList;
        SettingEventInfo settingEventInfo;

        // 対象 Account が未設定なら除外
        accountInfoList = getCurrentAccountInfoList(context);
        if(accountInfoList.isEmpty()){
            Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() account is not setting.");
            // Returns the shared immutable empty list without querying calendars.
            return Collections.emptyList();
        }

        // アカウント名から、カレンダーIDを取得します。
        calendarIdList = getCalendarIdList(context, accountInfoList);
        Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() calendarIdList=" + calendarIdList);

        // 時系列順にソートされたイベント一覧を取得します。 (上位五件のみ)
        settingEventInfo = getSettingEventInfo(context, timestamp, calendarIdList);
        // Order is current event, then next event, then waiting events by selecting time, at most
        // five in total. The send chain writes them to slots 1, 2, 3 and so on in this order.
        return settingEventInfo.getAllEventInfoList();
    }

    /**
     * カレンダー情報より、現在 Watchに設定すべき情報のセットを取得します。<br>
     * 指定されたカレンダーID 内のイベントが抽出されます。<br>
     *
     * 取得条件は以下です。<br>
     *      1. 終了時刻が基準時刻から24時間以内のイベントである。<br>
     *      2. 基準時刻より前に終了したイベントは除外する。<br>
     *      3. 終日イベントは除外する。<br>
     *
     * @param context Context
     * @param timestamp 基準時刻 (ミリ秒単位)
     * @param calendarIdList 取得対象となるカレンダーIDのList
     * @return 指定の Calendar ID内のイベントから選択した情報のセット（失敗時は空）
     */
    @SuppressLint("MissingPermission")
    private static SettingEventInfo getSettingEventInfo(Context context, long timestamp, List calendarIdList) {
        // Starts empty, so every early return and every caught exception gives the caller an empty
        // event list.
        SettingEventInfo ret = new SettingEventInfo(timestamp);

        // Android Manifest.xml 記述なしの場合 例外
        if(!checkSelfPermission(context)){
            Log.d(Log$Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() permission denied.");
            return ret;
        }
        // カレンダーIDの指定がない場合は処理無し
        if(calendarIdList.isEmpty()){
            Log.d(Log$Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() calendarIdList is empty.");
            return ret;
        }

        // イベント情報 の Cursor を取得します。
        String[] projection;
        Calendar minimumRange;
        Calendar maximumRange;
        {
            // A null projection returns all instance columns; the needed ones are looked up by
            // name below.
            projection = null;

            // Instance の取得範囲を設定します。(2000/01/01 00:00 ～ 2100/01/01 00:00)
            minimumRange = TimeCorrectInfo.getCommonCalendarUTC(0);
            minimumRange.set(2000, Calendar.JANUARY, 1, 0, 0);

            maximumRange = TimeCorrectInfo.getCommonCalendarUTC(0);
            maximumRange.set(2100, Calendar.JANUARY, 1, 0, 0);
        }

        // 対象のイベント一覧を取得し、送信するイベントを選択します。
        Cursor cursor = null;
        try {
            cursor = CalendarContract.Instances.query(context.getContentResolver(), projection, minimumRange.getTimeInMillis(), maximumRange.getTimeInMillis());
            if (cursor != null) {
                int idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances._ID);
                int calendarIdIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID);
                int titleIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE);
                int dtStartIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
                int dtEndIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);
                int eventTimeZoneIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_TIMEZONE);
                int allDayIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY);    // 終日フラグ

                List eventInfoList = new ArrayList<>();

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIdx);
                    long calendarId = cursor.getLong(calendarIdIdx);
                    String title = cursor.getString(titleIdx);
                    long dtStart = cursor.getLong(dtStartIdx);
                    long dtEnd = cursor.getLong(dtEndIdx);
                    // The raw offset leaves out daylight saving; for example, an offset of 9 hours
                    // is 32400000 ms, which gives 540 minutes.
                    TimeZone timeZone = TimeZone.getTimeZone(cursor.getString(eventTimeZoneIdx));
                    int minuteOffset = (int)TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset());
                    // 終日フラグ
                    boolean isAllDay = cursor.getInt(allDayIdx) != 0;

                    // 基準時刻から24時間より後に開始するイベントが現れた時点で走査を終了
                    if(timestamp + TimeUnit.HOURS.toMillis(24) < dtStart){
                        // Relies on rows arriving in ascending BEGIN order, so no later row can
                        // start earlier. An event starting exactly at timestamp + 24h is not cut
                        // here, but the end check below then drops it.
                        break;
                    }

                    // カレンダーID 比較
                    if(!calendarIdList.contains(calendarId)){
                        // Instances are read for all calendars, and rows from calendars outside
                        // the selected list are skipped here.
                        continue;
                    }
                    // 終日を除外
                    if(isAllDay){
                        continue;
                    }

                    // 基準時刻から24時間以降に終了するイベントを除外
                    if(timestamp + TimeUnit.HOURS.toMillis(24) <= dtEnd){
                        // Keeps only events ending strictly before timestamp + 24h. With a
                        // timestamp of 10:30, an event ending at 10:30 the next day is dropped.
                        continue;
                    }

                    // 基準時刻より前に終了したイベントを除外
                    if(dtEnd < timestamp) {
                        // An event ending exactly at the timestamp is kept. It cannot become
                        // current, because that needs the timestamp to be before the end, so it
                        // competes as a waiting event.
                        continue;
                    }

                    {   // 選択対象イベントを保管
                        EventInfo eventInfo = new EventInfo(id, calendarId, title, dtStart, dtEnd, minuteOffset);
                        eventInfoList.add(eventInfo);
                    }
                }

                // 抽出アルゴリズムで選択
                ret.updateSettingEventInfos(timestamp, eventInfoList);
            }
        } catch (SecurityException ex){
            Log.d(Log$Tag.OTHER, "catch:" + ex.getMessage());
        } catch (Exception ex) {
            Log.w(Log$Tag.OTHER, "catch:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Always Connectの【時刻基準未補正】状態を考慮して、Schedule Timer を送信可能か判定します<br>
     * @return 送信すべきか否かの判定結果<br>
     *          true = 【時刻基準未補正】状態ではないため送信する<br>
     *          false = 【時刻基準未補正】状態、または判定できないため送信しない
     */
    final boolean isEnableSendScheduleTimerForDifferentWatchTime() {
        // Returns false when the time-adjustment server is missing, or when it reports that the
        // watch's base time differs; only otherwise may slots be written.
        boolean ret;

        // 【時刻基準未補正】のサービスは取得
        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServer = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if(timeAdjustmentServer == null) {
            Log.w(Log$Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() TimeAdjustmentServerForAlwaysConnect is null.");
            return false;
        }

        ret = !timeAdjustmentServer.isDifferentWatchStatusBaseTime();
        Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() ret=" + ret);
        return ret;
    }

    /**
     * CASIO user setting Characteristic にデータを書き込みます。<br>
     * @param type type
     * @param scheduleNo Schedule Timer
     * @param eventInfo イベント情報
     * @param callback 終了コールバック
     */
    final void requestWriteSettingForScheduleTimer(byte type, int scheduleNo, EventInfo eventInfo, IOnFinishWriteScheduleTimerCallback callback) {
        if(mWatchFeatureService == null) {
            // Reports failure synchronously, so the calling chain stops at this slot.
            callback.onFinish(false, scheduleNo);
            return;
        }

        // Scheduleデータ送信結果コールバック
        mWatchFeatureService.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

            /*(OVERRIDE){@link RemoteWatchFeatureServiceListener} */
            @Override
            public void onWriteSettingForScheduleTimer(int result) {
                mWatchFeatureService.removeListener(this);
                callback.onFinish(result == 0, scheduleNo);
            }
        });

        // GATT Cmd
        mWatchFeatureService.writeCasioSettingForScheduleTimer(type,
                scheduleNo,
                (eventInfo == null) ? 0 : eventInfo.mStartTime,
                (eventInfo == null) ? 0 : eventInfo.mEndTime);
    }

    /**
     * ログに書き込みます。<br>
     * @param newSendLog ScheduleTimerData
     * @param isSuccess 成否フラグ
     */
    final void saveLog(ScheduleTimerSendLog newSendLog, boolean isSuccess) {
        String now = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar()).toString();

        {   // 送信した旨を保存
            StringBuilder message = new StringBuilder();

            message.append(now);
            message.append(isSuccess ? " sent succeeded." : " sent error.");
            // Every entry from this method is inserted with category 2: first a timestamped
            // success or error line.
            CasioLib.getInstance().getDBHelper().insertLog(2, message.toString());
        }

        if(isSuccess){
            // 送信したイベントを "[n]" 形式で保存
            int index;
            Calendar calendarStart;
            Calendar calendarEnd;

            index = 1;
            calendarStart = TimeCorrectInfo.getCommonCalendarUTC();
            calendarEnd = TimeCorrectInfo.getCommonCalendarUTC();

            // Event lines are written only on success, numbered from 1 in slot order, because the
            // chain adds events in slot order. Both calendars are reused across iterations.
            for(EventInfo entry: (List<EventInfo>) newSendLog.getEventInfoList()) {
                // []付きのインデックス、ログテキストを生成し保存
                calendarStart.setTimeInMillis(entry.getStartTime());
                calendarEnd.setTimeInMillis(entry.getEndTime());
                String message = String.format(Locale.ENGLISH,"  [%d] %s %s - %s",
                        index, entry.getTitle(),
                        DateFormat.format("yyyy/MM/dd kk:mm", calendarStart).toString(),
                        DateFormat.format("yyyy/MM/dd kk:mm", calendarEnd).toString());
                CasioLib.getInstance().getDBHelper().insertLog(2, message);
                index++;
            }
        }
    }

    /* (OVERRIDE) {@link ICasioLibServer} */
    @Override
    public void close() {
        // Undoes each registration made in onFinishedConfiguration, using the same listener and
        // observer instances.
        if(mWatchFeatureService != null) {
            mWatchFeatureService.removeListener(mWatchFeatureServiceListener);
        }

        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServer = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if(timeAdjustmentServer != null) {
            timeAdjustmentServer.removeOnUpdateTimeListener(mOnUpdateTimeListener);
        }
        mGattClientService.getContentResolver().unregisterContentObserver(mCalendarEventContentObserver);
    }

    /* (OVERRIDE) {@link ICasioLibServer} */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        // Registers the watch notification listener, the time-update listener and the calendar
        // observer, which are the three send triggers; each is skipped when its service or
        // permission is missing.
        if(mWatchFeatureService != null) {
            mWatchFeatureService.addListener(mWatchFeatureServiceListener);
        }

        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServer = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if(timeAdjustmentServer != null) {
            // 時刻補正後の通知を受け取る。送信トリガ
            timeAdjustmentServer.addOnUpdateTimeListener(mOnUpdateTimeListener);
        }

        // OS カレンダーのイベント情報変更通知を受け取る。送信トリガ
        if(checkSelfPermission(mGattClientService)) {
            // notifyForDescendants true makes changes under any URI below Events.CONTENT_URI fire
            // the observer.
            mGattClientService.getContentResolver().registerContentObserver(
                    CalendarContract.Events.CONTENT_URI,
                    true, mCalendarEventContentObserver);
        }else{
            Log.d(Log$Tag.OTHER, "ScheduleTimerServer onFinishedConfiguration() permission denied.");
        }
    }

    /**
     * ScheduleTimerData をWatchに送信します。<br>
     * @param type type<br>
     *        0=Watch の設定変更通知 / 1=時刻補正後 / 2=カレンダー更新通知
     */
    public void requestSendScheduleTimerData(byte type) {
        // Uses corrected time from TimeCorrectInfo. The event list is computed here on the calling
        // thread, so it reflects the moment of the trigger, not the later moment the token task
        // runs.
        final long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        final List eventInfoList = getCurrentSettingEventInfoList(mGattClientService, now);
        requestSendScheduleTimerData(type, now, eventInfoList);
    }

    /**
     * ScheduleTimerData をWatchに送信します。<br>
     * Schedule 1 ～ 5 を順に書き込み、送信結果をログに保存して通知します。<br>
     *
     * @param type type<br>
     *        0=Watch の設定変更通知 / 1=時刻補正後 / 2=カレンダー更新通知
     * @param currentTimestamp 現在時刻
     * @param eventInfoList イベント情報一覧
     */
    public void requestSendScheduleTimerData(final byte type,
            final long currentTimestamp,
            final List eventInfoList) {
        Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() post");
        // The slot writes happen inside the task's run, which receives a connection process token
        // of type SCHEDULE_TIMER_SERVER. Every exit path below releases that token.
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient$ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER,
                new ConnectWatchClient$ConnectionProcessTokenTask() {
                    /* (OVERRIDE) */
                    @Override
                    protected void run(ConnectWatchClient$ConnectionProcessToken connectionProcessToken) {
                        Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() run command=" + type);

                        // When refused, no slot, send log or text log is written; failure is
                        // reported and the token released directly.
                        if(!isEnableSendScheduleTimerForDifferentWatchTime()) {
                            // 【時刻補正未調整】の場合は送信を行いません。

                            // Scheduleデータ送信結果を通知
                            mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), false);
                            // ConnectWatch上に設定完了を通知
                            connectionProcessToken.releaseToken();
                            return;
                        }

                        // The log records the device address and the same timestamp the events
                        // were selected with.
                        final ScheduleTimerSendLog newSendLog = new ScheduleTimerSendLog(mConnectWatchClient.getDevice().getAddress(), currentTimestamp);

                        // 再帰的に Schedule 1 ～ 5 を書き込み
                        new IOnFinishWriteScheduleTimerCallback() {
                            /* (OVERRIDE) {@link IOnFinishWriteScheduleTimerCallback} */
                            @Override
                            public void onFinish(boolean isSuccess, int scheduleNo) {
                                // The chain is started with onFinish(true, 0). Each call
                                // onFinish(ok, n) logs event n-1 as sent and writes slot n+1 with
                                // event n. For example, with 2 events, slot 1 gets e0 and slot 2
                                // gets e1, and slots 3 to 5 are written with zero times.
                                boolean isFinished = false;

                                if(isSuccess){
                                    // scheduleNo 0 is only the starting call, and indexes past the
                                    // list are empty slots; neither adds a log entry.
                                    if(scheduleNo > 0 && (scheduleNo - 1) < eventInfoList.size()){
                                        newSendLog.addEventInfo((EventInfo)eventInfoList.get(scheduleNo - 1));
                                    }
                                }else{
                                    Log.w(Log$Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() failed. scheduleNo=" + scheduleNo);
                                }

                                // まだ送信するデータがあるか？
                                if(isSuccess && scheduleNo + 1 <= 5){
                                    // イベントが無い枠も含めて、枠自体は 5 まで送信する
                                    EventInfo eventInfo = (scheduleNo < eventInfoList.size()) ? (EventInfo)eventInfoList.get(scheduleNo) : null;
                                    requestWriteSettingForScheduleTimer(type, scheduleNo + 1, eventInfo, this);
                                }else{
                                    if(isSuccess){
                                        Log.d(Log$Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() success.");
                                    }
                                    // 全送信終了
                                    isFinished = true;
                                }

                                // 送信データをDBに保存し、送信完了を通知する。
                                if(isFinished){
                                    // The send log is stored even on failure, holding only the
                                    // events whose slots were written successfully.
                                    CasioLib.getInstance().getDBHelper().insertOrUpdateScheduleTimerSendLog(newSendLog);

                                    saveLog(newSendLog, isSuccess);

                                    // Posting to the service handler makes the notification and
                                    // token release run on that handler, whatever thread delivered
                                    // the last write result.
                                    mServiceHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Scheduleデータ送信結果を通知
                                            mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), isSuccess);
                                            // ConnectWatch上に設定完了を通知
                                            connectionProcessToken.releaseToken();
                                        }
                                    });
                                }
                            }
                        }.onFinish(true, 0);
                    }
                });
    }

    /**
     * Androidデバイスに登録されたアカウント情報を表現します。<br>
     */
    public static final class AccountInfo{

        /** アカウント name */
        private final String mAccountName;

        /**
         * AccountInfo のインスタンスを生成します。<br>
         * @param accountName アカウント name
         */
        public AccountInfo(String accountName) {
            mAccountName = accountName;
        }

        /** (OVERRIDE) */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof AccountInfo)) {
                return false;
            }

            // アカウント名 のみ判定の対象とします。
            AccountInfo accountInfo = (AccountInfo)obj;
            // A null name never equals anything, not even another AccountInfo with a null name.
            if(mAccountName == null) {
                return false;
            }
            // Only the account name counts, which is what deduplication in getAccountInfoList
            // relies on.
            return mAccountName.equals(accountInfo.mAccountName);
        }

        public String getAccountName() {
            return mAccountName;
        }

        @Override
        public int hashCode() {
            // Name-based, consistent with equals for non-null names.
            return mAccountName.hashCode();
        }
    }

    /**
     * カレンダーイベント情報を表現します。<br>
     */
    public static final class EventInfo {
        private final long mEventId;
        private final long mCalendarId;
        private final String mTitle;
        /**
         * Package-visible so the selection code and the slot write read start and end directly.
         */
        final long mStartTime;
        final long mEndTime;
        /**
         * Offset in minutes from the event time zone's raw offset, without daylight saving.
         */
        private final int mTimeZone;
        /**
         * Number of other events merged into this one in updateSettingEventInfos because they had
         * the same start and end.
         */
        private int mOtherSameScheduleCount;
        /**
         * Time from which this event would be shown, set by updateSettingEventInfos; 0 means
         * unset, and toString then omits it.
         */
        long mSelectingTime = 0;

        /**
         * EventInfo のインスタンスを生成します。<br>
         * @param eventId Event ID
         * @param calendarId Calendar ID
         * @param title title
         * @param startTime イベント開始時刻
         * @param endTime イベント終了時刻
         * @param timeZone time zone (タイムオフセット分)
         */
        EventInfo(long eventId, long calendarId, String title, long startTime, long endTime, int timeZone) {
            mEventId = eventId;
            mCalendarId = calendarId;
            mTitle = title;
            mStartTime = startTime;
            mEndTime = endTime;
            mTimeZone = timeZone;
        }

        /**
         * EventInfo のインスタンスを生成します。<br>
         * @param title title
         * @param startTime イベント開始時刻
         * @param endTime イベント終了時刻
         * @param otherSameScheduleCount 他の同じスケジュール数
         * @param timeZone time zone (タイムオフセット分)
         */
        public EventInfo(String title, long startTime, long endTime, int otherSameScheduleCount, int timeZone) {
            // Builds an event with IDs 0, for data that does not come from a calendar row.
            this(0, 0, title, startTime, endTime, timeZone);
            mOtherSameScheduleCount = otherSameScheduleCount;
        }

        /**
         * Package-private; the duplicate merge in updateSettingEventInfos accumulates counts
         * through it.
         */
        final void setOtherSameScheduleCount(int otherSameScheduleCount) {
            mOtherSameScheduleCount = otherSameScheduleCount;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public int getOtherSameScheduleCount() {
            return mOtherSameScheduleCount;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public int getTimeZone() {
            return mTimeZone;
        }

        public String getTitle() {
            return mTitle;
        }

        /** (OVERRIDE) */
        @Override
        public String toString() {
            Calendar calendarStartTime = TimeCorrectInfo.getCommonCalendarUTC(mStartTime);
            Calendar calendarEndTime = TimeCorrectInfo.getCommonCalendarUTC(mEndTime);
            // The selecting time appears only when set, the same-count only when non-zero.
            Calendar calendarSelectingTime = (mSelectingTime == 0) ? null : TimeCorrectInfo.getCommonCalendarUTC(mSelectingTime);
            return "EventInfo{"
                    + "id=" + mEventId
                    + ", calendarId=" + mCalendarId
                    + ", title=" + mTitle
                    + ", [" + CasioLibUtil.toString(calendarStartTime) + " - " + CasioLibUtil.toString(calendarEndTime)+ "]"
                    + ", timeZone=" + mTimeZone
                    + (mOtherSameScheduleCount == 0 ? "" : ", same-count=" + mOtherSameScheduleCount)
                    + (calendarSelectingTime != null ? ", selected=" + CasioLibUtil.toString(calendarSelectingTime) : "")
                    + "}";
        }
    }

    /**
     * ScheduleTimerで送信する情報のログを保持します。<br>
     */
    public static class ScheduleTimerSendLog {

        /** デバイスアドレス */
        private final String mDeviceAddress;
        /** タイムスタンプ */
        private final long mTimestamp;
        /** イベント情報一覧 */
        private final List mEventInfoList = new ArrayList();

        /**
         * ScheduleTimerSendLog のインスタンスを生成します。<br>
         * @param deviceAddress デバイスアドレス
         * @param timestamp タイムスタンプ
         */
        public ScheduleTimerSendLog(String deviceAddress, long timestamp){
            mDeviceAddress = deviceAddress;
            mTimestamp = timestamp;
        }

        /**
         * イベント情報を追加します。<br>
         * @param eventInfo イベント情報
         */
        public void addEventInfo(EventInfo eventInfo){
            // Entries are added in slot order by the send chain, and saveLog numbers them in that
            // order.
            mEventInfoList.add(eventInfo);
        }

        public String getDeviceAddress(){ return mDeviceAddress; }

        public List getEventInfoList(){
            // Returns a copy so callers cannot change the stored list.
            return new ArrayList(mEventInfoList);
        }

        public long getTimestamp(){ return mTimestamp; }
    }

    /**
     * Result of selection for one base time: at most one current event, at most one next event,
     * and waiting events that fill the remaining slots up to SETTING_EVENT_MAX_SIZE.
     */
    static final class SettingEventInfo {

        private static final int SETTING_EVENT_MAX_SIZE = 5;

        private final long mTimestamp;
        private EventInfo mCurrentEventInfo = null;
        private EventInfo mNextEventInfo = null;
        private final List mWaitingEventInfoList = new ArrayList();

        public SettingEventInfo(long baseTimestamp) {
            mTimestamp = baseTimestamp;
        }

        private void clearSettingEventInfos() {
            mCurrentEventInfo = null;
            mNextEventInfo = null;
            mWaitingEventInfoList.clear();
        }

        /**
         * Current first, then next, then waiting; this order decides which slot each event is
         * written to.
         */
        public List getAllEventInfoList() {
            List ret = new ArrayList();
            if(mCurrentEventInfo != null) {
                ret.add(mCurrentEventInfo);
            }
            if(mNextEventInfo != null) {
                ret.add(mNextEventInfo);
            }
            ret.addAll(mWaitingEventInfoList);
            return ret;
        }

        public EventInfo getCurrentEventInfo() {
            return mCurrentEventInfo;
        }

        public EventInfo getNextEventInfo() {
            return mNextEventInfo;
        }

        public List getWaitingEventInfoList() {
            return new ArrayList(mWaitingEventInfoList);
        }

        /**
         * Steps run in a fixed order. It merges identical-time duplicates, picks current and next,
         * sorts by start, computes each other event's selecting time, drops some of those events,
         * then fills the waiting list by selecting time. Each step depends on the list left by the
         * one before it.
         */
        public void updateSettingEventInfos(long timestamp, List eventInfoList) {
            clearSettingEventInfos();

            Log.d(Log$Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [in] current=" + CasioLibUtil.toString(TimeCorrectInfo.getCommonCalendarUTC(timestamp)));
            for (Object obj : eventInfoList) {
                EventInfo eventInfo = (EventInfo) obj;
                Log.d(Log$Tag.OTHER, "    eventInfo=" + eventInfo);
            }
            // Works on a copy so the removals and sorts below leave the caller's list intact.
            eventInfoList = new ArrayList(eventInfoList);

            {
                // 同じ日時のイベントをカウント
                Set<EventInfo> duplicateEventInfoList = new HashSet<>();
                int i, j;
                int size = eventInfoList.size();
                // Pairs with equal start and end are merged. The survivor is the event with a null
                // title, else the lexicographically smaller title, else the earlier one in the
                // list. For example, "Meeting" and "Lunch" at the same times keep "Lunch" with
                // count 1.
                for (i = 0; i < size; i++) {
                    EventInfo eventInfo1 = (EventInfo) eventInfoList.get(i);
                    for (j = i + 1; j < size; j++) {
                        // Once eventInfo1 is marked for removal it stops absorbing others, and
                        // marked partners are skipped, so each removed event adds its count to
                        // exactly one survivor.
                        if (duplicateEventInfoList.contains(eventInfo1)) break;
                        EventInfo eventInfo2 = (EventInfo) eventInfoList.get(j);
                        if (duplicateEventInfoList.contains(eventInfo2)) continue;
                        if (eventInfo1.mStartTime == eventInfo2.mStartTime && eventInfo1.mEndTime == eventInfo2.mEndTime) {

                            // 削除する方を選択(Titleが文字コード的に後の方)
                            EventInfo tmpRemoveEventInfo;
                            if (eventInfo1.getTitle() == null
                                    || eventInfo2.getTitle() != null
                                    && eventInfo1.getTitle().compareTo(eventInfo2.getTitle()) <= 0) {
                                tmpRemoveEventInfo = eventInfo2;
                            } else {
                                tmpRemoveEventInfo = eventInfo1;
                            }

                            // 残す方にカウントを加算(再度の重複はカウントによる判定を行う)
                            EventInfo keepEventInfo = (tmpRemoveEventInfo == eventInfo1) ? eventInfo2 : eventInfo1;
                            // The survivor absorbs the removed event plus anything that event had
                            // absorbed. With titles "a", "b" and "c" at identical times, "a" ends
                            // with count 2.
                            keepEventInfo.setOtherSameScheduleCount(keepEventInfo.getOtherSameScheduleCount()
                                    + tmpRemoveEventInfo.getOtherSameScheduleCount() + 1);

                            // 削除対象を保存
                            duplicateEventInfoList.add(tmpRemoveEventInfo);
                        }
                    }
                }

                // 重複を削除
                for(EventInfo eventInfo: duplicateEventInfoList){
                    // EventInfo does not override equals or hashCode, so both the set and remove
                    // work by identity.
                    eventInfoList.remove(eventInfo);
                }
            }

            // Current イベント
            for (Object obj: eventInfoList) {
                EventInfo eventInfo = (EventInfo) obj;
                // Current is an event running at the timestamp, the latest-started one, with ties
                // going to the earlier end. At 10:00, events from 9:00 to 11:00 and from 9:30 to
                // 12:00 give the 9:30 one.
                if (eventInfo.mStartTime <= timestamp && timestamp < eventInfo.mEndTime) {
                    if (mCurrentEventInfo == null
                            || eventInfo.mStartTime > mCurrentEventInfo.mStartTime
                            || (eventInfo.mStartTime == mCurrentEventInfo.mStartTime && eventInfo.mEndTime < mCurrentEventInfo.mEndTime)) {
                        mCurrentEventInfo = eventInfo;
                    }
                }
            }

            // Next イベント
            for (Object obj: eventInfoList) {
                EventInfo eventInfo = (EventInfo) obj;
                // Next is the earliest start strictly after the timestamp, with ties going to the
                // earlier end; an event starting exactly at the timestamp can only be current.
                if (timestamp < eventInfo.mStartTime) {
                    if (mNextEventInfo == null
                            || eventInfo.mStartTime < mNextEventInfo.mStartTime
                            || (eventInfo.mStartTime == mNextEventInfo.mStartTime && eventInfo.mEndTime < mNextEventInfo.mEndTime)) {
                        mNextEventInfo = eventInfo;
                    }
                }
            }

            // イベント開始時間順にソート
            Collections.sort(eventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo o1, EventInfo o2) {
                    int ret;

                    ret = Long.compare(o1.mStartTime, o2.mStartTime);
                    if(ret == 0){
                        ret = Long.compare(o1.mEndTime, o2.mEndTime);
                    }
                    return ret;
                }
            });

            // 選択可能イベントを検索
            for (Object obj_i : eventInfoList) {
                EventInfo eventInfo_i = (EventInfo) obj_i;

                // Current/Next は選択対象外
                if (eventInfo_i == mCurrentEventInfo || eventInfo_i == mNextEventInfo) {
                    continue;
                }

                // 選択時刻の初期値は、開始時刻と現在時刻の遅い方
                eventInfo_i.mSelectingTime = Math.max(eventInfo_i.mStartTime, timestamp);

                // 他のイベントとの重なりから選択時刻を更新
                for (Object obj_j : eventInfoList) {
                    EventInfo eventInfo_j = (EventInfo) obj_j;

                    if (eventInfo_i == eventInfo_j) {
                        continue;
                    }

                        // 同じ開始だが早く終了する複数のイベント
                    if (eventInfo_j.mStartTime == eventInfo_i.mStartTime && eventInfo_j.mEndTime < eventInfo_i.mEndTime) {
                        // 先に終了するイベントの終了時刻まで選択時刻を遅らせる
                        eventInfo_i.mSelectingTime = Math.max(eventInfo_i.mSelectingTime, eventInfo_j.mEndTime);
                    }

                        // 途中で発生するイベント
                    else if (eventInfo_i.mStartTime < eventInfo_j.mStartTime && eventInfo_j.mStartTime < eventInfo_i.mEndTime) {
                        // 他のイベントが選択時刻までに始まる場合
                        if (eventInfo_j.mStartTime <= eventInfo_i.mSelectingTime) {
                            // 他のイベントの終了時刻まで遅らせる
                            eventInfo_i.mSelectingTime = Math.max(eventInfo_i.mSelectingTime, eventInfo_j.mEndTime);

                            // ただし自身の終了時刻を上限とする
                            eventInfo_i.mSelectingTime = Math.min(eventInfo_i.mSelectingTime, eventInfo_i.mEndTime);
                        }
                    }
                }
            }

            Log.d(Log$Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [m]");
            for (Object obj: eventInfoList) {
                EventInfo eventInfo = (EventInfo) obj;
                Log.d(Log$Tag.OTHER, "    eventInfo=" + eventInfo);
            }

            // 選択時刻が終了時刻に達したイベントのうち、他のイベントの開始/終了と一致するものを削除
            for (Iterator i_set = eventInfoList.iterator(); i_set.hasNext();) {
                EventInfo eventInfo_i = (EventInfo) i_set.next();

                // Current/Next は選択対象外
                // 選択時刻が終了時刻と一致するもののみ対象
                if (eventInfo_i == mCurrentEventInfo || eventInfo_i == mNextEventInfo || eventInfo_i.mSelectingTime != eventInfo_i.mEndTime) {
                    continue;
                }

                for (Object obj : eventInfoList) {
                    EventInfo eventInfo = (EventInfo) obj;
                    if (eventInfo_i == eventInfo) {
                        continue;
                    }

                    if (eventInfo_i.mSelectingTime == eventInfo.mStartTime
                            || eventInfo_i.mSelectingTime == eventInfo.mEndTime) {
                        // Removal goes through the iterator, and the inner loop breaks right away,
                        // so its for-each iterator is not used after the change.
                        i_set.remove();
                        break;
                    }
                }
            }

            // 残りの領域に対するイベント
            int maxWaitingSize = SETTING_EVENT_MAX_SIZE;
            // Each of current and next present takes one slot, so with both present at most 3
            // waiting events remain.
            if (mCurrentEventInfo != null) {
                eventInfoList.remove(mCurrentEventInfo);
                maxWaitingSize--;
            }
            if (mNextEventInfo != null) {
                eventInfoList.remove(mNextEventInfo);
                maxWaitingSize--;
            }
            // イベント選択時間が同じなら 開始時間が早い方、それも同じなら 終了時間が早い方
            Collections.sort(eventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo o1, EventInfo o2) {
                    // イベント選択時間順にソート
                    return Long.compare(o1.mSelectingTime, o2.mSelectingTime);
                }
            });

            // Keeps the earliest-shown events up to the remaining slot count; the rest are
            // dropped.
            for (int i = 0; i < maxWaitingSize && i < eventInfoList.size(); i++) {
                mWaitingEventInfoList.add(eventInfoList.get(i));
            }

            Log.d(Log$Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [out]");
            Log.d(Log$Tag.OTHER, "    currentEventInfo=" + mCurrentEventInfo);
            Log.d(Log$Tag.OTHER, "    nextEventInfo   =" + mNextEventInfo);
            for (Object obj: mWaitingEventInfoList) {
                EventInfo eventInfo = (EventInfo) obj;
                Log.d(Log$Tag.OTHER, "    waitingEventInfo=" + eventInfo);
            }
        }
    }
}
