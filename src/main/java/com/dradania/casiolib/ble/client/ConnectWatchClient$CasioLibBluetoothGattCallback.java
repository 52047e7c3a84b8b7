/*
 * Handles Android GATT client callbacks for one watch connection and moves the owning
 * ConnectWatchClient through connecting, configuring and disconnecting. A connection-state
 * callback first passes tryToConnection, which decides whether the callback's BluetoothGatt
 * belongs to the client's current session. connected() then hands the rest of the connect sequence
 * to a single-thread bonding executor. onServicesDiscovered records the service count and starts
 * at most one BleConfiguration, and onBleConfigurationFinish acts on its outcome. Read, write,
 * change and descriptor callbacks map UUIDs to BleConstants$GattUuid, update the remote value
 * cache and offer the event to the registered remote services. disconnected() undoes a session;
 * shared fields are volatile or guarded by mCurrentConfigurationLock or the client's
 * mBluetoothGattLock, because the GATT callback thread, the bonding executor and the service
 * handler all touch them.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ConditionVariable;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLog$LogLevel;
import com.dradania.eventlogger.CasioEventLogger;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * {@link BluetoothGattCallback} implementation class for CasioWatch BLE server.
 */
class ConnectWatchClient$CasioLibBluetoothGattCallback extends BluetoothGattCallback {

    /**
     * BLE configuration instance.
     * Non-null value while configuring
     * Guarded by mCurrentConfigurationLock.
     */
    BleConfiguration mCurrentConfiguration = null;
    /**
     * onServicesDiscovered creates and starts a configuration under this lock, and disconnected()
     * cancels it and clears it under the same lock. A configuration therefore cannot be started
     * while another one is being torn down.
     */
    final Object mCurrentConfigurationLock = new Object();

    /**
     * The {@link Future} instance on bonding thread.
     * This field has volatile semantics.
     */
    volatile Future mWaitBondingFuture = null;

    /**
     * Whether is discovering service.
     * This field has volatile semantics.
     */
    volatile boolean mIsServiceDiscovering = false;

    private final Set mWaitFirstWriteDevices
                = new CopyOnWriteArraySet<BluetoothDevice>();

    /**
     * Set to true by every connected() call and back to false by onBluetoothStateEnabled().
     * Callers read it through isConnectedAfterBootDevice().
     */
    private volatile boolean mIsConnectedAfterBtBoot = false;

    /**
     * Recomputed in onBluetoothStateEnabled() only when CasioLibUtil allows it, and true only if
     * the client's device is among the adapter's bonded devices. It is passed to each new
     * BleConfiguration and cleared by removeWaitFirstWriteDevice() once a configuration succeeds.
     */
    private volatile boolean mIsWaitFirstWrite = false;

    /**
     * Set when a configuration ends with FORCE_BT_REBOOT_ON_DISCONNECT while the client is not yet
     * DISCONNECTED. disconnected() reads and clears it, so the Bluetooth reset is requested at
     * most once per request.
     */
    private volatile boolean mIsResetBluetoothOnDisconnect = false;

    /**
     * Written only by setLastFailureCause(), which runs when a configuration fails.
     * onConnectionStateChange later passes it to failToConnect, so a NOT_FOUND_SERVICE cause still
     * leads to unpairing. This class never resets it back to UNKNWON.
     */
    private volatile BleConfiguration$FailureCause mLastFailureCause
            = BleConfiguration$FailureCause.UNKNWON;

    /**
     * -1 means no bond state was recorded. onServicesDiscovered treats any recorded value other
     * than BOND_BONDED as not bonded on connect. For example, BOND_BONDING gives true and -1 gives
     * false.
     */
    volatile int mConnectBondState = -1;

    /**
     * -1 means no service discovery has finished since the last connect. onServicesDiscovered sets
     * it to the discovered count, and connected() and disconnected() put it back to -1.
     * isDiscoveredAllServices() compares it with the device type's expected count.
     */
    private volatile int mServiceSize = -1;

    /**
     * Records which phase the last connection timeout was scheduled for. When true, a successful
     * onConnectionStateChange cancels the timeout. When false, onServicesDiscovered cancels it
     * instead.
     */
    private volatile boolean mConnectionTimeoutForConnected = false;

    /**
     * For waiting onConnectionStateChanged finish in a short time.
     */
    final ConditionVariable mConnectionStateConditionVariable = new ConditionVariable(true);

    /**
     * A single thread, so tasks submitted by connected() run one after another, never in parallel.
     * close() calls shutdownNow(), after which any further submit from connected() is rejected by
     * the executor.
     */
    private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();

    /**
     * The owning client; almost all connection state read or changed by these callbacks lives on
     * it.
     */
    final ConnectWatchClient connectWatchClient;

    /**
     * Constructor
     *
     * @param aParentConnectWatchClient The parent ConnectWatchClient instance. non null.
     */
    public ConnectWatchClient$CasioLibBluetoothGattCallback(final ConnectWatchClient aParentConnectWatchClient) {
        // Only stores the parent; no thread or task starts until connected() submits to the
        // executor.
        connectWatchClient = aParentConnectWatchClient;
    }

    private void addConnectedAfterBootDevice() {
        mIsConnectedAfterBtBoot = true;
    }

    /**
     * Reached from onConnectionStateChange only for STATE_CONNECTED with GATT_SUCCESS while the
     * client is CONNECTING or CONNECTED. It resets per-session state, updates the boot
     * bookkeeping, then submits the connect sequence to the bonding executor and returns at once;
     * the remaining work runs on the executor thread.
     */
    private void connected(final BluetoothGatt aBluetoothGatt) {
        // Values cached from an earlier session must not be served for the new link.
        connectWatchClient.mRemoteValueCache.clear();

        mServiceSize = -1;
        // + reset service size per connect.

        connectWatchClient.mGattClientService.getAnalyticsServer().onConnected(connectWatchClient.mDevice);

        // Marks the device as connected since Bluetooth was enabled; the removal below drops it
        // from the service's not-connected-after-boot list.
        addConnectedAfterBootDevice();
        // + connect after first connect on boot.
        connectWatchClient.mGattClientService.removeNotConnectedAfterBootCompletedDevice(
                connectWatchClient.mDevice);
        // + this device connected. retry scan can delete.

        if (mWaitBondingFuture != null && !mWaitBondingFuture.isDone()) {
            // The earlier task is only logged here, not cancelled. Because the executor has one
            // thread, the new task waits until the earlier one ends.
            Log.d(Log$Tag.BLUETOOTH, "before fueture is running");
        }

        // The device type and pairing decision are computed on the callback thread and captured by
        // the submitted task.
        final CasioLibUtil$DeviceType type = connectWatchClient.getDeviceType();
        final boolean isPairing =
                CasioLibUtil.isPairingOnConnect(connectWatchClient.mGattClientService, type);

        // Continue the connection sequence on the bonding executor.
        mWaitBondingFuture = null;
        // The future is kept so that disconnected() can cancel it with interruption.
        mWaitBondingFuture = mWaitBondingExecutor.submit(
                new ConnectWatchClient$CasioLibBluetoothGattCallback$2(this, isPairing, type, aBluetoothGatt));

    }

