/*
 * Drives the steps after service discovery on the GATT service handler and reports one result
 * through its listener. runAsync posts start; start checks the GATT and the watch features
 * service, registers a listener on that service, arms a timeout, and issues notification enables
 * and reads, with the Setting for BLE read last. The Setting for BLE reply, the timeout or a
 * failed precondition all go through finish, and cancel takes the same single-use flag, so
 * whichever comes first wins and the rest do nothing. end removes the timeout and the listener in
 * every case.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The sequence after service discovery, run on the service handler:
 * <ol>
 * <li>turn on the notifications of the watch features service the library listens to, and the
 * alert level of the immediate alert service;</li>
 * <li>read the watch condition, the DST watch state (home time city) and the mission log, where
 * the watch has them (the results go to the service's listeners and the value cache);</li>
 * <li>read Setting for BLE: its kinds of connection ends the sequence.</li>
 * </ol>
 * The GATT operations run in this order, so the Setting for BLE result comes last. The listener
 * gets exactly one onFinish, unless the configuration is cancelled. Without the Setting for BLE
 * result within 10 s the configuration fails.
 */
public class BleConfiguration {

    /**
     * 10,000 ms, counted from start rather than from the Setting for BLE read.
     */
    private static final long RESPONSE_TIMEOUT_MS = 10 * 1000;

    /**
     * Characteristics whose notifications are turned on.
     */
    private static final BleConstants$GattUuid[] NOTIFICATION_CHARACTERISTICS = {
            BleConstants$GattUuid.CASIO_ALL_FEATURES,
            BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES,
            BleConstants$GattUuid.CASIO_WATCH_CONDITION,
            BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER,
            BleConstants$GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER,
            BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER,
            BleConstants$GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE,
    };

    /**
     * Characteristics read before Setting for BLE.
     */
    private static final BleConstants$GattUuid[] READ_CHARACTERISTICS = {
            BleConstants$GattUuid.CASIO_WATCH_CONDITION,
            BleConstants$GattUuid.CASIO_DST_WATCH_STATE,
            BleConstants$GattUuid.CASIO_MISSION_LOG,
    };

    private final boolean mHasNotLinkKey;
    private final boolean mIsNotBondedOnConnect;
    private final boolean mIsWaitFirstWrite;
    private final ConnectWatchClient$ConnectType mConnectType;
    private final ConnectWatchClient mConnectWatchClient;
    private final BleConfiguration$IOnBleConfigurationListener mListener;
    private final Handler mHandler;

