/*
 * Android bound service that owns every watch connection. connect creates and keeps one
 * ConnectWatchClient per device address, and the clients do their work on one HandlerThread that
 * onCreate starts and onDestroy quits after closing every client. A broadcast receiver follows the
 * adapter state: it completes a requested off-then-on reset and tells every client when the
 * adapter is back on. Events from the clients arrive through onConnectionStateChange and the
 * notify methods, which fan out to the registered listener sets. Per-device WatchInfo and
 * analytics records are created lazily and kept only in memory.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager$WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.location.RunModeLocationServer$State;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The library's bound service. It holds one {@link ConnectWatchClient} per watch
 * ({@link #connect(BluetoothDevice)}), the worker thread of the clients, the timer tasks and the
 * watch information, and passes the clients' events to the app's listeners.
 */
public class GattClientService extends ScheduledTaskService {

    /**
     * Binder of the service (same process).
     */
    public class LocalBinder extends Binder {
        public GattClientService getService() {
            return GattClientService.this;
        }
    }

    /**
     * The app's listener of the service's events. Every method is empty; override the ones needed.
     * The methods are called on the thread of the event.
     */
    public abstract static class GattClientServiceListener {

        /**
         * The connection state of a watch has changed.
         *
         * @param status            Bluetooth status (0 = success)
         * @param kindsOfConnection the watch's kinds of connection, -1 if none
         */
        public void onConnectionStateChange(BluetoothDevice device, int status, ConnectWatchClient$ConnectionState state, int kindsOfConnection) {
        }

        /**
         * Gets the bytes exactly as passed to notifyMissionLogReceived, which first logs them in
         * hex.
         */
        public void onMissionLogReceived(BluetoothDevice device, byte[] missionLog) {
        }

        public void onWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
        }

