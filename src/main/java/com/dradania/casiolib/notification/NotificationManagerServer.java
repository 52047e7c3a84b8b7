/*
 * Relays phone notifications to a connected watch over Bluetooth LE. The watch's
 * notification-manager bytes arrive through a feature-service listener; they set the start or stop
 * state, and the first successful read after configuration may trigger a write-back of the stored
 * language settings. Each update compares the OS notification list with the records already on the
 * watch. It queues delete records for notifications that are gone and add records for at most the
 * ten newest-queued new ones. NotificationValueBuilder turns each record into bytes, and
 * NotificationWriter, a Handler on the main looper, sends them in MTU-sized, bit-inverted chunks,
 * one write callback at a time. Each send runs under a connection process token that is released
 * when writing ends or a precondition fails.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves one connected device: the constructor registers the watch listener and
 * close() removes it, while the per-device prefs hold the last sent notification time and the
 * stored notification-manager value across connections.
 */
public class NotificationManagerServer implements ICasioLibServer {

    /** 通知マネージャの設定値 */
    private byte[] mNotificationManagerValue = null;

    /** アプリ設定の通知許可 */
    private boolean mEnableAppSetting = true;

    /** 通知開始コマンドの状態 */
    private StartCommandStatus mStartCommandStatus = StartCommandStatus.STOP;

    /**
     * Payload bytes per written chunk, 20 until the watch condition is read. Each
     * NotificationWriter copies it at creation, so a change affects only writers built afterwards.
     */
    int mMtuSize = 20;

    // 接続後の最初の読み込み完了時のみ、通知設定の書き込みを要求する
    boolean mWriteNotificationManagerOnce = false;

    /** OSに登録されてるNotification */
    private final List<StatusBarNotification> mCurrentOSNotificationList = new ArrayList<>();

    /** 時計に書き込んだNotification、key:StatusBarNotification、value:通知ID */
    private final Map<StatusBarNotification, Integer> mCurrentWatchNotificationList = new HashMap<>();

    /** 時計への通知保存ID作成 */
    private final AtomicInteger mWatchNotificationIdCreator = new AtomicInteger();

    /** 時計へ送信中に保持する ProcToken */
    ConnectWatchClient$ConnectionProcessToken mUpdateNotificationConnectionProcessToken = null;

    /** 時計へ送信した最後のNotificationの時間 */
    long mLastUpdateWatchNotificationsTime;

    final GattClientService mGattClientService;
    final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

	/**
	 * Expects connectWatchClient.getDevice() to be non-null, because its address keys the
	 * per-device prefs read here.
	 */
	public NotificationManagerServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();

        // The listener is registered only when the feature service exists, so every path that
        // starts from its callbacks may use the service without a null check.
        if (mCasioWatchFeaturesService != null){
            mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
        }

