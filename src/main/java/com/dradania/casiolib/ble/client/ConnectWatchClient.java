/*
 * Holds the state for one connected watch. It owns the GATT session reference, which a single lock
 * guards, and a cache of remote values. Once services are discovered, readyRemoteGattServices
 * fills one map with typed remote-service wrappers and another with library servers; it needs a
 * live session when called. Periodic RSSI and Tx Power reads go through the GattClientService
 * scheduler, using task keys scoped to this device. Queued connection-process tokens are started
 * at most one per runNextConnectionProcessToken call. State changes are reported through
 * setAndNotifyOnConnectionStateChange, and a disconnect empties the token queue. close must be
 * called when the instance is discarded.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.calendar.CalendarServer;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.call.IncomingCallServer;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.phonefinder.PhoneFinderServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接続している時計に対する情報を扱います。
 */
public class ConnectWatchClient {
    /**
     * Fill value for the RSSI history. cancelReadRemoteRssi writes it into every slot, so
     * listeners receive ten copies of -100 when no reading is available.
     */
    public static final int REMOTE_RSSI_MIN = -100;
    /**
     * Number of RSSI samples kept. Index 0 holds the newest sample and index 9 the oldest.
     */
    private static final int REMOTE_RSSI_ARRAY_NUM = 10;
    /**
     * 60000 ms. The RSSI task is scheduled with zero initial delay, then repeats at this period.
     */
    private static final int READ_REMOTE_RSSI_INTERVAL_MS = 60 * 1000;

    /**
     * The normal Tx Power poll runs at the same 60000 ms as the RSSI read.
     */
    private static final int READ_TX_POWER_INTERVAL_MS = READ_REMOTE_RSSI_INTERVAL_MS;
    /**
     * 7000 ms. Used only for device types that report isUseShortReadTxPower while
     * mWfsBlefKindsOfConnection is 0, 1 or 5.
     */
    private static final int READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7 * 1000;
    /**
     * 120000 ms. resetReadTxPowerIfNeeded compares the scheduled period with this value to decide
     * whether to restore the long schedule, so it must differ from the 60000, 7000 and 550 ms
     * periods.
     */
    private static final int READ_TX_POWER_INTERVAL_MS_ON_LONG = 2 * READ_TX_POWER_INTERVAL_MS;
    /**
     * 550 ms poll used in FINDME mode, where the device-name characteristic is read instead of Tx
     * Power.
     */
    private static final int READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550;
    /**
     * 60000 - 10000 = 50000 ms, which is shorter than the normal poll. The long 120000 ms poll
     * also uses this 50000 ms fail time.
     */
    private static final int READ_TX_POWER_FAIL_TIME_MS = READ_TX_POWER_INTERVAL_MS - 10 * 1000;
    /**
     * 30000 ms fail time paired with the 7000 ms short poll. Unlike the other pairs, it is longer
     * than its poll interval.
     */
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30 * 1000;
    /**
     * 550 - 100 = 450 ms, so the fail time stays under the 550 ms FINDME poll.
     */
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME - 100;

    static final int WAIT_BONDING_INTERVAl = 300;
    static final int WAIT_BOND_NONE_COUNT = 10;

    /**
     * Package-visible timeouts, in milliseconds, held as long: 20000 ms for service discovery and
     * 10000 ms for reaching the connected state.
     */
    static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 20 * 1000;
    static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10 * 1000;

    /**
     * 8000 ms window after a new connect request. isAllowedConnectFailed uses it, and through it
     * getConnectionState reports a raw DISCONNECTED as CONNECTING.
     */
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8 * 1000;
    static final int OVERLAY_WAITE_COUNT = 2;

    /**
     * Owning service. It supplies the scheduler, the handlers and the watch info, and it receives
     * every connection-state notification.
     */
    final GattClientService mGattClientService;
    /**
     * 接続している端末
     */
    final BluetoothDevice mDevice;

    /**
     * GATTセッション。
     * 接続中ではない場合、null。
     */
    BluetoothGattWrapper mBluetoothGatt = null;
    /**
     * Guards only reads and writes of the mBluetoothGatt reference. Most callers copy the
     * reference under the lock and use the copy outside it, so closeBluetoothGatt can run
     * concurrently with that use.
     */
    final Object mBluetoothGattLock = new Object();

    /**
     * Cleared in closeBluetoothGatt. disconnectCompatible reads CASIO_SETTING_FOR_BLE from it, and
     * updateRemoteValueCacheToConnectingWatchInfo stores it into WatchInfo.
     */
    final RemoteValueCache mRemoteValueCache = new RemoteValueCache();

    /**
     * Raw state. Public readers go through getConnectionState, which may report DISCONNECTED as
     * CONNECTING during the 8 s window.
     */
    volatile ConnectWatchClient$ConnectionState mConnectionState = ConnectWatchClient$ConnectionState.DISCONNECTED;
    /**
     * 接続タイプ
     */
    volatile ConnectWatchClient$ConnectType mConnectType = null;

    /**
     * -1 means not specified. readyReadTxPower reads it to choose the short schedule for the
     * values 0, 1 and 5.
     */
    volatile int mWfsBlefKindsOfConnection = -1;

    /**
     * One-shot flag. setNextDisconnectedIsUpdateWatchSoft sets it; the next
     * setAndNotifyOnConnectionStateChange passes it along and resets it, whatever the new state.
     */
    private volatile boolean mIsDisconnectedForUpdateWatchSoft = false;
    /**
     * Deferred ServerCheckService start. setUpdateAirDataOnDisconnect sets it while a connection
     * is reported, and the first notification that sees DISCONNECTED consumes it.
     */
    private volatile boolean mUpdateAirDataOnDisconnect = false;

    /**
     * Once true, isNeedWaitForConnection returns false even if waiting is enabled in the service.
     */
    volatile boolean mIsSetWaitForConnectionResult = false;

    /**
     * Created in the constructor and bound to this instance. disconnectInternal, close and several
     * queries delegate to it.
     */
    final ConnectWatchClient$CasioLibBluetoothGattCallback mGattCallback;

    /**
     * Filled only by readyRemoteGattServices. The typed getters return null whenever
     * mBluetoothGatt is null, even if entries remain here.
     */
    final Map<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> mRemoteGattServicesMap = new ConcurrentHashMap<>();

    /**
     * Closed and emptied by closeCasioLibServers, then rebuilt in readyRemoteGattServices. The
     * typed getters return null for servers that were not registered.
     */
    final Map<ConnectWatchClient$CasioLibServer, ICasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<>();