    /**
     * Uses UNKNWON as the cause, so the unpair and Bluetooth-reset branch for NOT_FOUND_SERVICE
     * never runs through this overload.
     */
    final void failToConnect(final boolean aReconnectIfAllowedConnectionFailed) {
        failToConnect(aReconnectIfAllowedConnectionFailed, BleConfiguration$FailureCause.UNKNWON);
    }

    /**
     * The allowed-failure flag is reset first, so the disconnect triggered here is not treated as
     * an allowed failure that retries. NOT_FOUND_SERVICE goes through the local disconnected()
     * teardown; every other cause goes through the client's disconnectInternal. The GATT is closed
     * on both paths, and NOT_FOUND_SERVICE then unpairs and asks for a Bluetooth reset.
     */
    final void failToConnect(final boolean aReconnectIfAllowedConnectionFailed,
                             final BleConfiguration$FailureCause aFailureCause) {
        Log.d(Log$Tag.BLUETOOTH, "failToConnect FailureCause=" + aFailureCause);

        connectWatchClient.resetAllowedConnectFailed();
        // + not allowed ConnectionFailed, because this method call on failedConnection.

        // must set. for next connection state.
        if (aFailureCause == BleConfiguration$FailureCause.NOT_FOUND_SERVICE) {
                // Full local teardown: the state becomes DISCONNECTED with the caller's reconnect
                // flag, and caches, the bonding future and the configuration are cleared.
                disconnected(aReconnectIfAllowedConnectionFailed);
        } else {
                connectWatchClient.disconnectInternal(aReconnectIfAllowedConnectionFailed);
        }

        // Runs on both branches, after the disconnect step, so the link is told to disconnect
        // before its GATT is closed.
        connectWatchClient.closeBluetoothGatt();

        if (aFailureCause == BleConfiguration$FailureCause.NOT_FOUND_SERVICE) {
            Log.w(Log$Tag.BLUETOOTH, "Service is not found. need re-pairing.");

            // The bond is removed before the reset is requested, so the next connection has to
            // pair again.
            connectWatchClient.unpairDevice();
            connectWatchClient.mGattClientService.requestResetBluetooth();
        }
    }

    /**
     * Supplies the single wait-first-write flag that onServicesDiscovered passes into each new
     * BleConfiguration.
     */
    private boolean isWaitFirstWriteDevice() {
        return mIsWaitFirstWrite;
    }

