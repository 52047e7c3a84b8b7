package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLog$LogLevel;
import com.dradania.eventlogger.CasioEventLogger;

/**
 * Starts a connection to mDevice using the captured connect type. An event log entry is written on
 * every path, including when the adapter is off.
 */
class ConnectWatchClient$2 implements Runnable {
    final /* synthetic */ ConnectWatchClient this$0;
    final /* synthetic */ ConnectWatchClient$ConnectType val$aConnectType;

    ConnectWatchClient$2(ConnectWatchClient connectWatchClient, ConnectWatchClient$ConnectType connectWatchClient$ConnectType) {
        this.this$0 = connectWatchClient;
        this.val$aConnectType = connectWatchClient$ConnectType;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "connect device=" + this.this$0.mDevice + ", connect-type=" + this.val$aConnectType + ", app-version=" + CasioLibUtil.getApplicationVersionName(this.this$0.mGattClientService));
        CasioEventLog casioEventLog = new CasioEventLog("CallScanConnectHandler", "(none)", CasioEventLog$LogLevel.DEBUG);
        casioEventLog.putInfo("mDevice", String.valueOf(this.this$0.mDevice));
        casioEventLog.putInfo("aConnectType", String.valueOf(this.val$aConnectType));
        // With the adapter off, nothing is attempted and no connection state change is notified.
        // Only the event log is written.
        if (!this.this$0.mGattClientService.isBluetoothAdapterEnabled()) {
            new CasioEventLogger(this.this$0.mGattClientService).addLogEvent(casioEventLog);
            return;
        }
        // The timeout task is set before any connect call is made.
        this.this$0.mGattCallback.setConnectionTimeoutTask(true);
        this.this$0.mConnectType = this.val$aConnectType;
        WatchInfo watchInfo = this.this$0.getWatchInfo();
        if (watchInfo.isAdvertising()) {
            watchInfo.updateAdvertiseTime(this.val$aConnectType);
        }
        BluetoothGattWrapper bluetoothGattWrapper;
        // The reference is copied under the lock, so the branch below works on one snapshot even
        // if another thread replaces or clears it.
        synchronized (this.this$0.mBluetoothGattLock) {
            bluetoothGattWrapper = this.this$0.mBluetoothGatt;
        }
        int bondState = this.this$0.mDevice.getBondState();
        CasioLibUtil$DeviceType deviceType = watchInfo.getDeviceType();
        boolean isPartTimeLink = deviceType != null && deviceType.isPartTimeLink();
        boolean isConnectedOnFW = this.this$0.isConnectedOnFW();
        // 12 = BOND_BONDED
        if (bondState != 12) {
            // Only bonded devices keep the wait-first-write device entry.
            this.this$0.mGattCallback.removeWaitFirstWriteDevice();
        }
        boolean connected;
        // The existing GATT is reused through connect() only when one exists, the device type is
        // not part-time link, the framework does not already report it connected, and the platform
        // needs the reconnect API. Otherwise a fresh GATT is opened.
        if (bluetoothGattWrapper != null && !isPartTimeLink && !isConnectedOnFW && CasioLibUtil.isNeedCallReconnectApi()) {
            Log.d(Log$Tag.BLUETOOTH, "call reconnect API");
            casioEventLog.putInfo("call reconnect API", String.valueOf(true));
            connected = bluetoothGattWrapper.connect();
        } else {
            // The previous GATT is closed first, so the new one replaces it rather than sitting
            // beside it.
            this.this$0.closeBluetoothGatt();
            BluetoothGatt bluetoothGatt = this.this$0.mDevice.connectGatt(this.this$0.mGattClientService, false, this.this$0.mGattCallback);
            synchronized (this.this$0.mBluetoothGattLock) {
                this.this$0.mBluetoothGatt = BluetoothGattWrapper.newInstance(bluetoothGatt);
            }
            // A null result from connectGatt counts as a failed connect.
            connected = bluetoothGatt != null;
        }
        if (connected && CasioLibUtil.isCallConnectionPriorityOnConnect(this.this$0.mGattClientService, deviceType, bondState, this.this$0.mGattCallback.isConnectedAfterBootDevice())) {
            // The priority request is delayed 50 ms, and the runnable rechecks the GATT when it
            // fires.
            this.this$0.mGattClientService.schedule(this.this$0.getScheduledType("private/connection_update"), new ConnectWatchClient$2$1(this), 50L);
        }
        if (!connected) {
            Log.w(Log$Tag.BLUETOOTH, "connection failed.");
        }
        casioEventLog.putInfo("Succeed", String.valueOf(connected));
        // CONNECTING is reported even when the connect call failed. The last flag is true only for
        // watches that are not yet paired.
        this.this$0.setAndNotifyOnConnectionStateChange(ConnectWatchClient$ConnectionState.CONNECTING, true, !watchInfo.isPaired());
        new CasioEventLogger(this.this$0.mGattClientService).addLogEvent(casioEventLog);
    }
}