        mLastUpdateWatchNotificationsTime = CasioLibWatchPrefs.getInstance(gattClientService, connectWatchClient.getDevice().getAddress()).getNotificationManagerLastUpdateWatchTime();
	}

    /**
     * Keeps the notification-manager state in step with the watch and takes the write chunk size
     * from the watch condition.
     */
    private final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onChangedNotificationManager(byte[] watchValue) {
            // A change reported by the watch updates state and may post a send, but never triggers
            // the language write-back.
            updateNotificationManagerValue(watchValue);
        }
        @Override
        public void onReadNotificationManager(int status, byte[] watchValue) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateNotificationManagerValue(watchValue);

                // Only the first successful read after configuration writes back; later reads,
                // including the one caused by the watch echoing the write, just update the state.
                if(mWriteNotificationManagerOnce == false){
                    mWriteNotificationManagerOnce = true;
                    requestWriteNotificationManager(watchValue);
                }

            }
        }
        @Override
        public void onReadWatchCondition(int status, byte[] watchValue) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The MTU minus 4 becomes the chunk size, for example 23 gives 19. Math.max keeps
                // it at least 1 for an MTU of 4 or less, because a zero chunk size would make
                // getNextData return empty chunks without ever advancing.
                int mtu = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(watchValue);
                Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - onReadWatchCondition() MTU size=" + mtu);

                //Bluetoothの通信の最大単位数がMTUで、
                //ATT_MTUはMTUからl2CAPのヘッダを引いたデータ量がATT(Attribute Protocol)の最大単位数
                //ATTデータからATTのヘッダ分そこから引いたデータ量が実際のデータの最大量
                mMtuSize = Math.max(mtu - 4, 1);	// AttMTUからHeaderAndOPCodeのバイトを引く

            }
        }
    };

    /**
     * Writes the watch's own value back with the language settings taken from the stored
     * per-device value, and skips the write when nothing changes. Only reached from the read
     * callback, so the feature service is non-null.
     */
    final void requestWriteNotificationManager(byte[] watchValue) {

        Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() watchValue=" + CasioLibUtil.toHaxString(watchValue));

        if (watchValue == null) {
            return;
        }

        // 格納したデータを変更して再度送信
        byte[] writeValue = Arrays.copyOf(watchValue, watchValue.length);

        // 言語設定値はライブラリ側で格納している値を優先して時計側に設定を通知する

        CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());
        // The prefs are per device, keyed by the device address, so each watch keeps its own
        // language settings.
        byte[] libNotificationManagerVal = prefs.getNotificationManagerValue();
        // With no stored value yet, the watch's own value is stored; reading it back sets its
        // language settings for the phone's locale, so a write follows when the watch's differ.
        if(libNotificationManagerVal == null) {
            prefs.setNotificationManagerValue(writeValue);
            libNotificationManagerVal = prefs.getNotificationManagerValue();
        }

        // Only the two language fields are overwritten in the copy; every other byte stays exactly
        // as the watch sent it.
        RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(
                writeValue, RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting1(libNotificationManagerVal));
        RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(
                writeValue, RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting2List(libNotificationManagerVal));

        // 設定の差分が無ければ時計側に通知設定の転送は行わない
        if (Arrays.equals(writeValue, watchValue)) {
            // The comparison runs before the command byte is changed, so a difference here can
            // only come from the language fields.
            Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() write value is same as read value, skip write request.");
            return;
        }

        // The command byte is set only on the outgoing copy; the value kept in
        // mNotificationManagerValue is unchanged.
        RemoteCasioWatchFeaturesService.setNotificationManagerCommand(writeValue, (byte) 49);

        Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() writeValue=" + CasioLibUtil.toHaxString(writeValue));


        mCasioWatchFeaturesService.writeCasioNotificationManager(writeValue);
    }

	public boolean isEnableAppSetting(){
		return mEnableAppSetting;
	}

	/**
	 * Turning the setting on posts an update at once; turning it off only blocks later sends and
	 * does not delete records already on the watch.
	 */
	public void setEnableAppSetting(boolean enable){
		mEnableAppSetting = enable;

        if (enable) {
            postUpdateWatchNotifications();
        }
	}

    /**
     * True only when all three hold: the app setting is on, the last command put the state to
     * START, and the watch's turning setting is ENABLE or DISABLE_DURING_ACTIVITY.
     */
    public boolean isEnableNotification(){

        boolean checkEnableNotification = false;

        if(!mEnableAppSetting)
            return checkEnableNotification;

        if( mStartCommandStatus == StartCommandStatus.STOP )
            return checkEnableNotification;

        NotificationManagerTurningSetting setting = RemoteCasioWatchFeaturesService.getNotificationManagerTurningSetting(mNotificationManagerValue);
        if ( setting != NotificationManagerTurningSetting.ENABLE && setting != NotificationManagerTurningSetting.DISABLE_DURING_ACTIVITY)
            return checkEnableNotification;

        checkEnableNotification = true;
        return checkEnableNotification;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        // Only these connection kinds rebind the listener service and re-read the setting; for any
        // other kind this method does nothing.
        if (kindsOfConnection == 9
                || kindsOfConnection == 10
                || kindsOfConnection == 14
                || kindsOfConnection == 13){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // requestRebind exists only from API 24, hence the version check; on older
                // versions the read below still runs.
                NotificationListenerService.requestRebind(new ComponentName(mGattClientService, CasioLibNotificationListenerService.class));
            }

            if(mCasioWatchFeaturesService != null) {
                // Cleared before the read so that the read's success callback performs the
                // write-back for this connection.
                mWriteNotificationManagerOnce = false;
                mCasioWatchFeaturesService.readCasioNotificationManager();
            }
        }
    }

    @Override
    public void close() {
        // Only the setting value and the listener are dropped; the sent-notification map, id
        // counter and last time stay in memory.
        mNotificationManagerValue = null;
        if (mCasioWatchFeaturesService != null){
            mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
        }

    }

    enum StartCommandStatus {
        START,
        STOP
    }

    /**
     * Stores a copy so that later changes to the caller's array cannot alter the kept setting.
     * Command values in neither group leave the start state as it was.
     */
    final void updateNotificationManagerValue(byte[] watchValue) {
        mNotificationManagerValue = watchValue == null ? null : Arrays.copyOf(watchValue, watchValue.length);

        byte command = RemoteCasioWatchFeaturesService.getNotificationManagerCommand(watchValue);

        switch (command) {

            // 通知開始系のコマンド
            case 0:
            case 1:
            case 2:
                mStartCommandStatus = StartCommandStatus.START;

                // Entering START posts a full update so that the watch receives notifications
                // already waiting on the phone.
                postUpdateWatchNotifications();

                break;

            // 通知停止系のコマンド
            case 16:
            case 17:
            case 18:
            case 32:

                // A stop command only blocks future sends and queues no delete records.
                mStartCommandStatus = StartCommandStatus.STOP;

                break;
        }
    }

    /**
     * Hands a task to the connection client; when the task runs it stores the granted token in the
     * shared field, where the release runnable in updateWatchNotifications finds it.
     */
    private void postUpdateWatchNotifications() {
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectWatchClient$ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient$ConnectionProcessToken connectionProcessToken) {
                mUpdateNotificationConnectionProcessToken = connectionProcessToken;
                updateWatchNotifications();
            }
        });
    }

    /**
     * Sends one incoming-call record outside the OS list comparison. OS notifications in the call
     * category are filtered out later, so calls reach the watch only through this path.
     */
    public void sendRingingNotifications(String number, String displayName, long postTime) {
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectWatchClient$ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient$ConnectionProcessToken connectionProcessToken) {
                mUpdateNotificationConnectionProcessToken = connectionProcessToken;
                updateWatchNotifications(number, displayName, postTime);
            }
        });
    }

    /**
     * The caller must pass the complete current list: anything missing from it that was sent
     * before is deleted from the watch on the next successful update, and an empty list deletes
     * every tracked record.
     */
    public void updateNotifications(List<StatusBarNotification> notifications) {
        mCurrentOSNotificationList.clear();
        mCurrentOSNotificationList.addAll(notifications);
        postUpdateWatchNotifications();
    }

    final void updateWatchNotifications() {
        // Every exit must run this, either directly or through the writer's finish listener;
        // otherwise the token stays held.
        Runnable release = new Runnable() {
            @Override
            public void run() {
                if(mUpdateNotificationConnectionProcessToken != null){
                    mUpdateNotificationConnectionProcessToken.releaseToken();
                    mUpdateNotificationConnectionProcessToken = null;
                }
            }
        };
        if (!isEnableNotification()) {
            release.run();
            return;
        }

        // The home-time city supplies the time zone used to format record dates; without it
        // nothing is sent and the token is released.
        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (dstCityInfo == null) {
            release.run();
            return;
        }

        List<StatusBarNotification> pushList = new ArrayList<>();
        // Starts as every record on the watch; each match found in the loop is removed, so what
        // remains at the end is the set of notifications no longer in the OS list.
        List<StatusBarNotification> sendedNotificationList = new ArrayList<>(mCurrentWatchNotificationList.keySet());

        NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService,
                mMtuSize,
                CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService),
                new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            //新しい通知の時刻を設定
                            CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());
                            // Saves the in-memory time, which was already raised while the add
                            // records were queued.
                            prefs.setNotificationManagerLastUpdateWatchTime(mLastUpdateWatchNotificationsTime);

                            // Receives pushList after it has been cut to the newest ten.
                            NotificationDataForPreAlpha.getInstance().updateNotifyWatchNotifications(pushList, sendedNotificationList);

                        }
                        // Runs on success and on failure, before the token is released.
                        mGattClientService.notifyOnNotificationChanged();
                        release.run();
                    }
                });

        // Tracks the newest notification to send; only that record gets the cut-in flag.
        StatusBarNotification latestSbn = null;
        long lastTime = 0;


        TimeZone tz = dstCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());
        for (StatusBarNotification sbn : mCurrentOSNotificationList) {


            // The notification's own time when it is positive, otherwise its post time.
            long notificationTime = getNotificationTime(sbn);

            // 新規通知のチェック
            boolean isNewNotification = true;
            // Matching uses package, id and time rather than object identity, so a reposted object
            // for the same notification counts as sent, while an update that changes its time
            // counts as new and the old record is deleted.
            for (StatusBarNotification sendedNotification : mCurrentWatchNotificationList.keySet()) {
                if (isEqualsNotification(sbn, sendedNotification)) {
                    sendedNotificationList.remove(sendedNotification);
                    isNewNotification = false;
                    break;
                }
            }

            if (isNewNotification) {
                // An unmatched notification is still skipped when it is not newer than the last
                // sent time; for example with a last time of 1000, a notification at 900 is
                // treated as already handled.
                if (notificationTime <= mLastUpdateWatchNotificationsTime) {
                    isNewNotification = false;
                }
            }

            // 送信しないパターンのチェック
            boolean isSendNotification = true;
            if (isNewNotification) {
                // The filters below apply only to new notifications; matched ones are neither
                // resent nor deleted.
                String category = sbn.getNotification().category;
                // 着信は送らない
                if (!TextUtils.isEmpty(category) && category.equals(Notification.CATEGORY_CALL)) {
                    isSendNotification = false;
                }

                // Notification.FLAG_GROUP_SUMMARY 送らない
                else if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    isSendNotification = false;
                }

                // Notification.FLAG_ONGOING_EVENT は、対象外のカテゴリ以外か WeChat のみ送る
                else if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0
                        && !(!TextUtils.isEmpty(category)
                        && !category.equals(Notification.CATEGORY_TRANSPORT)
                        && !category.equals(Notification.CATEGORY_SYSTEM)
                        && !category.equals(Notification.CATEGORY_NAVIGATION)
                        && !category.equals("PRIORITY_CATEGORY_CALLS"))
                        && !"com.tencent.mm".equals(sbn.getPackageName())){
                    // An ongoing notification is skipped unless its category is non-empty and none
                    // of the four listed, or it comes from the one listed package; for example an
                    // ongoing notification with no category from any other package is skipped.
                    isSendNotification = false;
                }
            }

            // 送信
            if (isNewNotification && isSendNotification) {


                if(latestSbn == null){
                    latestSbn = sbn;
                }else{
                    long postTime = getNotificationTime(sbn);
                    long latestPostTime = getNotificationTime(latestSbn);

                    // The less-or-equal test makes a later list entry with the same time win the
                    // cut-in flag.
                    if(latestPostTime <= postTime){
                        latestSbn = sbn;
                    }
                }

                pushList.add(sbn);

            }

            // Takes the maximum over every OS notification, sent or not, so the saved time moves
            // past filtered notifications too.
            if (lastTime < notificationTime) {
                lastTime = notificationTime;
            }

        }

        // OSから消えた通知は時計からも削除する
        for (StatusBarNotification sbn : sendedNotificationList) {
            // remove returns the stored id. Delete records are queued before any add record, so
            // they are written first.
            writer.addWriteData(NotificationValueBuilder.createDeleteNotification(mCurrentWatchNotificationList.remove(sbn)).build());

            Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() delete Notification: " + sbn.toString());
        }

        // 時計へ追加する通知は末尾の 10 件まで
        int pushSize = pushList.size();
        // Keeps the last ten in OS list order, for example 13 entries drop the first 3. Dropped
        // ones are not tracked, and because the last time moves past them they are not sent later;
        // the cut-in notification can be among them.
        if (pushSize > 10) {
            List<StatusBarNotification> removeList = pushList.subList(0, pushSize - 10);
            for (StatusBarNotification sbn : removeList) {
                Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() remove for add Notification: " + sbn.toString() + ", cutIn=" + (sbn == latestSbn));
            }
            removeList.clear();
        }

        for(StatusBarNotification sbn : pushList){
            // Ids are given in push order, and the map entry is made before the write result is
            // known.
            int id = mWatchNotificationIdCreator.getAndIncrement();
            mCurrentWatchNotificationList.put(sbn, id);

            String appName = CasioLibUtil.getApplicationName(mGattClientService, sbn.getPackageName());
            // Maximum field sizes come from the current watch setting value.
            int maxLenAppName = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);
            String title = getNotificationTitle(sbn);
            int maxLenTitle = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);
            String message = getNotificationMessage(sbn);
            int maxLenMessage = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);

            // lastTime does not change inside this loop, so this only matters once: the saved time
            // advances only when at least one add record is queued.
            mLastUpdateWatchNotificationsTime = Math.max(mLastUpdateWatchNotificationsTime, lastTime);

            // When the title repeats the app name, the message is shown as the title; the message
            // field still carries the message as well.
            if (title != null && appName.equals(title)) {
                title = message;
            }

            NotificationValueBuilder builder = NotificationValueBuilder.createAddedNotification(id)
                    .setCategory(sbn.getNotification().category)
                    .setDate(getNotificationTime(sbn), tz)
                    .setAppName(appName, maxLenAppName)
                    .setTitle(title, maxLenTitle)
                    .setMessage(message, maxLenMessage)
                    .setCutInFlag( sbn == latestSbn);
            writer.addWriteData(builder.build());

            Log.d(Log$Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() add Notification: " + sbn.toString() + ", cutIn="+ (sbn == latestSbn));

        }

        // Runs the writer on the main looper. With nothing queued, the first step finds no data
        // and reports success, which still releases the token.
        writer.write();
    }

    /**
     * Builds a single call record marked for cut-in, with no app name or message. It is not added
     * to the sent map, so the list comparison never deletes it, and success does not change the
     * saved time.
     */
    final void updateWatchNotifications(String phoneNum, String contactName, long lastTime) {
        Runnable release = new Runnable() {
            @Override
            public void run() {
                if(mUpdateNotificationConnectionProcessToken != null){
                    mUpdateNotificationConnectionProcessToken.releaseToken();
                    mUpdateNotificationConnectionProcessToken = null;
                }
            }
        };
        if (!isEnableNotification()) {
            release.run();
            return;
        }

        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (dstCityInfo == null) {
            release.run();
            return;
        }

        NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService,
                mMtuSize,
                CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService),
                new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        mGattClientService.notifyOnNotificationChanged();
                        release.run();
                    }
                });

        TimeZone tz = dstCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());

        int id = mWatchNotificationIdCreator.getAndIncrement();

        String appName = null;
        int maxLenAppName = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);
        // Falls back to the phone number when the contact name is null or empty.
        String title = TextUtils.isEmpty(contactName) ? phoneNum : contactName;
        int maxLenTitle = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);
        String message = null;
        int maxLenMessage = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);
        NotificationValueBuilder builder = NotificationValueBuilder.createAddedNotification(id)
                .setCategory(Notification.CATEGORY_CALL)
                .setDate(lastTime, tz)
                .setAppName(appName, maxLenAppName)
                .setTitle(title, maxLenTitle)
                .setMessage(message, maxLenMessage)
                .setCutInFlag(true);
        writer.addWriteData(builder.build());

        writer.write();
    }

    /**
     * Reads EXTRA_TITLE from the extras; returns null when the title is missing.
     */
    static String getNotificationTitle(StatusBarNotification sbn) {

        Bundle bundle = sbn.getNotification().extras;

        CharSequence cs = bundle.getCharSequence(Notification.EXTRA_TITLE);
        return cs == null ? null : cs.toString();
    }

    /**
     * Prefers EXTRA_BIG_TEXT and falls back to EXTRA_TEXT when the big text is null or empty;
     * returns null when both are missing.
     */
    private static String getNotificationMessage(StatusBarNotification sbn) {

        Bundle bundle = sbn.getNotification().extras;

        CharSequence cs = bundle.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (TextUtils.isEmpty(cs)) {
            cs = bundle.getCharSequence(Notification.EXTRA_TEXT);
        }

        return cs == null ? null : cs.toString();
    }

    /**
     * A non-positive when value, for example 0, falls back to the post time.
     */
    private static long getNotificationTime(StatusBarNotification sbn) {
        return sbn.getNotification().when > 0 ? sbn.getNotification().when : sbn.getPostTime();
    }

    /**
     * Two notifications match when package name, id and effective time are all equal; the
     * notification tag is not compared.
     */
    static boolean isEqualsNotification(StatusBarNotification sbn1, StatusBarNotification sbn2) {

        final boolean isEqualsPackageName = sbn1.getPackageName().equals(sbn2.getPackageName());
        final boolean isEqualsId = sbn1.getId() == sbn2.getId();
        final boolean isEqualsPostTime = getNotificationTime(sbn1) == getNotificationTime(sbn2);

        return isEqualsPackageName && isEqualsId && isEqualsPostTime;
    }
    /** 時計への通知書き込みクラス */
    static class NotificationWriter extends Handler {

        /**
         * MSG_START begins the loop, each successful chunk write schedules MSG_WRITE_NEXT_DATA
         * after the interval, and a failed write posts MSG_FAIL. Every message is handled on the
         * main looper.
         */
        private static final int MSG_START = 1;
        private static final int MSG_WRITE_NEXT_DATA = 2;
        private static final int MSG_FAIL = 99;

        final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        /**
         * Guarded by the lock because addWriteData may be called from a thread other than the main
         * looper that drains the list.
         */
        private final List<byte[]> mWriteDataList = new ArrayList<>();
        private final Object mWriteDataListLock = new Object();
        /**
         * Set on MSG_START and cleared on finish or failure, so a second start while the loop runs
         * is ignored.
         */
        private boolean mIsRunning = false;
        private byte[] mCurrentData = null;
        private int mCurrentDataIndex = 0;

        final int mWriteInterval;
        private final int mMtuSize;
        private final IOnFinishListener mFinishListener;

        /**
         * Bound to the main looper so that handleMessage and the write chain always run on the
         * main thread, whatever thread builds the writer.
         */
        public NotificationWriter(RemoteCasioWatchFeaturesService watchFeaturesService, int mtuSize, int writeInterval, IOnFinishListener finishListener) {
            super(Looper.getMainLooper());

            Log.d(Log$Tag.BLUETOOTH, "NotificationWriter() mtuSize=" + mtuSize + ", writeInterval=" + writeInterval);

            mWatchFeaturesService = watchFeaturesService;
            mMtuSize = mtuSize;
            mWriteInterval = writeInterval;
            mFinishListener = finishListener;
        }

        public void addWriteData(byte[] value) {
            synchronized (mWriteDataListLock) {
                mWriteDataList.add(value);
            }
        }

        private void clear() {
            synchronized (mWriteDataListLock) {
                mWriteDataList.clear();
                mCurrentData = null;
                mCurrentDataIndex = 0;
            }
        }

        /**
         * Returns the next chunk of the current record, moving to the next queued record when the
         * current one is used up, and null when nothing is left. For example a 50-byte record with
         * a chunk size of 19 yields 19, 19 and 12 bytes.
         */
        private byte[] getNextData() {

            if (mCurrentData == null) {
                synchronized (mWriteDataListLock) {
                    if (mWriteDataList.isEmpty()) {
                        return null;
                    }

                    mCurrentData = mWriteDataList.remove(0);
                    mCurrentDataIndex = 0;
                }
            }

            byte[] value;
            // Less-or-equal means a remainder exactly the chunk size goes out as the final chunk
            // of that record.
            if ((mCurrentData.length - mCurrentDataIndex) <= mMtuSize) {
                value = new byte[mCurrentData.length - mCurrentDataIndex];
                System.arraycopy(mCurrentData, mCurrentDataIndex, value, 0, value.length);

                mCurrentData = null;
                mCurrentDataIndex = 0;
            }
            else {
                value = new byte[mMtuSize];
                System.arraycopy(mCurrentData, mCurrentDataIndex, value, 0, value.length);

                mCurrentDataIndex += mMtuSize;
            }

            // FFフィルタ
            for(int i = 0; i < value.length; ++i){
                // Every byte is bitwise-inverted before sending, for example 0x00 becomes 0xFF and
                // 0x31 becomes 0xCE; the queued record keeps its original bytes.
                value[i] = (byte) (~value[i]);
            }
            return value;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    if (!mIsRunning) {
                        Log.d(Log$Tag.BLUETOOTH, "NotificationWriter - start");
                        mIsRunning = true;

                        // The loop runs until the list is empty, so data added after the start is
                        // picked up by the running loop.
                        sendEmptyMessage(MSG_WRITE_NEXT_DATA);
                    }
                    break;
                case MSG_WRITE_NEXT_DATA:
                    byte[] value = getNextData();
                    if (value == null) {
                        Log.d(Log$Tag.BLUETOOTH, "NotificationWriter - finish");
                        mIsRunning = false;
                        // Success is reported only after every queued record has been fully
                        // written.
                        mFinishListener.onFinish(true);
                    } else {
                        requestWriteNotification(value);
                    }
                    break;
                case MSG_FAIL:
                    Log.w(Log$Tag.BLUETOOTH, "NotificationWriter - failed");
                    // A failure drops all remaining queued data, including the rest of a partly
                    // sent record.
                    clear();
                    mIsRunning = false;
                    mFinishListener.onFinish(false);
                    break;
            }
        }

        private void requestWriteNotification(byte[] value) {

            Log.d(Log$Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() value-len=" + value.length + ", value=" + CasioLibUtil.toHaxString(value));

            Log.d(Log$Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() c-index=" + mCurrentDataIndex + ", c-data=" + CasioLibUtil.toHaxString(mCurrentData));

            // A one-shot listener for each chunk, registered before the write so that its result
            // is not missed, and removed on its first callback.
            mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteNotification(int status) {
                    mWatchFeaturesService.removeListener(this);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // 書き込み間隔をおいて次のデータを送る
                        sendEmptyMessageDelayed(MSG_WRITE_NEXT_DATA,  mWriteInterval);
                    }
                    else {
                        sendEmptyMessage(MSG_FAIL);
                    }
                }
            });

            mWatchFeaturesService.writeCasioNotification(value);
        }

        /**
         * Only posts MSG_START, so it may be called from any thread and returns at once.
         */
        public void write() {
            sendEmptyMessage(MSG_START);
        }
    }

    /** 時計への通知書き込み用ビルダ */
    static class NotificationValueBuilder {

        // イベント
        private static final byte EVENT_ADDED = 0;
        /**
         * Event codes written to byte 4; delete records carry only the id and this event, and keep
         * defaults everywhere else.
         */
        private static final byte EVENT_DELETED = 2;

        // カテゴリ
        private static final byte CATEGORY_OTHER = 0;
        private static final byte CATEGORY_INCOMING_CALL = 1;
        private static final byte CATEGORY_MISSED_CALL = 2;
        private static final byte CATEGORY_VOICEMAIL = 3;
        private static final byte CATEGORY_SNS = 4;
        private static final byte CATEGORY_SCHEDULE_AND_ALARM = 5;
        private static final byte CATEGORY_EMAIL = 6;
        private static final byte CATEGORY_NEWS = 7;
        private static final byte CATEGORY_HEATH_AND_FITNESS = 8;
        private static final byte CATEGORY_BUSINESS = 9;
        private static final byte CATEGORY_LOCATION = 10;
        private static final byte CATEGORY_ENTERTAINMENT = 11;
        private static final byte CATEGORY_CONDITION = 12;
        private static final byte CATEGORY_ADVERTISEMENT = 13;

        /**
         * Produces exactly 15 characters, 8 for the date, the literal T and 6 for the time, which
         * fill the 15-byte date field at offsets 7 to 21.
         */
        private static final String DATE_PATTERN = "yyyyMMdd'T'HHmmss";

        private final int mNotificationId;
        private final byte mEvent;
        private byte mEventFlag = 0;
        private byte mCategory = CATEGORY_OTHER;
        private Date mDate = null;
        private TimeZone mTimeZone = null;
        private String mAppName = null;
        /**
         * A negative maximum means no limit: the whole string is encoded.
         */
        private int mAppNameMaxLength = -1;
        private String mTitle = null;
        private int mTitleMaxLength = -1;
        private String mSubtitle = null;
        private int mSubtitleMaxLength = -1;
        private String mMessage = null;
        private int mMessageMaxLength = -1;

        /**
         * Add and delete records differ only in the event byte set here.
         */
        public static NotificationValueBuilder createAddedNotification(int id) {
            return new NotificationValueBuilder(id, EVENT_ADDED);
        }

        public static NotificationValueBuilder createDeleteNotification(int id) {
            return new NotificationValueBuilder(id, EVENT_DELETED);
        }

        private NotificationValueBuilder(int noficationId, byte event) {
            mNotificationId = noficationId;
            mEvent = event;
        }

        public NotificationValueBuilder setCategory(String value) {
            // Call maps to incoming call, message and email to email, event, alarm and reminder to
            // schedule, promo to news; null and any other category map to other.
            if (Notification.CATEGORY_CALL.equals(value)) { /* TODO: 不在着信を把握できる方法があるか? */
                mCategory = CATEGORY_INCOMING_CALL;
            }else if(Notification.CATEGORY_MESSAGE.equals(value) || Notification.CATEGORY_EMAIL.equals(value)) {
                mCategory = CATEGORY_EMAIL;
            }else if(Notification.CATEGORY_EVENT.equals(value)) {
                mCategory = CATEGORY_SCHEDULE_AND_ALARM;
            }else if(Notification.CATEGORY_PROMO.equals(value)) {
                mCategory = CATEGORY_NEWS;
            }else if(Notification.CATEGORY_ALARM.equals(value) || Notification.CATEGORY_REMINDER.equals(value)){
                mCategory = CATEGORY_SCHEDULE_AND_ALARM;
            }else {
                mCategory = CATEGORY_OTHER;
            }

            return this;
        }

        public NotificationValueBuilder setDate(long date, TimeZone tz) {
            // A non-positive time leaves the date unset, so the 15 date bytes stay zero.
            if (date <= 0) {
                mDate = null;
            }
            else {
                Calendar cal = TimeCorrectInfo.getDeviceCalendar(date);
                // The zone is kept with the date because build formats in that same zone.
                cal.setTimeZone(tz);
                mDate = cal.getTime();
                mTimeZone = tz;
            }
            return this;
        }

        public NotificationValueBuilder setAppName(String appName, int maxLength) {
            mAppName = appName;
            mAppNameMaxLength = maxLength;
            return this;
        }

        public NotificationValueBuilder setTitle(String title, int maxLength) {
            mTitle = title;
            mTitleMaxLength = maxLength;
            return this;
        }

        public NotificationValueBuilder setSubTitle(String value, int maxLength) {
            mSubtitle = value;
            mSubtitleMaxLength = maxLength;
            return this;
        }

        public NotificationValueBuilder setMessage(String message, int maxLength) {
            mMessage = message;
            mMessageMaxLength = maxLength;
            return this;
        }

        /**
         * Only bit 0 of the event flag byte is changed; other bits are left as they are.
         */
        public NotificationValueBuilder setCutInFlag(boolean enableCutIn) {
            if (enableCutIn) {
                mEventFlag |= 0x01;
            }
            else {
                mEventFlag &= ~0x01;
            }
            return this;
        }

        /**
         * Layout: bytes 0 to 3 hold the id, low byte first, then event, flags, category, and 15
         * date bytes; then app name, title, subtitle and message, each a 2-byte little-endian
         * length followed by its bytes. A record with no strings, such as a delete record, is 22 +
         * 4 × 2 = 30 bytes.
         */
        public byte[] build() {
            byte[] value = new byte[4 + 1 + 1 + 1 + 15];

            // Example: id 0x0102 gives byte 0 = 0x02, byte 1 = 0x01 and bytes 2 and 3 = 0.
            value[0] = (byte) (mNotificationId & 0xFF);
            value[1] = (byte) ((mNotificationId >> 8) & 0xFF);
            value[2] = (byte) ((mNotificationId >> 16) & 0xFF);
            value[3] = (byte) ((mNotificationId >> 24) & 0xFF);
            value[4] = mEvent;
            value[5] = mEventFlag;
            value[6] = mCategory;

            if (mDate != null) {
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
                format.setTimeZone(mTimeZone);
                byte[] date = CasioLibUtil.getBytes(format.format(mDate));
                // At most 15 bytes are copied, so a longer string cannot spill into the app name
                // length at offset 22.
                System.arraycopy(date, 0, value, 7, Math.min(date.length, 15));
            }

            byte[] appName = null;
            if (mAppName != null) {
                // With a limit set, the limit is passed to the two-argument getBytes.
                if (mAppNameMaxLength < 0) {
                    appName = CasioLibUtil.getBytes(mAppName);
                }
                else {
                    appName = CasioLibUtil.getBytes(mAppName, mAppNameMaxLength);
                }
            }
            int appNameLen = appName == null ? 0 : appName.length;

            // Grows the 22-byte header to hold the 2-byte length and the app name; a null name
            // gives length 0 and no bytes.
            value = Arrays.copyOf(value, 24 + appNameLen);
            value[22] = (byte) (appNameLen & 0xFF);
            value[23] = (byte) ((appNameLen >> 8) & 0xFF);
            if (appName != null) {
                System.arraycopy(appName, 0, value, 24, appNameLen);
            }


            byte[] title = null;
            if (mTitle != null) {
                if (mTitleMaxLength < 0) {
                    title = CasioLibUtil.getBytes(mTitle);
                }
                else {
                    title = CasioLibUtil.getBytes(mTitle, mTitleMaxLength);
                }
            }
            int titleLen = title == null ? 0 : title.length;

            // Each later field is appended at the current end, so the order of these blocks
            // defines the layout the watch reads.
            int pos = value.length;
            value = Arrays.copyOf(value, pos + 2 + titleLen);
            value[pos] = (byte) (titleLen & 0xFF);
            value[pos + 1] = (byte) ((titleLen >> 8) & 0xFF);
            if (title != null) {
                System.arraycopy(title, 0, value, pos + 2, titleLen);
            }


            byte[] subtitle = null;
            if (mSubtitle != null) {
                if (mSubtitleMaxLength < 0) {
                    subtitle = CasioLibUtil.getBytes(mSubtitle);
                }
                else {
                    subtitle = CasioLibUtil.getBytes(mSubtitle, mSubtitleMaxLength);
                }
            }
            int subtitleLen = subtitle == null ? 0 : subtitle.length;

            pos = value.length;
            // setSubTitle is never called in this class, so this field is always written with
            // length 0.
            value = Arrays.copyOf(value, pos + 2 + subtitleLen);
            value[pos] = (byte) (subtitleLen & 0xFF);
            value[pos + 1] = (byte) ((subtitleLen >> 8) & 0xFF);
            if (subtitle != null) {
                System.arraycopy(subtitle, 0, value, pos + 2, subtitleLen);
            }


            byte[] message = null;
            if (mMessage != null) {
                if (mMessageMaxLength < 0) {
                    message = CasioLibUtil.getBytes(mMessage);
                }
                else {
                    message = CasioLibUtil.getBytes(mMessage, mMessageMaxLength);
                }
            }
            int messageLen = message == null ? 0 : message.length;

            pos = value.length;
            // A message longer than 65535 bytes would keep only the low 16 bits of its length,
            // unless the limit passed in is smaller.
            value = Arrays.copyOf(value, pos + 2 + messageLen);
            value[pos] = (byte) (messageLen & 0xFF);
            value[pos + 1] = (byte) ((messageLen >> 8) & 0xFF);
            if (message != null) {
                System.arraycopy(message, 0, value, pos + 2, messageLen);
            }

            return value;
        }
    }

}