    /**
     * Set once, by the finish or the cancel.
     */
    private final AtomicBoolean mFinished = new AtomicBoolean(false);
    /**
     * Set only once the service is found and the listener is added, so end removes a listener only
     * when one was added.
     */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    private final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onReadSettingForBLE(int status, byte[] value, boolean isDisconnectRequest) {
            // A failed read ends the configuration at once with UNKNWON.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(false, BleConfiguration$FailureCause.UNKNWON, -1);
                return;
            }
            int kindsOfConnection = RemoteCasioWatchFeaturesService.getSettingForBleKindsOfConnection(value);
            // A negative value from the parser means there are no usable kinds of connection; it
            // is reported as MISMATCH_KINDS_OF_CONNECTION with -1.
            if (kindsOfConnection < 0) {
                finish(false, BleConfiguration$FailureCause.MISMATCH_KINDS_OF_CONNECTION, -1);
                return;
            }
            // On success the cause marks a find me connection: FINDME gives SUCCESS_FINDME, and
            // any other connect type gives UNKNWON with the success flag true.
            finish(true, mConnectType == ConnectWatchClient$ConnectType.FINDME
                    ? BleConfiguration$FailureCause.SUCCESS_FINDME : BleConfiguration$FailureCause.UNKNWON, kindsOfConnection);
        }
    };

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.w(Log$Tag.BLUETOOTH, "BleConfiguration - timeout.");
            // Runs on the service handler; if a result arrived first, finish returns without
            // calling the listener.
            finish(false, BleConfiguration$FailureCause.UNKNWON, -1);
        }
    };

    public BleConfiguration(GattClientService gattClientService, boolean hasNotLinkKey, boolean isNotBondedOnConnect,
                            boolean isWaitFirstWrite, ConnectWatchClient$ConnectType connectType,
                            ConnectWatchClient connectWatchClient, BleConfiguration$IOnBleConfigurationListener listener) {
        mHasNotLinkKey = hasNotLinkKey;
        mIsNotBondedOnConnect = isNotBondedOnConnect;
        mIsWaitFirstWrite = isWaitFirstWrite;
        mConnectType = connectType;
        mConnectWatchClient = connectWatchClient;
        mListener = listener;
        // The handler is taken once here; runAsync, the timeout and its removal all use it.
        mHandler = gattClientService.getServiceHandler();
    }

    /**
     * Starts the sequence on the service handler.
     */
    public void runAsync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    /**
     * Stops the sequence; the listener is not called.
     */
    public void cancel() {
        // compareAndSet makes cancel a no-op after finish, and finish a no-op after cancel, so the
        // listener is never called once cancel wins.
        if (mFinished.compareAndSet(false, true)) {
            Log.d(Log$Tag.BLUETOOTH, "BleConfiguration - cancel.");
            end();
        }
    }

    final void start() {
        // Catches a cancel that ran after runAsync posted start but before start ran; in that case
        // nothing is registered or armed.
        if (mFinished.get()) {
            return;
        }
        Log.d(Log$Tag.BLUETOOTH, "BleConfiguration - start. connectType=" + mConnectType
                + ", hasNotLinkKey=" + mHasNotLinkKey + ", isNotBondedOnConnect=" + mIsNotBondedOnConnect
                + ", isWaitFirstWrite=" + mIsWaitFirstWrite);
        // With no GATT the result is UNKNWON rather than NOT_FOUND_SERVICE, because the GATT is
        // checked before the service.
        if (mConnectWatchClient.getBluetoothGatt() == null) {
            finish(false, BleConfiguration$FailureCause.UNKNWON, -1);
            return;
        }
        RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            finish(false, BleConfiguration$FailureCause.NOT_FOUND_SERVICE, -1);
            return;
        }
        mWatchFeaturesService = service;
        // The listener is added before any request is issued, so the Setting for BLE reply cannot
        // arrive unheard.
        service.addListener(mWatchFeatureServiceListener);
        // Armed before the requests, so a queue that never completes still ends the configuration
        // after 10 s.
        mHandler.postDelayed(mTimeoutTask, RESPONSE_TIMEOUT_MS);

        for (BleConstants$GattUuid characteristic : NOTIFICATION_CHARACTERISTICS) {
            // Characteristics the watch lacks are skipped silently; only the Setting for BLE read
            // is requested in every case.
            if (service.hasCharacteristic(characteristic)) {
                service.writeEnabledNotification(characteristic, true);
            }
        }
        RemoteCasioImmediateAlertService immediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();
        if (immediateAlertService != null && immediateAlertService.hasCharacteristic(BleConstants$GattUuid.CASIO_ALERT_LEVEL)) {
            immediateAlertService.writeEnabledNotification(BleConstants$GattUuid.CASIO_ALERT_LEVEL, true);
        }
        for (BleConstants$GattUuid characteristic : READ_CHARACTERISTICS) {
            if (service.hasCharacteristic(characteristic)) {
                service.readCharacteristic(characteristic);
            }
        }
        // Issued last, so its reply, which ends the configuration, comes after the other requests.
        service.readCasioSettingForBLE();
    }

    private void finish(boolean isSuccess, BleConfiguration$FailureCause cause, int kindsOfConnection) {
        // Only the first caller among the reply, the timeout and the precondition failures gets
        // past this check; later ones return here.
        if (!mFinished.compareAndSet(false, true)) {
            return;
        }
        Log.d(Log$Tag.BLUETOOTH, "BleConfiguration - finish. success=" + isSuccess + ", cause=" + cause + ", kinds=" + kindsOfConnection);
        // Cleanup runs before the listener, so the timeout and the service listener are gone by
        // the time of the callback; airDataCode is always null here.
        end();
        mListener.onFinish(isSuccess, cause, kindsOfConnection, null);
    }

    private void end() {
        // Has no effect if the timeout has already run or was never posted.
        mHandler.removeCallbacks(mTimeoutTask);
        RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        if (service != null) {
            service.removeListener(mWatchFeatureServiceListener);
        }
    }
}