    /**
     * Acts on a configuration's outcome. On success it clears the first-write wait and the
     * allowed-failure flag, records the connection time and history, and promotes CONNECTING to
     * CONNECTED. On failure it stores the cause, then either retries once or gives up through
     * failToConnect. The air-data and cause-specific steps at the end run whatever the outcome
     * was.
     */
    final void onBleConfigurationFinish(final boolean aSuccessConfiguration,
                                        final BleConfiguration$FailureCause aCause,
                                        final int aKindsOfConnection, final String aAirDataCode,
                                        final BluetoothDevice aDevice,
                                        final boolean aDisconnectOnSuccess) {
        // Read before resetAllowedConnectFailed() or failToConnect() can clear it, so the retry
        // decision below sees the value that held when the configuration ended.
        final boolean isAllowedConnectionFailed =
                connectWatchClient.isAllowedConnectFailed();

        Log.d(Log$Tag.BLUETOOTH, "configuration state successConfiguration="
                + aSuccessConfiguration + ", cause=" + aCause
                + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

        // Fetched once and used on both branches. It is dereferenced unconditionally at the
        // air-data check, so getWatchInfo() must not return null here.
        WatchInfo info = connectWatchClient.getWatchInfo();
        if (aSuccessConfiguration) {
            // successed to Configuration
            removeWaitFirstWriteDevice();
            connectWatchClient.resetAllowedConnectFailed();

            // Connected time and history both use the kind of connection this configuration ended
            // with.
            connectWatchClient.mGattClientService.updateWatchInfoConnectedTime(info, aKindsOfConnection);
            // Both the connected time and the history use the kinds of connection the configuration
            // finished with.
            info.saveConnectionHistory(aKindsOfConnection);

            // If the link dropped while configuring, the state is no longer CONNECTING and a
            // success is only logged, so CONNECTED is never reported for a lost link.
            if (connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTING) {
                // The type is switched before both notifications, so listeners of the state change
                // and of the configuration finish both see FINDME.
                if (aCause == BleConfiguration$FailureCause.SUCCESS_FINDME) {
                    connectWatchClient.mConnectType = ConnectWatchClient$ConnectType.FINDME;
                }
                connectWatchClient.setAndNotifyOnConnectionStateChange(
                                                BluetoothGatt.GATT_SUCCESS, ConnectWatchClient$ConnectionState.CONNECTED,
                                                true, aKindsOfConnection,
                                                aDisconnectOnSuccess, aAirDataCode);

                // Sent after the state change, so its listeners already observe CONNECTED.
                connectWatchClient.notifyOnFinishedConfiguration(
                        connectWatchClient.mConnectType, aKindsOfConnection);

                // Only for this device type, a terminate-timeout task is scheduled under the
                // "private/terminate_timeout" key. disconnected() cancels that same key.
                if (info.getDeviceType() == CasioLibUtil$DeviceType.MODID_TEST_5501) {
                    connectWatchClient.mGattClientService.schedule(
                            connectWatchClient.getScheduledType("private/terminate_timeout"),
                            new BleConfigurationHandlers$ModidTest5501TerminateTimeoutTask(connectWatchClient),
                            2000L);
                    // + for ModId-5501.
                }
            } else {
                Log.d(Log$Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
            }
        } else {
            // failure of Configuration
            setLastFailureCause(aCause);
            // Retries only when a failure is allowed and the cause is not one of the two
            // mismatches. For example, an allowed failure with MISMATCH_AI still goes to
            // failToConnect(true, MISMATCH_AI).
            if (isAllowedConnectionFailed
                    && (aCause != BleConfiguration$FailureCause.MISMATCH_AI)
                    && (aCause != BleConfiguration$FailureCause.MISMATCH_KINDS_OF_CONNECTION)) {
                // Tears down locally without requesting a reconnect, then starts a fresh
                // connection with the current connect type.
                disconnected(false);
                connectWatchClient.connectInternal(connectWatchClient.mConnectType, false);
            } else {
                failToConnect(true, aCause);
            }
        }

        // Checked for both success and failure, but only for a watch whose info is paired.
        if (aDisconnectOnSuccess && info.isPaired()) {
            connectWatchClient.setUpdateAirDataOnDisconnect();
        }

        // These follow-ups depend only on the cause, not on aSuccessConfiguration. FORCE_BT_REBOOT
        // requests a reset immediately, and the ON_DISCONNECT variant defers the reset to
        // disconnected().
        if (aCause == BleConfiguration$FailureCause.FORCE_BT_REBOOT) {
            connectWatchClient.mGattClientService.requestResetBluetooth();
        } else if (aCause == BleConfiguration$FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT) {
            // If the client is already DISCONNECTED, the deferred reset request is dropped;
            // otherwise the next disconnected() consumes the flag.
            if (connectWatchClient.getConnectionState()
                    != ConnectWatchClient$ConnectionState.DISCONNECTED) {
                mIsResetBluetoothOnDisconnect = true;
            }
        } else if (aCause == BleConfiguration$FailureCause.SUCCESS_AND_DISCONNECT) {
            // With both settings on, the app does not disconnect and the link is left to end by
            // supervision timeout, as the log says; otherwise it disconnects directly.
            if (CasioLibUtil.isUseSettingForBleForDisconnect()
                    && CasioLibPrefs.isUseAutoConnect(
                    connectWatchClient.mGattClientService)) {
                Log.d(Log$Tag.BLUETOOTH,
                        "wait for supervision timeout. this app cannot disconnect.");
            } else {
                connectWatchClient.disconnect();
            }
        }
    }

    /**
     * Records the phase and schedules the $1 task under the "private/connection_timeout" key. The
     * delay is CONNECTION_TIMEOUT_FOR_CONNECTED when waiting for the connection and
     * CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED otherwise. The matching cancel happens in
     * onConnectionStateChange or onServicesDiscovered, depending on the flag.
     */
    final void setConnectionTimeoutTask(final boolean aIsWaitConnectionTimeout) {
        mConnectionTimeoutForConnected = aIsWaitConnectionTimeout;
        connectWatchClient.mGattClientService.schedule(
                connectWatchClient.getScheduledType("private/connection_timeout"),
                new ConnectWatchClient$CasioLibBluetoothGattCallback$1(this),
                aIsWaitConnectionTimeout ? ConnectWatchClient.CONNECTION_TIMEOUT_FOR_CONNECTED
                        : ConnectWatchClient.CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED);
    }

    /**
     * Decides under mBluetoothGattLock whether a connection-state callback belongs to this client.
     * While the client is idle, only a successful connection is considered: it adopts the
     * callback's GATT and moves to CONNECTING. While CONNECTING or CONNECTED, the callback is
     * accepted only if the current GATT is for the same device. A false result makes
     * onConnectionStateChange return early; for example, a disconnect callback while idle does
     * nothing.
     */
    private boolean tryToConnection(final BluetoothGatt aBluetoothGatt,
                                    final boolean aSuccessConnection) {
        boolean isConnect = false;
        final BluetoothDevice device = aBluetoothGatt.getDevice();

        synchronized (connectWatchClient.mBluetoothGattLock) {
            // if connecting already, not initialize Gatt.
            if (!(connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTING
                    || connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTED)) {
                if (aSuccessConnection) {
                    if (connectWatchClient.mBluetoothGatt != null) {
                        if (!device
                                .equals(connectWatchClient.mBluetoothGatt.getDevice())) {
                            // A GATT held for another device is closed before a new one is adopted
                            // for this device.
                            connectWatchClient.closeBluetoothGatt();
                        }
                    }

                    // This client only adopts a GATT here when the scan connector also holds one
                    // for this device. If it holds none, the existing mBluetoothGatt, if any, is
                    // kept and checked below.
                    BluetoothGatt retryNewConnectGatt
                            = connectWatchClient.mGattClientService.getBluetoothGattFromScanConnector(
                                                device);
                    if (retryNewConnectGatt != null) {
                        // Compares identity, not equality; a different object for the same device
                        // is closed so only the callback's instance stays open.
                        if (retryNewConnectGatt != aBluetoothGatt) {
                            Log.w(Log$Tag.BLUETOOTH, "close newConnectGatt and use callback Gatt instance.");
                            retryNewConnectGatt.close();
                        }
                        // Wrapping the callback's own instance keeps later operations and these
                        // callbacks on the same GATT object.
                        connectWatchClient.mBluetoothGatt = BluetoothGattWrapper.newInstance(aBluetoothGatt);
                    }
                    // + connect callback Gatt instance.

                    if (connectWatchClient.mBluetoothGatt != null) {
                        BluetoothDevice newDevice
                                = connectWatchClient.mBluetoothGatt.getDevice();
                        // The adopted GATT must be for the device that raised the callback; on a
                        // mismatch the GATT is closed and false is returned.
                        if (device.equals(newDevice)) {
                            isConnect = true;
                            Log.d(Log$Tag.BLUETOOTH, "set to new connect gatt.");
                            connectWatchClient.mConnectType = ConnectWatchClient$ConnectType.NORMAL;

                            WatchInfo info = connectWatchClient.getWatchInfo();
                            // The third argument is true when the stored watch info is not paired.
                            connectWatchClient.setAndNotifyOnConnectionStateChange(
                                    ConnectWatchClient$ConnectionState.CONNECTING, true, !info.isPaired());
                        } else {
                            Log.w(Log$Tag.BLUETOOTH, "not connect."
                                    + " mismatch device. try close gatt. gattDevice="
                                    + newDevice);
                            connectWatchClient.closeBluetoothGatt();
                        }
                    } else {
                        Log.w(Log$Tag.BLUETOOTH, "not connect."
                                + " failed to try new connect.");
                    }
                }
            } else {
                // Already connecting or connected: the GATT is not replaced, it is only matched
                // against the callback's device.
                if (connectWatchClient.mBluetoothGatt != null) {
                    BluetoothDevice newDevice
                            = connectWatchClient.mBluetoothGatt.getDevice();
                    if (device.equals(newDevice)) {
                        isConnect = true;
                    } else {
                        Log.w(Log$Tag.BLUETOOTH, "not connect. mismatch device. gattDevice="
                                + newDevice);
                    }
                } else {
                    Log.w(Log$Tag.BLUETOOTH, "not connect."
                            + " connectionState is connecting, but bluetoothGatt is null.");
                }
            }
        }

        return isConnect;
    }

    /**
     * shutdownNow() interrupts a running connect task and discards queued ones; the executor
     * cannot be reused afterwards.
     */
    public void close() {
        mWaitBondingExecutor.shutdownNow();
    }

    /**
     * Full local teardown of a session. It restarts scanning if needed, refreshes the service
     * cache when discovery was incomplete, closes the GATT and reports DISCONNECTED. It then
     * cancels the bonding task, RSSI and tx-power reads, the terminate timeout and the
     * configuration, clears the remote services, and may request a Bluetooth reset. The refresh
     * must come before closeBluetoothGatt(), because it needs the open GATT.
     */
    public void disconnected(final boolean aReconnectEnabled) {
        connectWatchClient.mGattClientService.restartScanIfNeeded();
        // + for restart scan if is need.

        mIsServiceDiscovering = false;

        final CasioLibUtil$DeviceType type = connectWatchClient.getDeviceType();
        // -1 means no discovery finished in this session, so there is no count to judge and no
        // refresh.
        if (mServiceSize != -1) {
            // For example, a device type expecting 4 services with 2 discovered gives false, and
            // the cache is refreshed if CasioLibUtil allows it.
            if (!isDiscoveredAllServices(type) &&
                    CasioLibUtil.isCallRefreshOnDisconnect(
                            connectWatchClient.mGattClientService)) {
                synchronized (connectWatchClient.mBluetoothGattLock) {
                    if (connectWatchClient.mBluetoothGatt != null) {
                            connectWatchClient.mBluetoothGatt.refresh();
                    }
                }
                // + clear service cache when not all services were discovered.
            }

            // Reset so the next session starts from "no discovery yet".
            mServiceSize = -1;
        }

        connectWatchClient.closeBluetoothGatt();

        connectWatchClient.setAndNotifyOnConnectionStateChange(
                ConnectWatchClient$ConnectionState.DISCONNECTED, aReconnectEnabled, false);

        if (mWaitBondingFuture != null) {
            // Cancels with interruption, so a task waiting for bonding on the executor thread is
            // interrupted.
            mWaitBondingFuture.cancel(true);
        }
        // + cancel waiting bonding process.

        connectWatchClient.cancelReadRemoteRssi();
        connectWatchClient.cancelReadTxPower();

        // Matches the task scheduled in onBleConfigurationFinish for MODID_TEST_5501.
        connectWatchClient.mGattClientService.cancel(connectWatchClient.getScheduledType(
                "private/terminate_timeout"));
        // + for ModId-5501
        synchronized (mCurrentConfigurationLock) {
            // A running configuration is cancelled and cleared, so the next onServicesDiscovered
            // may start a new one.
            if (mCurrentConfiguration != null) {
                mCurrentConfiguration.cancel();
                mCurrentConfiguration = null;
            }
        }
        // The read, write, change and descriptor callbacks dispatch by iterating this map, so
        // callbacks arriving after this point reach no remote service.
        connectWatchClient.mRemoteGattServicesMap.clear();

        // The $3 task runs later on the service handler's thread, not inside this call.
        connectWatchClient.mGattClientService.getServiceHandler().post(
                new ConnectWatchClient$CasioLibBluetoothGattCallback$3(this));

        // Read and cleared together, so one request yields at most one reset.
        final boolean isReset = mIsResetBluetoothOnDisconnect;
        mIsResetBluetoothOnDisconnect = false;
        // A null device type is handled the same as a part-time link, and both hide the find-me
        // screen.
        final boolean lostConnection = (type == null) || type.isPartTimeLink();
        if (lostConnection) {
            CasioLib.getInstance().hideFindMe();
        }
        
        if (isReset) {
            connectWatchClient.mGattClientService.requestResetBluetooth();
        }
    }

    /**
     * Holds the cause from the last failed configuration; this class does not reset it after a
     * success.
     */
    public BleConfiguration$FailureCause getLastFailureCause() {
        return mLastFailureCause;
    }

    /**
     * Get whether the device has connected since Bluetooth was enabled.
     *
     * @return Connected after Bluetooth boot or not.
     */
    public boolean isConnectedAfterBootDevice() {
        return mIsConnectedAfterBtBoot;
    }

    /**
     * Get whether this connecting sequence is discovered all service or not.
     *
     * @param aDeviceType DeviceType instance for now connecting device. Nullable.
     * @return Connect service size is correct.
     */
    public boolean isDiscoveredAllServices(final CasioLibUtil$DeviceType aDeviceType) {
        // With a null type the expected count stays -1. Since mServiceSize is never below -1, the
        // result is then always true.
        int deviceServiceSize = -1;
        if (aDeviceType != null) {
            deviceServiceSize = aDeviceType.getServiceSize();
        }

        Log.d(Log$Tag.BLUETOOTH, "service size connect="
                + mServiceSize + ", device=" + deviceServiceSize);

        // Example: expected 5 and discovered 3 gives false; expected 3 and discovered 5 gives
        // true; any known type before discovery (-1) gives false.
        return (deviceServiceSize <= mServiceSize);
    }

    /**
     * Get whether is discovering service.
     *
     * @return Is discovering service or not.
     */
    public boolean isServiceDiscovering() {
        return mIsServiceDiscovering;
    }

    /**
     * Called when Bluetooth becomes enabled. It always clears the boot-connection flag, and it
     * recomputes the wait-first-write flag only when CasioLibUtil enables that. Otherwise
     * mIsWaitFirstWrite keeps its earlier value.
     */
    public void onBluetoothStateEnabled() {
        mIsConnectedAfterBtBoot = false;

        if (CasioLibUtil.isWaitFirstWriteOnBluetoothChanged()) {
            final Set<BluetoothDevice> devices =
                    connectWatchClient.mGattClientService.getBluetoothAdapter().getBondedDevices();
            // A null bonded-device set yields false instead of throwing.
            mIsWaitFirstWrite = (devices != null)
                    && devices.contains(connectWatchClient.mDevice);
        }
    }

    /**
     * Handles notifications. Service and characteristic UUIDs must both map to
     * BleConstants$GattUuid; otherwise the event is logged and dropped without caching or
     * dispatch. A known value is cached as getValue() returns it, with no copy, and offered to the
     * remote services in map iteration order until one returns true. The event log is written on
     * every path.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt aGatt,
                    final BluetoothGattCharacteristic aCharacteristic) {
        Log.d(Log$Tag.BLUETOOTH,
                "onCharacteristicChanged() UUID="
                        + aCharacteristic.getUuid());
        CasioEventLog onCharacteristicChangedLog
                = new CasioEventLog("(none)", "GattClientService", CasioEventLog$LogLevel.DEBUG);
        onCharacteristicChangedLog.putInfo("Method", "onCharacteristicChanged");
        onCharacteristicChangedLog.putInfo("aCharacteristic UUID",
                    String.valueOf(aCharacteristic.getUuid()));
        CasioEventLogger onCharacteristicChangedRep
                = new CasioEventLogger(connectWatchClient.mGattClientService);

        // Check the service and its characteristic is same as defined in BleConstants.
        final BluetoothGattService service = aCharacteristic.getService();
        final BleConstants$GattUuid serviceUuidFromUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(service.getUuid());
        // An unknown service ends the handling here, after the event log is written.
        if (serviceUuidFromUuid == null) {
            Log.w(Log$Tag.BLUETOOTH,
                    "unknown service UUID. UUID=" + service.getUuid());
            onCharacteristicChangedLog.putInfo("unknown service UUID.",
                    String.valueOf(service.getUuid()));
            onCharacteristicChangedRep.addLogEvent(onCharacteristicChangedLog);
            return;
        }

        final BleConstants$GattUuid characteristicUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        // The characteristic is looked up on its own, so a known service with an unlisted
        // characteristic is still dropped.
        if (characteristicUuid == null) {
            Log.w(Log$Tag.BLUETOOTH,
                    "unknown characteristic UUID. UUID="
                            + aCharacteristic.getUuid());
            onCharacteristicChangedLog.putInfo(
        "unknown characteristic UUID.", String.valueOf(aCharacteristic.getUuid()));
            onCharacteristicChangedRep.addLogEvent(onCharacteristicChangedLog);
            return;
        }
        // + Check whether the service and characteristic is defined in BleConstants.

        // Get the byte array value from the characteristic, and update it to the internal buffer.
        final byte[] valueBytes = aCharacteristic.getValue();
        // Notifications are cached without a status check, unlike reads and writes.
        connectWatchClient.mRemoteValueCache.put(serviceUuidFromUuid, characteristicUuid,
                valueBytes);
        // + Get the byte array value from the characteristic, and update it to the internal buffer.

        // Notify the event change to the remote services.
        Set<Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase>> remoteServiceEntrySet =
                connectWatchClient.mRemoteGattServicesMap.entrySet();
        // Only the first service that returns true handles the value; later services in the map
        // never see it.
        for (Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> entry : remoteServiceEntrySet) {
            if (entry.getValue().onCharacteristicChanged(serviceUuidFromUuid, characteristicUuid,
                    valueBytes)) {
                break; // break if the service handles the characteristic.
            }
        }
        // + Notify the event change to the remote services.

        onCharacteristicChangedRep.addLogEvent(onCharacteristicChangedLog);
    }

    /**
     * Handles read completions. The GATT wrapper is told first, even for UUIDs this class does not
     * know. Unknown UUIDs then stop processing before caching, dispatch and tx-power bookkeeping.
     * Known reads are dispatched with their status whatever it is, but cached only on
     * GATT_SUCCESS.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt aGatt,
                                     final BluetoothGattCharacteristic aCharacteristic,
                                     final int aStatus) {
        Log.d(Log$Tag.BLUETOOTH, "onCharacteristicRead() UUID=" + aCharacteristic.getUuid()
                + ", status=" + aStatus);
        // for debug.
        Log.d(Log$Tag.BLUETOOTH, "  value=" + Arrays.toString(aCharacteristic.getValue()));

        // Runs before the UUID filter, so the wrapper sees every read completion on this link.
        synchronized (connectWatchClient.mBluetoothGattLock) {
            if (connectWatchClient.mBluetoothGatt != null) {
                    connectWatchClient.mBluetoothGatt.onCharacteristicRead(aCharacteristic);
            }
        }

        // Check the service and its characteristic is same as defined in BleConstants.
        final BluetoothGattService service = aCharacteristic.getService();
        final BleConstants$GattUuid serviceUuidFromUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(service.getUuid());
        if (serviceUuidFromUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
            return;
        }

        final BleConstants$GattUuid characteristicUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        if (characteristicUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown characteristic UUID. UUID="
                            + aCharacteristic.getUuid());
            return;
        }
        // + Check whether the service and characteristic is defined in BleConstants.

        // Get the byte array value from the characteristic, and update it to the internal buffer.
        final byte[] valueBytes = aCharacteristic.getValue();
        // A failed read does not overwrite the cached value, yet it is still dispatched below with
        // its status and bytes.
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
            connectWatchClient.mRemoteValueCache.put(serviceUuidFromUuid, characteristicUuid,
                    valueBytes);
        }
        // + Get the byte array value from the characteristic, and update it to the internal buffer.

        // Notify the event to the remote services.
        Set<Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase>> remoteServiceEntrySet =
                connectWatchClient.mRemoteGattServicesMap.entrySet();
        for (Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> entry : remoteServiceEntrySet) {
            if (entry.getValue().onCharacteristicRead(serviceUuidFromUuid, characteristicUuid,
                    aStatus, valueBytes)) {
                break; // break if the service handles the characteristic.
            }
        }
        // + Notify the event to the remote services.

        // status 240 is also handled as a completed response.
        final boolean isReadSuccessful = ((aStatus == BluetoothGatt.GATT_SUCCESS)
               || (aStatus == 240));
        // The status value 240 counts as complete here, the same as GATT_SUCCESS.
        final boolean isReadTxPowerResponse =
                connectWatchClient.isReadTxPowerResponse(serviceUuidFromUuid, characteristicUuid);
        // A complete read always cancels the tx-power fail timer. Only a response that is not the
        // tx-power read also calls resetReadTxPowerIfNeeded(). Example: status 240 on the tx-power
        // characteristic cancels the timer and does nothing else.
        if (isReadSuccessful) {
            connectWatchClient.cancelReadTxPowerFailTimer();

            if (!isReadTxPowerResponse) {
                connectWatchClient.resetReadTxPowerIfNeeded();
            }
        } else {
            // Failed reads of other characteristics leave the tx-power state untouched.
            if (isReadTxPowerResponse) {
                connectWatchClient.failReadTxPower();
            }
        }
    }

    /**
     * Handles write completions. On success the written bytes are copied, so later changes to the
     * characteristic's value do not alter what is cached and dispatched. On failure null is
     * dispatched instead. Unlike reads, a failed write never calls failReadTxPower().
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt aGatt,
                                      final BluetoothGattCharacteristic aCharacteristic,
                                      final int aStatus) {
        Log.d(Log$Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + aCharacteristic.getUuid()
                +  ", status=" + aStatus);
        CasioEventLog onCharacteristicWriteLog
                = new CasioEventLog("ConnectWatchClient", "(none)", CasioEventLog$LogLevel.DEBUG);
        onCharacteristicWriteLog.putInfo("Method", "onCharacteristicWrite");
        onCharacteristicWriteLog.putInfo("aCharacteristic UUID",
                String.valueOf(aCharacteristic.getUuid()));
        onCharacteristicWriteLog.putInfo("aStatus", String.valueOf(aStatus));
        CasioEventLogger onCharacteristicWriteRep
                = new CasioEventLogger(connectWatchClient.mGattClientService);
        // Stays null when the status is not GATT_SUCCESS or getValue() returned null; the cache
        // and the services then receive null.
        byte clonedValueBytes[] = null;
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
            final byte[] srcValueBytes = aCharacteristic.getValue();
            if (srcValueBytes != null) {
                // Clone the byte array, does not use a reference to the characteristic's value
                // property.
                clonedValueBytes = Arrays.copyOf(srcValueBytes, srcValueBytes.length);
            }
        }

        // The wrapper is told before the UUID checks, the same as for reads.
        synchronized (connectWatchClient.mBluetoothGattLock) {
            if (connectWatchClient.mBluetoothGatt != null) {
                    connectWatchClient.mBluetoothGatt.onCharacteristicWrite(aCharacteristic);
            }
        }

        // Check the service and its characteristic is same as defined in BleConstants.
        final BluetoothGattService service = aCharacteristic.getService();
        final BleConstants$GattUuid serviceUuidFromUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(service.getUuid());
        if (serviceUuidFromUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown service UUID. UUID=" + service.getUuid());
            onCharacteristicWriteLog.putInfo("unknown service UUID.",
                    String.valueOf(service.getUuid()));
            onCharacteristicWriteRep.addLogEvent(onCharacteristicWriteLog);
            return;
        }

        final BleConstants$GattUuid characteristicUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        if (characteristicUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown characteristic UUID. UUID="
                            + aCharacteristic.getUuid());
            onCharacteristicWriteLog.putInfo("unknown characteristic UUID.",
                    String.valueOf(aCharacteristic.getUuid()));
            onCharacteristicWriteRep.addLogEvent(onCharacteristicWriteLog);
            return;
        }
        // + Check whether the service and characteristic is defined in BleConstants.

        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
            // Update the byte array value to the internal buffer map.
            connectWatchClient.mRemoteValueCache.put(serviceUuidFromUuid, characteristicUuid,
                    clonedValueBytes);

            // Example: a successful write of CASIO_READ_REQUEST_FOR_ALL_FEATURES in
            // CASIO_WATCH_FEATURES_SERVICE leaves the extension task running. Any other successful
            // write cancels it.
            if ((serviceUuidFromUuid != BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE) ||
                    (characteristicUuid != BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES)) {
                // Don't notify extend connecting server of the read request for the
                // feature server.
                // Send the canceling extending task request to the extend connecting server.
                ExtendConnectingServer extendServer = connectWatchClient.getExtendConnectingServer();
                if (extendServer != null) {
                    extendServer.cancelExtentionTask();
                }
            }
        }

        // Notify the event to the remote services.
        Set<Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase>> remoteServiceEntrySet =
                connectWatchClient.mRemoteGattServicesMap.entrySet();
        // Dispatched for every status, with the copied bytes or null.
        for (Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> entry : remoteServiceEntrySet) {
            if (entry.getValue().onCharacteristicWrite(serviceUuidFromUuid, characteristicUuid,
                    aStatus, clonedValueBytes)) {
                break; // break if the service handles the characteristic.
            }
        }
        // + Notify the event to the remote services.

        // status 240 is also handled as a completed response.
        final boolean isWriteSuccessful = ((aStatus == BluetoothGatt.GATT_SUCCESS)
                || (aStatus == 240));
        final boolean isReadTxPowerResponse =
                connectWatchClient.isReadTxPowerResponse(serviceUuidFromUuid, characteristicUuid);
        // Same timer handling as onCharacteristicRead, including status 240, but with no failure
        // branch.
        if (isWriteSuccessful) {
            connectWatchClient.cancelReadTxPowerFailTimer();

            if (!isReadTxPowerResponse) {
                connectWatchClient.resetReadTxPowerIfNeeded();
            }
        }

        // The early returns above write this log themselves, so it is written exactly once on
        // every path.
        onCharacteristicWriteRep.addLogEvent(onCharacteristicWriteLog);
    }

    /**
     * Entry point for link state changes. It waits on the condition variable, logs, and lets
     * tryToConnection filter out callbacks that do not belong to this session. It then cancels the
     * connect-phase timeout and branches on the client state, the new state, the status and
     * whether a failure is allowed.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt aGatt,
                                        final int aStatus, final int aNewState) {

        // The block below waits at most 2000 ms. A ConditionVariable created open, as this one is,
        // returns at once unless something has closed it.
        final BluetoothDevice device = aGatt.getDevice();
        Log.d(Log$Tag.BLUETOOTH, "onConnectionStateChange"
                + " - client device=" + device
                + ", status=" + aStatus
                + ", newState=" + aNewState);

        // for ensuring that the processing of onConnectionStateChange is finished when
        // other APIs such as refreshDeviceCache is called after this method.
        mConnectionStateConditionVariable.block(2000);
        Log.d(Log$Tag.BLUETOOTH, "  onConnectionStateChange opened condition variable.");
        // + for ensuring that the processing of onConnectionStateChange is finished.

        // write to event logger.
        final CasioEventLog onConnectionStateChangeLog = new CasioEventLog(
                "(none)", "CasioLibBluetoothGattCallback", CasioEventLog$LogLevel.DEBUG);
        onConnectionStateChangeLog.putInfo("Method", "onConnectionStateChange");

        onConnectionStateChangeLog.putInfo("device", String.valueOf(device));
        onConnectionStateChangeLog.putInfo("aStatus", String.valueOf(aStatus));
        onConnectionStateChangeLog.putInfo("aNewState", String.valueOf(aNewState));
        CasioEventLogger onConnectionStateChangeLogRep = new CasioEventLogger(
                connectWatchClient.mGattClientService);
        onConnectionStateChangeLogRep.addLogEvent(onConnectionStateChangeLog);
        // write to event logger.

        boolean tryHasSucceeded;
        // Example: STATE_CONNECTED with status 133 is not a success, so an idle client ignores it
        // in tryToConnection.
        final boolean successConnection
                = ((aNewState == BluetoothProfile.STATE_CONNECTED)
                        && (aStatus == BluetoothGatt.GATT_SUCCESS));
        tryHasSucceeded = tryToConnection(aGatt, successConnection);
        // Callbacks rejected by tryToConnection leave every timeout and state unchanged.
        if (!tryHasSucceeded) {
            return;
        }

        // Only the connect-phase timeout is cancelled here; the discovery-phase one is cancelled
        // in onServicesDiscovered.
        if (mConnectionTimeoutForConnected) {
            connectWatchClient.mGattClientService.cancel(
                    connectWatchClient.getScheduledType(
                            "private/connection_timeout"));
        }

        // for connect/failed connect control.
        final boolean isAllowedConnectionFailed = connectWatchClient.isAllowedConnectFailed();
        Log.d(Log$Tag.BLUETOOTH, "connection state successConnection="
                + successConnection + ", isAllowedConnectionFailed="
                + isAllowedConnectionFailed);

        // write to event logger.
        final CasioEventLog connectionStateLog = new CasioEventLog(
                "(none)", "CasioLibBluetoothGattCallback", CasioEventLog$LogLevel.DEBUG);
        connectionStateLog.putInfo("Method", "onConnectionStateChange (cont.)");

        connectionStateLog.putInfo("successConnection", String.valueOf(successConnection));
        connectionStateLog.putInfo("isAllowedConnectionFailed",
                String.valueOf(isAllowedConnectionFailed));

        onConnectionStateChangeLogRep.addLogEvent(connectionStateLog);
        // write to event logger.

        if ((connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTING)
                || (connectWatchClient.mConnectionState == ConnectWatchClient$ConnectionState.CONNECTED)) {
            // if connecting already, not initialize Gatt.
            if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                // Example: CONNECTING, STATE_CONNECTED and GATT_SUCCESS starts connected(); the
                // same state change with a failure status goes to one of the two branches below.
                if (successConnection) {
                    connected(aGatt);
                } else {
                    // Not allowed to fail: the client gives up with the last stored configuration
                    // cause, which may still be UNKNWON.
                    if (!isAllowedConnectionFailed) {
                        failToConnect(true, getLastFailureCause());
                    } else {
                        // Allowed to fail: the client tears down locally and reconnects at once
                        // with the same connect type.
                        disconnected(false);
                        connectWatchClient.connectInternal(connectWatchClient.mConnectType, false);
                    }
                }
            } else {
                // Example: a disconnect with GATT_SUCCESS and no allowance calls
                // disconnected(true). With an allowance it calls disconnected(false) and then
                // reconnects. A failure status with no allowance goes to failToConnect.
                if ((aStatus == BluetoothGatt.GATT_SUCCESS)
                        || (isAllowedConnectionFailed)) {
                    disconnected(!isAllowedConnectionFailed);
                } else {
                    //  disconnect+supervision-timeout.
                    // ( already disconnected physically)
                    failToConnect(true, getLastFailureCause());
                }

                // Reconnects after the allowed teardown above.
                if (isAllowedConnectionFailed) {
                    connectWatchClient.connectInternal(connectWatchClient.mConnectType, false);
                }
            }
        } else {
            // if disconnect state, not terminate connect process.
            if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                // connected after disconnect process.
                failToConnect(true); // reconnectable
            }
        }
    }

    /**
     * Handles descriptor write completions. The wrapper is told first, then service,
     * characteristic and descriptor UUIDs must all map to BleConstants$GattUuid or the event is
     * dropped. Any successful known descriptor write cancels the extension task, with no exception
     * for the features service. Nothing is cached; the services get the status only.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt aGatt,
                                  final BluetoothGattDescriptor aDescriptor,
                                  final int aStatus) {
        Log.d(Log$Tag.BLUETOOTH, "onDescriptorWrite()"
                + " Cha-UUID=" + aDescriptor.getCharacteristic().getUuid()
                + ", Des-UUID=" + aDescriptor.getUuid()
                + ", status=" + aStatus);

        synchronized (connectWatchClient.mBluetoothGattLock) {
            if (connectWatchClient.mBluetoothGatt != null) {
                    // Runs before the UUID checks, so the wrapper sees every descriptor write on
                    // this link.
                    connectWatchClient.mBluetoothGatt.onDescriptorWrite(aDescriptor);
            }
        }

        // Check the service and characteristic is same as defined in BleConstants.
        final BluetoothGattCharacteristic descriptorCharacteristic
            = aDescriptor.getCharacteristic();
        final BluetoothGattService service = descriptorCharacteristic.getService();
        final BleConstants$GattUuid serviceUuidFromUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(service.getUuid());
        if (serviceUuidFromUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown service UUID. UUID="
                                + service.getUuid());
            return;
        }

        final BleConstants$GattUuid characteristicUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(descriptorCharacteristic.getUuid());
        if (characteristicUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown characteristic UUID. UUID="
                                + descriptorCharacteristic.getUuid());
            return;
        }

        final BleConstants$GattUuid descriptorUuid
            = BleConstants$GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());
        // The descriptor UUID itself must also be listed; a known characteristic with an unlisted
        // descriptor is dropped.
        if (descriptorUuid == null) {
            Log.w(Log$Tag.BLUETOOTH, "unknown descriptor UUID. UUID="
                                + aDescriptor.getUuid());
            return;
        }
        // + Check whether the service, characteristic and descriptor is defined in BleConstants.

        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
            // Send the canceling extending task request to the extend connecting server.
            ExtendConnectingServer extendServer = connectWatchClient.getExtendConnectingServer();
            if (extendServer != null) {
                extendServer.cancelExtentionTask();
            }
        }

        // Notify the event to the remote services.
        Set<Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase>> remoteServiceEntrySet =
                connectWatchClient.mRemoteGattServicesMap.entrySet();
        // Dispatch stops at the first service returning true.
        for (Map.Entry<ConnectWatchClient$RemoteGattService, RemoteGattServiceBase> entry : remoteServiceEntrySet) {
            if (entry.getValue().onDescriptorWrite(serviceUuidFromUuid, characteristicUuid,
                    descriptorUuid, aStatus)) {
                break; // break if the service handles the characteristic.
            }
        }
        // + Notify the event to the remote services.
    }

    /**
     * A failed RSSI read still adds a sample and notifies listeners, using REMOTE_RSSI_MIN instead
     * of the reported value.
     */
    @Override
    public void onReadRemoteRssi(final BluetoothGatt aGatt, final int aRssi, final int aStatus) {
        Log.d(Log$Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + aRssi + ", satus =" + aStatus);
        // for debug.

        synchronized (connectWatchClient.mBluetoothGattLock) {
            if (connectWatchClient.mBluetoothGatt != null) {
                    // Tells the wrapper before the sample is stored.
                    connectWatchClient.mBluetoothGatt.onReadRemoteRssi();
            }
        }

        // Example: aStatus 0 with aRssi -60 adds -60; any other status adds REMOTE_RSSI_MIN,
        // whatever aRssi says.
        final int updateRssi = (aStatus != BluetoothGatt.GATT_SUCCESS) ? ConnectWatchClient.REMOTE_RSSI_MIN : aRssi;
        connectWatchClient.addRemoteRssi(updateRssi);
        connectWatchClient.notifyOnChangedRemoteRssi();
    }

    /**
     * Finishes discovery. It cancels the discovery-phase timeout, records the count that
     * disconnected() and isDiscoveredAllServices() use, and retries discovery when none was found
     * on a connected firmware. Otherwise it logs the services, readies the remote services and
     * starts a configuration unless one is already running.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt aGatt, final int aStatus) {
        if (!mConnectionTimeoutForConnected) {
            connectWatchClient.mGattClientService.cancel(
                    connectWatchClient.getScheduledType(
                        "private/connection_timeout"));
        }

        // Stored before the empty check, so a retry still leaves 0 recorded until the next result
        // arrives.
        final int serviceSize = aGatt.getServices().size();
        mServiceSize = serviceSize;

        Log.d(Log$Tag.BLUETOOTH,
                "onServicesDiscovered() service size=" + serviceSize);

        mIsServiceDiscovering = false;

        // With zero services and isConnectedOnFW() true, the cache is refreshed and discovery
        // restarted. The result comes back through this method again, and no configuration starts
        // this time.
        if ((serviceSize == 0)
                && connectWatchClient.isConnectedOnFW()) {
            synchronized (connectWatchClient.mBluetoothGattLock) {
                if (connectWatchClient.mBluetoothGatt != null) {
                    connectWatchClient.mBluetoothGatt.refresh();
                    connectWatchClient.mBluetoothGatt.discoverServices();
                }
            }
            // + retry discovery when no service was found.

            return;
        }

        for (BluetoothGattService service : aGatt.getServices()) {
            Log.d(Log$Tag.BLUETOOTH, "onDiscovered service=" + service.getUuid().toString());

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.d(Log$Tag.BLUETOOTH,
                        "   characteristic=" + characteristic.getUuid().toString()
                            + ", prop=" + characteristic.getProperties()
                            + ", perm=" + characteristic.getPermissions());
            }
        }

        // Cleared only after a non-empty discovery.
        connectWatchClient.mIsSetWaitForConnectionResult = false;

        // Called before any configuration is created below.
        connectWatchClient.readyRemoteGattServices();

        synchronized (mCurrentConfigurationLock) {
            // At most one configuration runs at a time. A second discovery while one is running is
            // only logged, and disconnected() clears the field for the next session.
            if (mCurrentConfiguration == null) {
                // The same hasNotLinkKey value is given to the configuration and to the $4
                // callback object, so both see one decision.
                final boolean hasNotLinkKey
                    = !connectWatchClient.getWatchInfo().isPaired();
                final boolean isNotBondedOnConnect = (mConnectBondState != -1)
                        && (mConnectBondState != BluetoothDevice.BOND_BONDED);
                mCurrentConfiguration = new BleConfiguration(
                        connectWatchClient.mGattClientService,
                        hasNotLinkKey, isNotBondedOnConnect, isWaitFirstWriteDevice(),
                        connectWatchClient.mConnectType,
                        connectWatchClient,
                        new ConnectWatchClient$CasioLibBluetoothGattCallback$4(this, hasNotLinkKey));
                // runAsync() returns at once; the lock is held only while the configuration is
                // created and started.
                mCurrentConfiguration.runAsync();
            } else {
                Log.w(Log$Tag.BLUETOOTH, "before configuration is running."
                        +  " cancel this configuration.");
            }
        }
    }

    /**
     * After a successful configuration, later configurations get false until
     * onBluetoothStateEnabled() recomputes the flag.
     */
    public void removeWaitFirstWriteDevice() {
        mIsWaitFirstWrite = false;
    }

    /**
     * Read back by getLastFailureCause(); onConnectionStateChange uses it when a later connection
     * fails.
     */
    public void setLastFailureCause(final BleConfiguration$FailureCause aCause) {
        mLastFailureCause = aCause;
    }

}