        /**
         * The watch asks to transfer; answer with {@link GattClientService#setWatchDataTransmitAskResult}.
         */
        public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
        }

        public void onWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, int progress, boolean canceled) {
        }

        /**
         * @param reason -1 failure, -2 cancelled by the user, -3 no data, 1 and 2 the watch's reason
         * @param extra  always null
         */
        public void onWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, boolean success, boolean showPopup, int reason, Object extra) {
        }

        /**
         * @param actLap      nullable
         * @param gpsLogHeader nullable
         * @param gpsLog      nullable
         */
        public void onActivityAndGpsLogReceived(BluetoothDevice device, byte[] actLogHeader, byte[] actLog, byte[] actLap, byte[] gpsLogHeader, byte[] gpsLog) {
        }

        public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer$State state) {
        }

        public void onRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean isSuccess) {
        }
    }

    /**
     * Analytics records, one per watch. They are kept in memory and logged.
     */
    public static class AnalyticsServer {

        /**
         * Analytics record of one watch; as a server of the watch's client it records the kinds
         * of connection of each configuration.
         */
        static class DeviceRecord implements ICasioLibServer {
            /**
             * Device address, also the record's key in mRecords.
             */
            final String mAddress;
            /**
             * The fields are volatile so a write made on one thread is seen by the others and by
             * toString.
             */
            volatile int mConnectedCount = 0;
            /**
             * -1 until a configuration has finished; afterwards it holds the kinds of connection
             * of the latest one.
             */
            volatile int mKindsOfConnection = -1;
            /**
             * Set by setDisconnectedFromUser and cleared again by the next onConnected.
             */
            volatile boolean mDisconnectedFromUser = false;
            volatile WatchDataSequenceResultInfo mAirDataSequenceResultInfo = null;

            DeviceRecord(String address) {
                mAddress = address;
            }

            @Override
            public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
                // Only the latest configuration is kept; earlier kinds are overwritten.
                mKindsOfConnection = kindsOfConnection;
                Log.d(Log$Tag.OTHER, "AnalyticsServer " + this);
            }

            @Override
            public void close() {
            }

            @Override
            public String toString() {
                return "{address=" + mAddress + ", connectedCount=" + mConnectedCount + ", kinds=" + mKindsOfConnection
                        + ", disconnectedFromUser=" + mDisconnectedFromUser + ", airDataSequence=" + mAirDataSequenceResultInfo + "}";
            }
        }

        /**
         * Keyed by device address, so one watch keeps one record across reconnects for the life of
         * the service.
         */
        private final Map<String, DeviceRecord> mRecords = new ConcurrentHashMap<>();

        /**
         * Lazy creation: putIfAbsent followed by a fresh get means two threads racing on a new
         * address both end up with the same stored record, not each with its own.
         */
        private DeviceRecord getRecord(BluetoothDevice device) {
            DeviceRecord record = mRecords.get(device.getAddress());
            if (record == null) {
                mRecords.putIfAbsent(device.getAddress(), new DeviceRecord(device.getAddress()));
                record = mRecords.get(device.getAddress());
            }
            return record;
        }

        /**
         * @return the watch's analytics record as a server of its client
         */
        public ICasioLibServer getCasioLibServer(BluetoothDevice device) {
            return getRecord(device);
        }

        public void onConnected(BluetoothDevice device) {
            DeviceRecord record = getRecord(device);
            // Counts every onConnected call; for example, three connections show connectedCount=3
            // in the logged record.
            record.mConnectedCount++;
            record.mDisconnectedFromUser = false;
        }

        public void setDisconnectedFromUser(BluetoothDevice device) {
            getRecord(device).mDisconnectedFromUser = true;
        }

        public void setAirDataSequenceResultInfo(BluetoothDevice device, WatchDataSequenceResultInfo info) {
            getRecord(device).mAirDataSequenceResultInfo = info;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Worker thread of all clients, started in onCreate and quit in onDestroy; the handler below
     * is null before onCreate.
     */
    private HandlerThread mServiceThread;
    private Handler mServiceHandler;

    /**
     * Clients by device address; connect adds entries, and this class removes them only all at
     * once in onDestroy.
     */
    private final Map<String, ConnectWatchClient> mConnectWatchClients = new ConcurrentHashMap<>();
    /**
     * WatchInfo by address, filled lazily by getWatchInfo and never cleared by this class.
     */
    private final Map<String, WatchInfo> mWatchInfos = new ConcurrentHashMap<>();
    private final AnalyticsServer mAnalyticsServer = new AnalyticsServer();

    /**
     * Copy-on-write sets let the notify loops run while listeners are added or removed, and adding
     * the same listener twice keeps a single entry.
     */
    private final Set<GattClientServiceListener> mListeners = new CopyOnWriteArraySet<>();
    private final Set<GattClientService$WatchDataUserInterfaceBase> mWatchDataUserInterfaces = new CopyOnWriteArraySet<>();
    private final Set<IOnExtraBleEventListener> mOnExtraBleEventListeners = new CopyOnWriteArraySet<>();

    /**
     * Set while the adapter is turned off to be turned on again.
     */
    private volatile boolean mIsResettingBluetooth = false;

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR, which matches neither branch below and so is only
            // logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.d(Log$Tag.BLUETOOTH, "GattClientService - Bluetooth state=" + state);
            // Only an off that requestResetBluetooth set up is followed by enable. The flag is
            // cleared first, so a later STATE_OFF from elsewhere does not turn the adapter back
            // on.
            if (state == BluetoothAdapter.STATE_OFF && mIsResettingBluetooth) {
                mIsResettingBluetooth = false;
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (adapter != null) {
                    adapter.enable();
                }
            } else if (state == BluetoothAdapter.STATE_ON) {
                // A copy of the clients is walked, so a connect during the loop does not disturb
                // the iteration.
                for (ConnectWatchClient client : getConnectWatchClientList()) {
                    client.onBluetoothStateEnabled();
                }
            }
        }
    };

    /**
     * Binds the service (created if needed).
     *
     * @return whether the binding was requested
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        return context.bindService(new Intent(context, GattClientService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - onCreate()");
        // One looper thread serves the service and its clients. getServiceHandler and
        // getCallScanConnectHandler both return this handler, so their work runs one at a time in
        // post order.
        mServiceThread = new HandlerThread("GattClientService");
        mServiceThread.start();
        mServiceHandler = new Handler(mServiceThread.getLooper());
        // Registered here and unregistered in onDestroy, so adapter changes are seen only while
        // the service exists.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - onDestroy()");
        // Each client is disconnected and then closed before the map is cleared. The thread is
        // quit last, and quitSafely still runs messages already due, so work posted during this
        // loop is handled before the thread ends.
        for (ConnectWatchClient client : getConnectWatchClientList()) {
            client.disconnect();
            client.close();
        }
        mConnectWatchClients.clear();
        unregisterReceiver(mBluetoothStateReceiver);
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(null);
        mServiceThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Connects the watch: creates its client on the first call and starts connecting.
     *
     * @param device the watch
     * @return the watch's client
     */
    public ConnectWatchClient connect(BluetoothDevice device) {
        // An existing client is reused, so a second connect for the same address calls connect
        // again on that same client.
        ConnectWatchClient client = mConnectWatchClients.get(device.getAddress());
        if (client == null) {
            client = new ConnectWatchClient(this, device);
            mConnectWatchClients.put(device.getAddress(), client);
        }
        client.connect();
        return client;
    }

    /**
     * @return a copy of the clients
     */
    public List<ConnectWatchClient> getConnectWatchClientList() {
        // A snapshot: changing the list does not touch the map, and clients added later are not in
        // it.
        return new ArrayList<>(mConnectWatchClients.values());
    }

    /**
     * @return handler of the worker thread of the clients
     */
    public Handler getServiceHandler() {
        return mServiceHandler;
    }

    /**
     * @return handler the clients' connect requests run on
     */
    public Handler getCallScanConnectHandler() {
        return mServiceHandler;
    }

    public void addListener(GattClientServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * @return the watch's information (created on first use)
     */
    public WatchInfo getWatchInfo(BluetoothDevice device) {
        // Same lazy pattern as the analytics records: putIfAbsent then a fresh get, so concurrent
        // first calls share one WatchInfo.
        WatchInfo watchInfo = mWatchInfos.get(device.getAddress());
        if (watchInfo == null) {
            mWatchInfos.putIfAbsent(device.getAddress(), new WatchInfo(device));
            watchInfo = mWatchInfos.get(device.getAddress());
        }
        return watchInfo;
    }

    /**
     * The information lives in memory, so an update is already kept.
     */
    public void updateWatchInfo(WatchInfo watchInfo) {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - updateWatchInfo() " + watchInfo);
    }

    /**
     * A configuration finished with the given kinds of connection.
     */
    public void updateWatchInfoConnectedTime(WatchInfo watchInfo, int kindsOfConnection) {
        // Only logs; no connection time is stored by this method.
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - updateWatchInfoConnectedTime() kinds=" + kindsOfConnection + ", " + watchInfo);
    }

    public AnalyticsServer getAnalyticsServer() {
        return mAnalyticsServer;
    }

    /**
     * The app does not hold connections in the connecting state.
     */
    public boolean isEnabledWaitForConnection() {
        return false;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system gives no BluetoothManager, which the callers below treat as no
        // adapter.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return the devices the framework has a GATT connection with
     */
    public Collection<BluetoothDevice> getConnectedDeicesOnFW() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            // An empty list instead of null, so callers can iterate without a check.
            return Collections.emptyList();
        }
        return manager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * The service has no scan connector of its own.
     *
     * @return null
     */
    public BluetoothGatt getBluetoothGattFromScanConnector(BluetoothDevice device) {
        return null;
    }

    /**
     * The service has no scan connector of its own, so there is no scan to restart.
     */
    public void restartScanIfNeeded() {
    }

    /**
     * The service keeps no after-boot retry list, so there is nothing to remove.
     */
    public void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice device) {
    }

    /**
     * Turns the adapter off and, once it is off, on again.
     */
    public void requestResetBluetooth() {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - requestResetBluetooth()");
        BluetoothAdapter adapter = getBluetoothAdapter();
        // The flag is set only when an adapter exists; with none, nothing happens and the receiver
        // has nothing to re-enable.
        if (adapter != null) {
            mIsResettingBluetooth = true;
            adapter.disable();
        }
    }

    /**
     * The overlay methods only log; no overlay is shown or closed here.
     */
    public void showOverlay() {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - showOverlay()");
    }

    public void updateOverlayCloseTime() {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - updateOverlayCloseTime()");
    }

    public void closeOverlay() {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - closeOverlay()");
    }

    /**
     * The state sink of the clients: passes the state change to the app's listeners.
     */
    public void onConnectionStateChange(BluetoothDevice device, int status, ConnectWatchClient$ConnectionState state,
                                        boolean isNewWatch, int kindsOfConnection, boolean isWaitReleaseUpdateWatchSoft,
                                        boolean isDisconnectedForUpdateWatchSoft, String airDataCode, boolean isWaitingBond) {
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - onConnectionStateChange() device=" + device + ", status=" + status
                + ", state=" + state + ", kinds=" + kindsOfConnection + ", waitingBond=" + isWaitingBond);
        // Listeners are called in turn on the caller's thread; an exception thrown by one stops
        // the calls to the rest.
        for (GattClientServiceListener listener : mListeners) {
            listener.onConnectionStateChange(device, status, state, kindsOfConnection);
        }
    }

    public void notifyMissionLogReceived(BluetoothDevice device, byte[] missionLog) {
        // The log bytes are written to the debug log in hex before any listener gets them.
        Log.d(Log$Tag.BLUETOOTH, "GattClientService - notifyMissionLogReceived() " + CasioLibUtil.toHaxString(missionLog));
        for (GattClientServiceListener listener : mListeners) {
            listener.onMissionLogReceived(device, missionLog);
        }
    }

    public void notifyWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
        // Like the other notify methods, this passes its arguments to each listener unchanged;
        // with no listeners the event is dropped.
        for (GattClientServiceListener listener : mListeners) {
            listener.onWatchDataTransmitStarted(device, watchDataType);
        }
    }

    public void notifyWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onWatchDataTransmitAsked(device, watchDataType);
        }
    }

    public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, int progress, boolean canceled) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onWatchDataTransmitProgressUpdated(device, watchDataType, progress, canceled);
        }
    }

    public void notifyWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, boolean success, boolean showPopup, int reason, Object extra) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onWatchDataTransmitCompleted(device, watchDataType, success, showPopup, reason, extra);
        }
    }

    public void notifyActivityAndGpsLogReceived(BluetoothDevice device, byte[] actLogHeader, byte[] actLog, byte[] actLap, byte[] gpsLogHeader, byte[] gpsLog) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onActivityAndGpsLogReceived(device, actLogHeader, actLog, actLap, gpsLogHeader, gpsLog);
        }
    }

    public void notifyRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer$State state) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onRunModeLocationServerStateUpdated(device, state);
        }
    }

    public void notifyRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean isSuccess) {
        for (GattClientServiceListener listener : mListeners) {
            listener.onRunModeLocationServerWriteRunningDistance(device, isSuccess);
        }
    }

    /**
     * The set ignores a duplicate, and removal finds the entry by equals.
     */
    public void addWatchDataUserInterface(GattClientService$WatchDataUserInterfaceBase userInterface) {
        mWatchDataUserInterfaces.add(userInterface);
    }

    public void removeWatchDataUserInterface(GattClientService$WatchDataUserInterfaceBase userInterface) {
        mWatchDataUserInterfaces.remove(userInterface);
    }

    /**
     * The user's answer to {@link GattClientServiceListener#onWatchDataTransmitAsked}.
     */
    public void setWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, boolean transmit) {
        // Every registered interface gets the answer; with none registered the answer is dropped.
        for (GattClientService$WatchDataUserInterfaceBase userInterface : mWatchDataUserInterfaces) {
            userInterface.onWatchDataTransmitAskResult(device, watchDataType, transmit);
        }
    }

    public void addOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.add(listener);
    }

    public void removeOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.remove(listener);
    }

    public void notifyOnLiveCheckRequest() {
        // Asks every extra-event listener for a live check; the app's answer comes back through
        // setLiveCheckResult.
        for (IOnExtraBleEventListener listener : mOnExtraBleEventListeners) {
            listener.onLiveCheckRequest();
        }
    }

    /**
     * The app's answer to a live check request.
     */
    public void setLiveCheckResult(boolean alive) {
        // The answer goes to all extra-event listeners, not only to one that asked.
        for (IOnExtraBleEventListener listener : mOnExtraBleEventListeners) {
            listener.onSetLiveCheckResult(alive);
        }
    }

    public void notifyOnNotificationChanged() {
        for (IOnExtraBleEventListener listener : mOnExtraBleEventListeners) {
            listener.onNotificationChanged();
        }
    }

    public void notifyOnScheduleTimerScheduleUpdated(BluetoothDevice device, boolean isUpdated) {
        // isUpdated is passed through as given, together with the device it concerns.
        for (IOnExtraBleEventListener listener : mOnExtraBleEventListeners) {
            listener.onScheduleTimerScheduleUpdated(device, isUpdated);
        }
    }
}