    /**
     * Starts as all zeros until the first cancelReadRemoteRssi fills it with -100. addRemoteRssi
     * shifts it so that index 0 is newest.
     */
    private final int[] mRemoteRssiArray = new int[REMOTE_RSSI_ARRAY_NUM];
    /**
     * Concurrent set, so listeners can be added or removed while notifyOnChangedRemoteRssi
     * iterates its own copy.
     */
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOnRemoteRssiChangedListener, Boolean>());

    /**
     * elapsedRealtime of the latest new connect request. resetAllowedConnectFailed sets it to 0,
     * which closes the window once the device has been up longer than 8000 ms.
     */
    private long mConnectRequestTime;

    /**
     * Ordered queue of connection-process requests, where list order is run priority. Every access
     * holds mConnectionProcessTokenListLock.
     */
    private final List<ConnectWatchClient$ConnectionProcessToken> mConnectionProcessTokenList = new ArrayList<>();
    private final Object mConnectionProcessTokenListLock = new Object();
    /**
     * A single token instance reused for the app settings screen, found by membership tests
     * against this same object.
     */
    private final ConnectWatchClient$ConnectionProcessToken mConnectionProcessTokenOnAppSetting;

    /**
     * インスタンスを生成します。
     *
     * @param gattClientService GATTクライアントサービス
     * @param device            接続した端末
     */
    public ConnectWatchClient(GattClientService gattClientService, BluetoothDevice device) {
        // The app-settings token has no key and no task. Both it and the GATT callback are bound
        // to this client.
        mConnectionProcessTokenOnAppSetting = new ConnectWatchClient$ConnectionProcessToken(this, ConnectWatchClient$ConnectionProcessTokenType.APP_SETTING, null, null);
        mGattCallback = new ConnectWatchClient$CasioLibBluetoothGattCallback(this);
        mGattClientService = gattClientService;
        mDevice = device;
    }

    /**
     * リモート機器のRSSIの値を追加します。
     *
     * @param rssi RSSIの値
     */
    final void addRemoteRssi(int rssi) {
        // Shifts every sample one slot toward the end and drops the oldest. For example, [a,b,…,j]
        // plus r becomes [r,a,…,i].
        for (int i = mRemoteRssiArray.length - 1; i > 0; i--) {
            mRemoteRssiArray[i] = mRemoteRssiArray[i - 1];
        }
        mRemoteRssiArray[0] = rssi;
    }

    /**
     * RSSIの読み取りタスクをキャンセルします。
     */
    final void cancelReadRemoteRssi() {
        // Resetting all ten slots to -100 and notifying lets listeners show that there is no
        // signal before the task stops.
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();

        // The key includes this device, so only this watch's RSSI task is cancelled.
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
    }

    /**
     * Tx Powerの読み取りタスクをキャンセルします。
     */
    final void cancelReadTxPower() {
        // The polling task and its fail timer are cancelled together, so a stale fail timer cannot
        // trigger failReadTxPower after polling stops.
        mGattClientService.cancel(getScheduledType("private/read_tx_power_polling"));
        cancelReadTxPowerFailTimer();
    }

    /**
     * Tx Powerの読み取り失敗タイマをキャンセルします。
     */
    final void cancelReadTxPowerFailTimer() {
        mGattClientService.cancel(getScheduledType("private/read_tx_power_fail"));
    }

    /**
     * 待っている全ての接続タスクを解除します。
     */
    private void clearAllConnectionProcessToken() {
        // Removed tokens are dropped without being run or released. Only
        // setAndNotifyOnConnectionStateChange calls this, on DISCONNECTED.
        synchronized (mConnectionProcessTokenListLock) {
            mConnectionProcessTokenList.clear();
        }
    }

    /**
     * BluetoothGattを閉じ、リモート値のキャッシュを消去します。
     */
    final void closeBluetoothGatt() {
        // The session is closed and the reference cleared inside the lock, so concurrent getters
        // see either the live session or null.
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        // The cache is cleared outside the lock. A value cached from the old session therefore
        // cannot survive into the next one.
        mRemoteValueCache.clear();
    }

    /**
     * 全てのCasioLibServerを閉じます。
     */
    final void closeCasioLibServers() {
        // Closes every registered server, then empties the map. readyRemoteGattServices calls this
        // before registering new servers, so old instances are closed before they are replaced.
        for (Map.Entry<ConnectWatchClient$CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
            entry.getValue().close();
        }
        mCasioLibServerMap.clear();
    }

    /**
     * ScanConnectHandlerで接続処理を行うための領域。
     *
     * @param connectType    接続タイプ
     * @param isNewConnectId isNewConnectId
     */
    final void connectInternal(ConnectWatchClient$ConnectType connectType, boolean isNewConnectId) {
        // Only a new request restarts the 8000 ms window. A call with false keeps the earlier
        // time, so retries do not extend it.
        if (isNewConnectId) {
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }
        // If no handler is available, the request is dropped, although mConnectRequestTime may
        // already have been updated.
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if (handler != null) {
            // The actual connect work runs later on the scan/connect handler, not on the caller's
            // thread.
            handler.post(new ConnectWatchClient$2(this, connectType));
        }
    }

    /**
     * 切断するための領域。
     *
     * @param isForce 強制切断するかどうか
     */
    final void disconnectInternal(boolean isForce) {
        Log.d(Log$Tag.BLUETOOTH, "disconnect");

        // The reference is copied under the lock and disconnect is called outside it, so the lock
        // is not held during the GATT call.
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }

        // The callback is told about the disconnect even when no session exists, so its state
        // handling runs in every case.
        mGattCallback.disconnected(isForce);
    }

    /**
     * Tx Power の読み取りが失敗した時の処理
     */
    final void failReadTxPower() {
        Log.d(Log$Tag.BLUETOOTH, "failReadTxPower()");
        // Polling and the fail timer are cancelled first so nothing reschedules. disconnect then
        // acts only if getConnectionState is not DISCONNECTED.
        cancelReadTxPower();
        disconnect();
    }

    private CalendarServer getCalendarServer() {
        return (CalendarServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.CALENDAR_SERVER);
    }

    /**
     * スケジューラタスクの種類を取得します。(同一タスクを識別するためのもの)
     *
     * @param schedulerType スケジューラタスクの種類
     * @return スケジューラタスクの種類
     */
    final String getScheduledType(String schedulerType) {
        // Combines the task name with mDevice, so each watch has its own key for scheduling and
        // cancelling.
        return ScheduledTaskService.getType(schedulerType, mDevice);
    }

    /**
     * Watch 情報を取得します。
     *
     * @return Watch 情報
     */
    final WatchInfo getWatchInfo() {
        // Looked up from the service on every call, not cached here.
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * RSSIの読み取り準備を行います。
     */
    final void initReadRemoteRssi() {
        // The cancel also resets the history to -100 and notifies listeners, so each
        // initialisation starts from an empty history.
        this.cancelReadRemoteRssi();
        // FINDME connections get no RSSI task. In that mode readyReadTxPower runs a fast
        // device-name poll instead.
        if (mConnectType != ConnectWatchClient$ConnectType.FINDME) {
            mGattClientService.schedule(
                    getScheduledType("private/read_remote_rssi"),
                    new ConnectWatchClient$ReadRemoteRssiTimerTask(this),
                    0,
                    READ_REMOTE_RSSI_INTERVAL_MS);
        }
    }

    /**
     * 接続失敗を許可する時間かどうかを返します。
     *
     * @return 許可する時間か
     */
    final boolean isAllowedConnectFailed() {
        // Example: with a request at 1000 ms, the result at 8500 ms is 7500 < 8000, so true; at
        // 9000 ms it is 8000, so false. After a reset to 0 it is false once uptime exceeds 8000
        // ms.
        return SystemClock.elapsedRealtime() - mConnectRequestTime < CONNECT_FAILED_ALLOWED_TIME;
    }

    /**
     * FW で接続しているか
     *
     * @return FW で接続中か
     */
    final boolean isConnectedOnFW() {
        // True when mDevice is in the service's list of devices connected on FW.
        return mGattClientService.getConnectedDeicesOnFW().contains(mDevice);
    }

    /**
     * TX Power Level のイベントか
     *
     * @param serviceUid         servicUUID
     * @param characteristicUUID characteristicUUID
     */
    final boolean isReadTxPowerResponse(BleConstants$GattUuid serviceUid, BleConstants$GattUuid characteristicUUID) {
        // Matches the characteristic chosen in readyReadTxPower. In FINDME mode the GAP
        // device-name read serves as the poll response.
        if (mConnectType == ConnectWatchClient$ConnectType.FINDME) {
            return serviceUid == BleConstants$GattUuid.GAP_SERVICE && characteristicUUID == BleConstants$GattUuid.DEVICE_NAME;
        }
        return serviceUid == BleConstants$GattUuid.TX_POWER_SERVICE && characteristicUUID == BleConstants$GattUuid.TX_POWER_LEVEL;
    }

    final void notifyOnChangedRemoteRssi() {
        // Each listener receives its own copy of the history, a snapshot that the callback cannot
        // change.
        final int[] remoteRssiArray = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);
        // Listeners are copied first, so one that adds or removes listeners during a callback does
        // not change this loop.
        List<IOnRemoteRssiChangedListener> listeners = new ArrayList<>(mOnRemoteRssiChangedListeners);
        for (IOnRemoteRssiChangedListener listener : listeners) {
            listener.onChangedRemoteRssi(remoteRssiArray);
        }
    }

    /**
     * 接続に必須な処理が終わったことを通知します。
     *
     * @param connectType    接続タイプ
     * @param isNewConnectId 新しい時計or接続する
     */
    final void notifyOnFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int isNewConnectId) {
        // Runs later on the service handler. The int argument and the connect type are passed to
        // the posted task.
        mGattClientService.getServiceHandler().post(new ConnectWatchClient$4(this, isNewConnectId, connectType));
    }

    /**
     * 接続処理要求をトークンを解除したことを通知します。
     *
     * @param token 解除したトークン
     */
    final void onConnectionProcessTokenReleased(ConnectWatchClient$ConnectionProcessToken token) {
        synchronized (mConnectionProcessTokenListLock) {
            // A task is posted only when the token was still queued. A second release of the same
            // token, or a release after the queue was cleared, posts nothing.
            if (mConnectionProcessTokenList.remove(token)) {
                mGattClientService.getServiceHandler().post(new ConnectWatchClient$1(this));
            }
        }
    }

    /**
     * Tx Powerの読み取り準備を行います。
     *
     * @param isLongInterval 通常の時間間隔より長い間隔で実行するか否か
     */
    private void readyReadTxPower(boolean isLongInterval) {
        // Any earlier schedule is cancelled, so at most one polling task per device exists. The
        // first read comes one full interval later, because the initial delay equals the period.
        cancelReadTxPower();

        // The volatile fields and the device type are read once, so every decision below uses one
        // consistent set of values.
        ConnectWatchClient$ConnectType connectType = mConnectType;
        int wfsBlefKindsOfConnection = mWfsBlefKindsOfConnection;
        CasioLibUtil$DeviceType deviceType = getDeviceType();

        // FINDME接続で全サービスを発見済みの場合は読み取りを行わない
        if (connectType == ConnectWatchClient$ConnectType.FINDME && mGattCallback.isDiscoveredAllServices(deviceType)) {
            return;
        }

        // APIの動作設定。
        final BleConstants$GattUuid serviceUid;
        final BleConstants$GattUuid characteristicUid;
        final int failTimer;
        final int pollingInterval;
        // FINDME case: the device name is read every 550 ms with a 450 ms fail time.
        if (connectType == ConnectWatchClient$ConnectType.FINDME) {
            serviceUid = BleConstants$GattUuid.GAP_SERVICE;
            characteristicUid = BleConstants$GattUuid.DEVICE_NAME;
            failTimer = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;
            pollingInterval = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
        } else {
            serviceUid = BleConstants$GattUuid.TX_POWER_SERVICE;
            characteristicUid = BleConstants$GattUuid.TX_POWER_LEVEL;
            // Example: a short-read device type with kinds 1 gets a 7000 ms poll and a 30000 ms
            // fail time. With kinds -1 or 3 it takes the normal path.
            if (deviceType != null && deviceType.isUseShortReadTxPower() &&
                    (wfsBlefKindsOfConnection == 0 ||
                            wfsBlefKindsOfConnection == 1 ||
                            wfsBlefKindsOfConnection == 5)) {
                failTimer = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
                pollingInterval = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
            } else {
                failTimer = READ_TX_POWER_FAIL_TIME_MS;
                // The long schedule polls every 120000 ms, while the fail time stays at 50000 ms.
                if (isLongInterval) {
                    pollingInterval = READ_TX_POWER_INTERVAL_MS_ON_LONG;
                } else {
                    pollingInterval = READ_TX_POWER_INTERVAL_MS;
                }
            }
        }

        // 定期的にTx Power Levelを読み取る
        mGattClientService.schedule(
                getScheduledType("private/read_tx_power_polling"),
                new ConnectWatchClient$6(this, serviceUid, characteristicUid, failTimer),
                pollingInterval,
                pollingInterval);
    }

    /**
     * リモートサービスの準備を行います。
     */
    final void readyRemoteGattServices() {
        // Without a session nothing is built, and both maps keep whatever an earlier call left in
        // them.
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        if (bluetoothGatt == null) {
            return;
        }
        // One handler is shared by every server and service below that takes one.
        Handler serviceHandler = mGattClientService.getServiceHandler();

        // When the all-features characteristic exists, every remote service below except GAP is
        // created even if that GATT service was not found.
        boolean hasAllFeatureChar = hasCharacteristic(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_ALL_FEATURES);
        boolean hasMultipleFeatureChar = hasCharacteristic(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES);

        // deviceType may be null. Every server gated on a device-type check is then skipped, and
        // isPartLink becomes false.
        CasioLibUtil$DeviceType deviceType = mGattClientService.getWatchInfo(mDevice).getDeviceType();

        // GAP is created only when the service actually exists; the all-features flag does not
        // affect it.
        if (bluetoothGatt.getService(BleConstants$GattUuid.GAP_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.GAP_SERVICE, new RemoteGAPService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.IMMEDIATE_ALERT_SERVICE, new RemoteImmediateAlertService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.LINK_LOSS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.LINK_LOSS_SERVICE, new RemoteLinkLossService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE, new RemoteMoreAlertNotificationService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.TX_POWER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.TX_POWER_SERVICE, new RemoteTxPowerService(bluetoothGatt, deviceType));
        }


        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()) != null) {
            RemoteCasioWatchFeaturesService service = new RemoteCasioWatchFeaturesService(bluetoothGatt, deviceType, mGattClientService, serviceHandler);
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_WATCH_FEATURES_SERVICE, service);
            // A listener is attached to each newly built instance, so every rebuild registers one
            // on the fresh service.
            service.addListener(new ConnectWatchClient$5(this));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE, new RemoteCasioPhoneAlertStatusService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null) {
            // Unlike the other remote services, this one also receives the owning service and this
            // client.
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_CURRENT_TIME_SERVICE,
                    new RemoteCasioCurrentTimeService(bluetoothGatt, deviceType, mGattClientService, this));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE, new RemoteCasioImmediateAlertService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE, new RemoteCasioAlertNotificationService(bluetoothGatt, deviceType));
        }

        if (hasAllFeatureChar || bluetoothGatt.getService(BleConstants$GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(ConnectWatchClient$RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE, new RemoteCasioVirtualServerService(bluetoothGatt, deviceType));
        }

        // Servers are rebuilt from scratch here. mRemoteGattServicesMap is only added to, so an
        // entry from an earlier call stays unless it is replaced.
        closeCasioLibServers();
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.BLE_CONFIGURATION_SERVER, new BleConfigurationServer(mGattClientService, this));
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.APP_CONTROL_SERVER, new AppControlServer(mGattClientService, this, bluetoothGatt, serviceHandler));

        // Part-time-link devices get no incoming-call, calendar or time-adjustment server, and
        // MailServer receives false as its third argument.
        boolean isPartLink = deviceType != null && deviceType.isPartTimeLink();
        if (!isPartLink) {
            // create may return null, and then no incoming-call entry is registered.
            IncomingCallServer incomingCallServer = IncomingCallServer.create(mGattClientService, this, serviceHandler);
            if (incomingCallServer != null) {
                mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.INCOMING_CALL_SERVER, incomingCallServer);
            }
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.CALENDAR_SERVER, new CalendarServer(mGattClientService, this, serviceHandler));
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.TIME_ADJUSTMENT_SERVER, new TimeAdjustmentServer(mGattClientService, this));
        }

        // Checked independently of isPartLink, so this server is registered together with the
        // part-time exclusions above.
        if (deviceType != null && deviceType.isPartTimeLinkAndAlwaysConnect()) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT, new TimeAdjustmentServerForAlwaysConnect(mGattClientService, this));
        }

        // create may return null, and then no phone-finder entry is registered.
        PhoneFinderServer phoneFinderServer = PhoneFinderServer.create(this, serviceHandler);
        if (phoneFinderServer != null) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.PHONE_FINDER_SERVER, phoneFinderServer);
        }

        boolean isTriggerEmailCheckFromWatch = (deviceType != null && deviceType.isTriggerEmailCheckFromWatch());
        // The third argument is true except for part-time-link devices. The fourth comes from the
        // device type and is false when the type is null.
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.MAIL_SERVER, new MailServer(mGattClientService, this, !isPartLink, isTriggerEmailCheckFromWatch, serviceHandler));

        // CASIO_EQB_500 qualifies by identity, and other types qualify through
        // isUseGoogleAnalyticsData.
        if (deviceType == CasioLibUtil$DeviceType.CASIO_EQB_500 || (deviceType != null && deviceType.isUseGoogleAnalyticsData())) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.CONVOY_DATA_RECEIVE_SERVER, new ConvoyDataReceiveServer(mGattClientService, this, deviceType, serviceHandler));
        }

        if (deviceType != null && deviceType.enableExtendConnectingServer()) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.EXTEND_CONNECTING_SERVER, new ExtendConnectingServer(mGattClientService, this, deviceType));
        }
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER, new InhibitServiceDiscoveryServer(mGattClientService, this));
        // The analytics entry comes from the shared analytics server, keyed by this device.
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.ANALYTICS_SERVER, mGattClientService.getAnalyticsServer().getCasioLibServer(mDevice));

        // This runs after every remote service above has been put, so each one receives the
        // all-features server. Moving it earlier would leave later services without it.
        if (hasAllFeatureChar) { // All Features server を登録し、各リモートサービスに設定する
            RemoteCasioAllFeaturesServer server = new RemoteCasioAllFeaturesServer(this);
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.ALL_FEATURES_SERVER, server);

            for (Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                entry.getValue().setAllFeaturesServer(server);
            }
        }
        // Registered independently of the all-features characteristic. Both can exist at once.
        if (hasMultipleFeatureChar) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER, new RemoteCasioMultipleAllFeaturesServer(this));
        }

        // Registered for every device, like the run-mode location server at the end.
        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.LOCATION_AND_HEIGHT_SERVER, new LocationAndHeightServer(mGattClientService, this, mDevice));

        if (deviceType != null && deviceType.isUseNotificationManagerServer()) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.NOTIFICATION_MANAGER_SERVER, new NotificationManagerServer(mGattClientService, this));
        }

        if (deviceType != null && deviceType.isUseScheduleTimerServer()) {
            mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.SCHEDULE_TIMER_SERVER, new ScheduleTimerServer(mGattClientService, this));
        }

        mCasioLibServerMap.put(ConnectWatchClient$CasioLibServer.RUN_MODE_LOCATION_SERVER, new RunModeLocationServer(mGattClientService, this));
    }

    /**
     * 接続失敗を許可する時間をリセットします。
     */
    final void resetAllowedConnectFailed() {
        // With 0 the 8000 ms window is over (uptime permitting), so getConnectionState no longer
        // masks DISCONNECTED.
        mConnectRequestTime = 0;
    }

    /**
     * Tx Power を読み取り中の場合、読み取りの設定をやり直します。
     */
    final void resetReadTxPowerIfNeeded() {
        // A schedule is rebuilt only if a polling task already exists for this device, so calling
        // this while idle starts nothing.
        String type = getScheduledType("private/read_tx_power_polling");
        if (mGattClientService.hasTask(type)) {
            Log.d(Log$Tag.BLUETOOTH, "reset read Tx Power.");
            // The stored period keeps the long choice. Example: 120000 restores the long schedule,
            // while 60000, 7000 or 550 calls readyReadTxPower, which chooses again from the
            // current mode and connection kind.
            long period = mGattClientService.getScheduledTaskPeriod(type);
            if (period == READ_TX_POWER_INTERVAL_MS_ON_LONG) {
                readyReadTxPowerForLongInterval();
            } else {
                readyReadTxPower();
            }
        }
    }

    /**
     * 待っている接続処理を開始します。
     */
    final void runNextConnectionProcessToken() {
        synchronized (mConnectionProcessTokenListLock) {
            // The foreground flag, the connection state and the settings lock are sampled once per
            // call, under the queue lock.
            final boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            final boolean isConnected = (this.getConnectionState() == ConnectWatchClient$ConnectionState.CONNECTED);
            final boolean lockOnAppSetting = mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting);

            // The settings token is excluded from this check because it is started directly when
            // added and does not block other tokens.
            boolean containRunning = false;
            for (ConnectWatchClient$ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token != mConnectionProcessTokenOnAppSetting && token.mRunning) {
                    containRunning = true;
                    break;
                }
            }

            Log.d(Log$Tag.OTHER, "ConnectWatchClient runNextConnectionProcessToken()" +
                    " isApplicationInForeground=" + isApplicationInForeground +
                    ", isConnected=" + isConnected +
                    ", lockOnAppSetting=" + lockOnAppSetting +
                    ", containRunning=" + containRunning +
                    ", tokenList=" + mConnectionProcessTokenList);

            // While any other token is marked running, none is started.
            if (containRunning) {
                return;
            }
            // Tokens are tried in list order, and the first eligible one is run.
            for (ConnectWatchClient$ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnAppSetting) {
                    continue;
                }

                /* フォアグラウンドかつ接続中にアプリの設定画面用トークンがある場合は、
                 * 設定画面中に実行可能なタスクのみ実行する。 */
                if (isApplicationInForeground && isConnected && lockOnAppSetting) {
                    // In settings mode, tokens without mRunOnAppSetting are passed over, and the
                    // loop keeps looking for one that may run.
                    if (token.mType.mRunOnAppSetting) {
                        token.runTask();
                        break;
                    }
                } else {
                    // In the background, foreground-only tokens are skipped. In the foreground
                    // without the settings lock, every token is eligible.
                    if (!isApplicationInForeground && token.mType.mRunOnOnlyForeground) {
                        continue;
                    }
                    // break limits each call to starting one token.
                    token.runTask();
                    break;
                }
            }
        }
    }

    /**
     * 接続状態を変更して、通知する。
     *
     * @param status                   Bluetoothのステータス (接続状態の場合、{@link BluetoothGatt#GATT_SUCCESS})
     * @param connectState             接続状態
     * @param isNewWatch               登録した時計か
     * @param kindsOfConnection        接続の種類 (-1 の場合は指定なし)
     * @param isWaitReleaseUpdateWatchSoft onConnectionStateChange に渡すフラグ
     * @param airDataCode              AIRデータの返信
     */
    final void setAndNotifyOnConnectionStateChange(int status, ConnectWatchClient$ConnectionState connectState, boolean isNewWatch,
                                                   int kindsOfConnection, boolean isWaitReleaseUpdateWatchSoft,
                                                   String airDataCode) {
        Log.d(Log$Tag.BLUETOOTH, "setAndNotifyOnConnectionStateChange device=" + mDevice + ", connectState=" + connectState + ", kinds=" + kindsOfConnection + ", notify=" + isNewWatch);

        // The raw state is stored before listeners are notified. DISCONNECTED also empties the
        // token queue, so queued tasks never run.
        mConnectionState = connectState;
        if (connectState == ConnectWatchClient$ConnectionState.DISCONNECTED) {
            clearAllConnectionProcessToken();
        }

        // True only for CONNECTING while waiting is enabled and no wait result has been set.
        final boolean isWatingBond = connectState == ConnectWatchClient$ConnectionState.CONNECTING && isNeedWaitForConnection();
        mGattClientService.onConnectionStateChange(mDevice, status, connectState, isNewWatch,
                kindsOfConnection, isWaitReleaseUpdateWatchSoft,
                mIsDisconnectedForUpdateWatchSoft, airDataCode,
                isWatingBond);
        // Reset after exactly one notification, whatever the reported state.
        mIsDisconnectedForUpdateWatchSoft = false;

        // Uses the masked state, so during the 8000 ms window DISCONNECTED reads as CONNECTING.
        // The deferred check then stays pending for a later notification.
        if (getConnectionState() == ConnectWatchClient$ConnectionState.DISCONNECTED && mUpdateAirDataOnDisconnect) {
            Log.d(Log$Tag.BLUETOOTH, "update air data on disconnect");
            mUpdateAirDataOnDisconnect = false;
            ServerCheckService.startCheckAccess(mGattClientService);
        }
    }

    /**
     * 接続状態を変更して、通知する。
     *
     * @param connectState     接続状態
     * @param isNewWatch       登録した時計か
     * @param isWaitReleaseUpdateWatchSoft onConnectionStateChange に渡すフラグ
     */
    final void setAndNotifyOnConnectionStateChange(ConnectWatchClient$ConnectionState connectState, boolean isNewWatch, boolean isWaitReleaseUpdateWatchSoft) {
        // Shorthand that reports GATT_SUCCESS, kinds -1 and no air-data code.
        setAndNotifyOnConnectionStateChange(BluetoothGatt.GATT_SUCCESS, connectState, isNewWatch, -1, isWaitReleaseUpdateWatchSoft, null);
    }

    final void setUpdateAirDataOnDisconnect() {
        Log.d(Log$Tag.BLUETOOTH, "setUpdateAirDataOnDisconnect()");
        // Also uses the masked state. Inside the window the request is deferred, even if the raw
        // state is DISCONNECTED.
        if (this.getConnectionState() == ConnectWatchClient$ConnectionState.DISCONNECTED) {
            ServerCheckService.startCheckAccess(mGattClientService);
        } else {
            mUpdateAirDataOnDisconnect = true;
        }
    }

    /**
     * ペアリングを解除します。
     */
    final void unpairDevice() {
        // removeBond is reached through reflection, and only when the utility check allows it. Any
        // exception is logged and ignored.
        if (CasioLibUtil.isEnableCallRemoveBondApi(mGattClientService)) {
            try {
                Method removeBond = BluetoothDevice.class.getMethod("removeBond");
                removeBond.invoke(mDevice);
            } catch (Exception e) {
                Log.w(Log$Tag.BLUETOOTH, "cannot unpair device. device=" + mDevice);
            }
        }
    }

    /**
     * RSSIの変更を通知するリスナを登録します。
     *
     * @param listener リスナ
     */
    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        // Notifying right after adding gives the new listener the current history immediately.
        // Existing listeners receive the same snapshot again.
        mOnRemoteRssiChangedListeners.add(listener);
        notifyOnChangedRemoteRssi();
    }

    /**
     * 保持する情報を消去します。<br/>
     * ConnectWatchClientの使用をやめる際には、必ず呼び出さなければいけません。
     */
    public void close() {
        // Only the RSSI task is cancelled here, without the -100 reset that cancelReadRemoteRssi
        // performs.
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
        closeBluetoothGatt();
        closeCasioLibServers();
        mGattCallback.close();
    }

    /**
     * 端末と接続を試みる。(状態遷移: 未接続 -> 接続中)
     */
    public void connect() {
        // The failure cause is reset before each attempt, so a later failure reports its own
        // cause.
        mGattCallback.setLastFailureCause(BleConfiguration$FailureCause.UNKNWON);

        ConnectWatchClient$ConnectType type = getWatchInfo().getConnectType();
        // A null connect type falls back to NORMAL. true starts a new 8000 ms failure window.
        connectInternal(type == null ? ConnectWatchClient$ConnectType.NORMAL : type, true);
    }

    /**
     * 端末との接続を切断します。<br/>
     * 切断状態の時は何も動作しません。
     */
    public void disconnect() {
        // Inside the window a raw DISCONNECTED reads as CONNECTING, so this still proceeds.
        // Resetting the window first makes later reads report DISCONNECTED.
        if (getConnectionState() != ConnectWatchClient$ConnectionState.DISCONNECTED) {
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * disconnect() の互換版です。<br/>
     * Setting for BLE を使用する場合、Setting for BLE に切断用の値を書き込みます。<br/>
     * 値がキャッシュされていない場合は、先に読み取りを行います。<br/>
     * 使用しない場合、またはサービスが無い場合は disconnect() と同じです。
     */
    public void disconnectCompatible() {
        // The user-initiated disconnect is recorded for analytics before any path is taken.
        mGattClientService.getAnalyticsServer().setDisconnectedFromUser(mDevice);

        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }

        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            Log.w(Log$Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }

        // The window is reset and the listener added before the read or write, so the listener is
        // in place when the response arrives.
        this.resetAllowedConnectFailed();
        service.addListener(new ConnectWatchClient$3(this, service));

        byte[] settingForBle = getRemoteValueCache().get(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE);
        // With no cached value, the setting is read first. Otherwise the cached bytes go straight
        // to the disconnect write.
        if (settingForBle == null) {
            service.readCasioSettingForBLE();
        } else {
            service.writeCasioSettingForBLEForDisconnect(settingForBle);
        }
    }

    /**
     * AppControlServerを取得します。
     *
     * @return AppControlServer
     */
    public AppControlServer getAppControlServer() {
        return (AppControlServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.APP_CONTROL_SERVER);
    }

    /**
     * BleConfigurationServerを取得します。
     *
     * @return BleConfigurationServer
     */
    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.BLE_CONFIGURATION_SERVER);
    }

    /**
     * BluetoothGatt セッション。
     *
     * @return BluetoothGatt
     */
    public BluetoothGattWrapper getBluetoothGatt() {
        // The lock gives a consistent view of the reference. The result is null when not
        // connected.
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    /**
     * カシオ時計 Alert Notification Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioAlertNotificationService
     */
    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        // Returns null whenever no session exists, even if the map still holds an entry from an
        // earlier build.
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioAlertNotificationService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    /**
     * 複数の機能にアクセスするためのカシオ時計専用サービスのサーバを取得します。
     *
     * @return RemoteCasioAllFeaturesServer
     */
    public RemoteCasioAllFeaturesServer getCasioAllFeaturesServer() {
        return (RemoteCasioAllFeaturesServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.ALL_FEATURES_SERVER);
    }

    /**
     * カシオ時計 Current Time Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioCurrentTimeService
     */
    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioCurrentTimeService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }

    /**
     * カシオ時計 Immediate Alert Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioImmediateAlertService
     */
    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioImmediateAlertService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * 複数の機能を一度にリクエストする場合に使用するCasioLibServerを取得します。
     *
     * @return RemoteCasioMultipleAllFeaturesServer
     */
    public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
        return (RemoteCasioMultipleAllFeaturesServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER);
    }

    /**
     * カシオ時計 Phone Alert Status Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioPhoneAlertStatusService
     */
    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioPhoneAlertStatusService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    /**
     * カシオ時計 Virtual Server Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioVirtualServerService
     */
    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioVirtualServerService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * カシオ時計 Watch Features Service のクライアントサービスを取得します。
     *
     * @return RemoteCasioWatchFeaturesService
     */
    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioWatchFeaturesService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }

    /**
     * アプリの設定画面用の接続処理トークンを取得します。<br/>
     * リストに無い場合は先頭に追加して実行します。
     *
     * @return トークン
     */
    public ConnectWatchClient$ConnectionProcessToken getConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log$Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenFromAppSetting() tokenList=" + mConnectionProcessTokenList);

            // The token is inserted at the head and run directly, bypassing
            // runNextConnectionProcessToken. Later calls return the same token without running it
            // again.
            if (!mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting)) {
                mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnAppSetting);
                mConnectionProcessTokenOnAppSetting.runTask();
            }
            return mConnectionProcessTokenOnAppSetting;
        }
    }

    /**
     * 接続状態を取得します。<br/>
     * 接続失敗を許可する時間の間は、未接続を接続中として返します。
     *
     * @return 接続状態
     */
    public ConnectWatchClient$ConnectionState getConnectionState() {
        // Example: 3000 ms after connect() with a raw DISCONNECTED, this returns CONNECTING; after
        // 8000 ms it returns DISCONNECTED.
        ConnectWatchClient$ConnectionState state = mConnectionState;
        if (state == ConnectWatchClient$ConnectionState.DISCONNECTED && isAllowedConnectFailed()) {
            state = ConnectWatchClient$ConnectionState.CONNECTING;
        }
        return state;
    }

    /**
     * ConvoyDataReceiveServerを取得します。
     *
     * @return ConvoyDataReceiveServer
     */
    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.CONVOY_DATA_RECEIVE_SERVER);
    }

    /**
     * 接続する時計の {@link BluetoothDevice}を取得します。
     *
     * @return 時計のBluetoothDevice
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * デバイスの種類を取得します。
     *
     * @return デバイスの種類
     */
    public CasioLibUtil$DeviceType getDeviceType() {
        // May be null. Callers in this class test for null before using it.
        return getWatchInfo().getDeviceType();
    }

    /**
     * ExtendConnectingServerを取得します。
     *
     * @return ExtendConnectingServer
     */
    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.EXTEND_CONNECTING_SERVER);
    }

    /**
     * GAP Service のクライアントサービスを取得します。
     *
     * @return RemoteGAPService
     */
    public RemoteGAPService getGAPService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteGAPService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.GAP_SERVICE);
    }

    /**
     * {@link BluetoothGattCallback} を取得します。
     *
     * @return BluetoothGattCallback
     */
    public BluetoothGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * Immediate Alert Service のクライアントサービスを取得します。
     *
     * @return RemoteImmediateAlertService
     */
    public RemoteImmediateAlertService getImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteImmediateAlertService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * InhibitServiceDiscoveryServerを取得します。
     *
     * @return InhibitServiceDiscoveryServer
     */
    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }

    /**
     * Link Loss Service のクライアントサービスを取得します。
     *
     * @return RemoteLinkLossService
     */
    public RemoteLinkLossService getLinkLossService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteLinkLossService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.LINK_LOSS_SERVICE);
    }

    /**
     * LocationAndHeightServerを取得します。
     *
     * @return LocationAndHeightServer
     */
    public LocationAndHeightServer getLocationAndHeightServer() {
        return (LocationAndHeightServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.LOCATION_AND_HEIGHT_SERVER);
    }

    /**
     * Mail Serverを取得します。
     *
     * @return MailServer
     */
    public MailServer getMailServer() {
        return (MailServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.MAIL_SERVER);
    }

    /**
     * More Alert Notification Service のクライアントサービスを取得します。
     *
     * @return RemoteMoreAlertNotificationService
     */
    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteMoreAlertNotificationService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    /**
     * NotificationManagerServerを取得します。
     *
     * @return NotificationManagerServer
     */
    public NotificationManagerServer getNotificationManagerServer() {
        return (NotificationManagerServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.NOTIFICATION_MANAGER_SERVER);
    }

    /**
     * リモートサービスのフィールド値のキャッシュを持つクラスを取得します。
     *
     * @return RemoteValueCache
     */
    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    /**
     * RunModeLocationServerを取得します。
     *
     * @return RunModeLocationServer
     */
    public RunModeLocationServer getRunModeLocationServer() {
        return (RunModeLocationServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.RUN_MODE_LOCATION_SERVER);
    }

    /**
     * ScheduleTimerServerを取得します。
     *
     * @return ScheduleTimerServer
     */
    public ScheduleTimerServer getScheduleTimerServer() {
        return (ScheduleTimerServer) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.SCHEDULE_TIMER_SERVER);
    }

    /**
     * TimeAdjustmentServerForAlwaysConnectを取得します。
     *
     * @return TimeAdjustmentServerForAlwaysConnect
     */
    public TimeAdjustmentServerForAlwaysConnect getTimeAdjustmentServerForAlwaysConnect() {
        return (TimeAdjustmentServerForAlwaysConnect) mCasioLibServerMap.get(ConnectWatchClient$CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT);
    }

    /**
     * Tx Power Service のクライアントサービスを取得します。
     *
     * @return RemoteTxPowerService
     */
    public RemoteTxPowerService getTxPowerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteTxPowerService) mRemoteGattServicesMap.get(ConnectWatchClient$RemoteGattService.TX_POWER_SERVICE);
    }

    /**
     * 引数で指定したキャラクタリステックが存在するか否か取得します。
     *
     * @param serviceUuid        サービスのUUID
     * @param characteristicUuid キャラクタリステックのUUID
     * @return キャラクタリステックを保有するか否か
     */
    public boolean hasCharacteristic(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid) {
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        // False when there is no session, the service is missing or the characteristic is missing.
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid.getUuid());
        return service != null && service.getCharacteristic(characteristicUuid.getUuid()) != null;
    }

    /**
     * 引数で指定したサービスが存在するか否か取得します。
     *
     * @param serviceUuid サービスのUUID
     * @return サービスを保有するか否か
     */
    public boolean hasService(BleConstants$GattUuid serviceUuid) {
        BluetoothGattWrapper bluetoothGatt;
        synchronized (mBluetoothGattLock) {
            bluetoothGatt = mBluetoothGatt;
        }
        // False when there is no session or the service was not found.
        return bluetoothGatt != null
                && bluetoothGatt.getService(serviceUuid.getUuid()) != null;
    }

    /**
     * 本インスタンス の接続処理を送信するトークンが存在するか
     *
     * @param type     接続処理を要求する処理のタイプ
     * @param tokenKey 接続処理タスクの実行を制御するためのキー
     * @return 存在するか否か
     */
    public boolean isContainConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType type, String tokenKey) {
        synchronized (mConnectionProcessTokenListLock) {
            for (ConnectWatchClient$ConnectionProcessToken token : mConnectionProcessTokenList) {
                // Matches running and waiting tokens alike, unlike the lookup in
                // requestConnectionProcessToken, which ignores running ones.
                if (token.isEquals(type, tokenKey)) {
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * 接続中で、{@link #getConnectionProcessTokenFromAppSetting}で取得したトークンが
     * リストに残っているか否かを取得します。
     *
     * @return 残っているか否か
     */
    public boolean isGetConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            // True only while the state reads CONNECTED and the settings token is still queued.
            // The masked CONNECTING state gives false.
            return (getConnectionState() == ConnectWatchClient$ConnectionState.CONNECTED && mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting));
        }
    }

    /**
     * 接続待ちが必要か。
     *
     * @return 接続待ちが必要か
     */
    public boolean isNeedWaitForConnection() {
        Log.d(Log$Tag.BLUETOOTH, "isNeedWaitForConnection" +
                " isEnabledWaitForConnection=" + mGattClientService.isEnabledWaitForConnection() +
                ", isSetWaitForConnectionResult=" + mIsSetWaitForConnectionResult);
        // Waiting is needed only while the service enables it and setWaitForConnectionResult has
        // not yet been called.
        return mGattClientService.isEnabledWaitForConnection() && !mIsSetWaitForConnectionResult;
    }

    /**
     * ServiceDiscoveryを実行中か否かを取得します。
     *
     * @return ServiceDiscovery実施中か否か
     */
    public boolean isServiceDiscovering() {
        // Delegates to the GATT callback.
        return mGattCallback.isServiceDiscovering();
    }

    /**
     * アプリがバックグラウンドになったことを通知します。
     */
    public void onApplicationBackground() {
        // Foreground state changes which tokens are eligible, so the queue is checked again.
        this.runNextConnectionProcessToken();
    }

    /**
     * アプリがフォアグラウンドになったことを通知します。
     */
    public void onApplicationForeground() {
        // Rechecks the queue because foreground-only tokens may now run.
        this.runNextConnectionProcessToken();
    }

    /**
     * Bluetooth Stateが有効になったことを通知します。
     */
    public void onBluetoothStateEnabled() {
        mGattCallback.onBluetoothStateEnabled();
    }

    /**
     * Tx Powerの読み取り準備を行います。
     */
    public void readyReadTxPower() {
        // Chooses the normal 60000 ms interval unless FINDME or the short-read conditions apply.
        readyReadTxPower(false);
    }

    /**
     * 通常より長い間隔でTx Powerの読み取り準備を行います。
     */
    public void readyReadTxPowerForLongInterval() {
        // Asks for the 120000 ms interval, which applies only on the normal non-short path.
        readyReadTxPower(true);
    }

    /**
     * RSSIの変更を通知するリスナを削除します。
     *
     * @param listener リスナ
     */
    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener listener) {
        // Removal does not notify listeners.
        mOnRemoteRssiChangedListeners.remove(listener);
    }

    /**
     * 接続処理を要求を登録します。
     *
     * @param type 接続処理を要求する処理のタイプ
     * @param task 接続処理
     */
    public void requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType type, ConnectWatchClient$ConnectionProcessTokenTask task) {
        // Uses a null key, so it matches only tokens of the same type with a null key.
        requestConnectionProcessToken(type, null, task);
    }

    /**
     * 接続処理を要求を登録します。
     *
     * @param type      接続処理を要求する処理のタイプ
     * @param tokenKey  接続処理タスクの実行を制御するためのキー
     * @param task      接続処理
     */
    public void requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType type, String tokenKey, ConnectWatchClient$ConnectionProcessTokenTask task) {
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log$Tag.OTHER, "ConnectWatchClient requestConnectionProcessToken() aType=" + type + ", tokenList=" + mConnectionProcessTokenList);

            ConnectWatchClient$ConnectionProcessToken oldToken = null;
            for (ConnectWatchClient$ConnectionProcessToken token : mConnectionProcessTokenList) {
                // Only a waiting token with the same type and key is replaced. If the match is
                // running, the new token is appended, so both exist.
                if (token.isEquals(type, tokenKey) && !token.mRunning) {
                    oldToken = token;
                    break;
                }
            }

            ConnectWatchClient$ConnectionProcessToken newToken = new ConnectWatchClient$ConnectionProcessToken(this, type, tokenKey, task);
            if (oldToken == null) {
                mConnectionProcessTokenList.add(newToken);
            } else {
                // The replacement keeps its queue position. Example: [A, B-old, C] becomes [A,
                // B-new, C].
                int index = mConnectionProcessTokenList.indexOf(oldToken);
                mConnectionProcessTokenList.remove(oldToken);
                mConnectionProcessTokenList.add(index, newToken);
            }
            // Runs while the lock is still held; the synchronized block is re-entrant, so the
            // nested lock does not block.
            this.runNextConnectionProcessToken();
        }
    }

    /**
     * 次の切断を FW の更新のためのものにします。
     */
    public void setNextDisconnectedIsUpdateWatchSoft() {
        // Marks only the next state notification. setAndNotifyOnConnectionStateChange clears the
        // flag afterwards.
        mIsDisconnectedForUpdateWatchSoft = true;
    }

    /**
     * 接続待ちの結果が設定されたことを記録し、接続中状態を通知します。
     */
    public void setWaitForConnectionResult() {
        // The flag is set first, so the notification below computes its wait flag as false. It
        // reports CONNECTING with isNewWatch true and the inverse of isPaired.
        mIsSetWaitForConnectionResult = true;
        setAndNotifyOnConnectionStateChange(ConnectWatchClient$ConnectionState.CONNECTING, true, !getWatchInfo().isPaired());
    }

    /**
     * 現在の {@link RemoteValueCache} を {@link WatchInfo} に設定し、WatchInfoを更新します。
     */
    public void updateRemoteValueCacheToConnectingWatchInfo() {
        Log.d(Log$Tag.BLUETOOTH, "updateRemoteValueCacheToConnectingWatchInfo()");

        final WatchInfo watchInfo = getWatchInfo();
        // The live cache object is attached to the watch info, and the service is then asked to
        // update the stored watch info.
        watchInfo.setRemoteValueCache(getRemoteValueCache());
        mGattClientService.updateWatchInfo(watchInfo);
    }
}
