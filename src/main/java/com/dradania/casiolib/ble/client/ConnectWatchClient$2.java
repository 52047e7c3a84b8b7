/*
 * Runnable that makes one connect attempt to the client's watch on whatever thread runs it. It
 * records the device and connect type in an event log and stops early when the Bluetooth adapter
 * is off. Otherwise it arms the connection timeout and either reuses the existing GATT handle
 * through its reconnect call, or closes that handle and opens a fresh GATT connection with the
 * client's callback. After the attempt it may schedule a priority request, reports CONNECTING, and
 * writes the event log.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLog$LogLevel;
import com.dradania.eventlogger.CasioEventLogger;

class ConnectWatchClient$2 implements Runnable {
    final ConnectWatchClient client;
    final ConnectWatchClient$ConnectType connectType;

    ConnectWatchClient$2(ConnectWatchClient client, ConnectWatchClient$ConnectType connectType) {
        this.client = client;
        this.connectType = connectType;
    }

    @Override
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "connect device=" + this.client.mDevice + ", connect-type=" + this.connectType + ", app-version=" + CasioLibUtil.getApplicationVersionName(this.client.mGattClientService));
        CasioEventLog casioEventLog = new CasioEventLog("CallScanConnectHandler", "(none)", CasioEventLog$LogLevel.DEBUG);
        casioEventLog.putInfo("mDevice", String.valueOf(this.client.mDevice));
        casioEventLog.putInfo("aConnectType", String.valueOf(this.connectType));
        // With the adapter off, no connection is tried: the log is written without a Succeed entry
        // and the connection state is left unchanged.
        if (!this.client.mGattClientService.isBluetoothAdapterEnabled()) {
            new CasioEventLogger(this.client.mGattClientService).addLogEvent(casioEventLog);
            return;
        }
        // The callback's timeout task is armed before any connect call is issued.
        this.client.mGattCallback.setConnectionTimeoutTask(true);
        this.client.mConnectType = this.connectType;
        WatchInfo watchInfo = this.client.getWatchInfo();
        if (watchInfo.isAdvertising()) {
            watchInfo.updateAdvertiseTime(this.connectType);
        }
        BluetoothGattWrapper bluetoothGattWrapper;
        // The handle is copied under the lock, and the reuse decision below works on this local
        // copy.
        synchronized (this.client.mBluetoothGattLock) {
            bluetoothGattWrapper = this.client.mBluetoothGatt;
        }
        int bondState = this.client.mDevice.getBondState();
        CasioLibUtil$DeviceType deviceType = watchInfo.getDeviceType();
        boolean isPartTimeLink = deviceType != null && deviceType.isPartTimeLink();
        boolean isConnectedOnFW = this.client.isConnectedOnFW();
        if (bondState != BluetoothDevice.BOND_BONDED) {
            this.client.mGattCallback.removeWaitFirstWriteDevice();
        }
        boolean connected;
        // Reconnect is used only when all four hold: a handle exists, the device type is not
        // part-time link, isConnectedOnFW() is false, and CasioLibUtil allows it. Any other case,
        // for example a null handle, closes the old handle and calls connectGatt with autoConnect
        // false.
        if (bluetoothGattWrapper != null && !isPartTimeLink && !isConnectedOnFW && CasioLibUtil.isNeedCallReconnectApi()) {
            Log.d(Log$Tag.BLUETOOTH, "call reconnect API");
            casioEventLog.putInfo("call reconnect API", String.valueOf(true));
            connected = bluetoothGattWrapper.connect();
        } else {
            this.client.closeBluetoothGatt();
            BluetoothGatt bluetoothGatt = this.client.mDevice.connectGatt(this.client.mGattClientService, false, this.client.mGattCallback);
            synchronized (this.client.mBluetoothGattLock) {
                this.client.mBluetoothGatt = BluetoothGattWrapper.newInstance(bluetoothGatt);
            }
            // connected only says whether connectGatt returned a handle, not that the link is up.
            connected = bluetoothGatt != null;
        }
        // Priority tuning needs a successful call plus CasioLibUtil's check on device type, bond
        // state and the after-boot flag.
        if (connected && CasioLibUtil.isCallConnectionPriorityOnConnect(this.client.mGattClientService, deviceType, bondState, this.client.mGattCallback.isConnectedAfterBootDevice())) {
            this.client.mGattClientService.schedule(this.client.getScheduledType("private/connection_update"), new ConnectWatchClient$2$1(this), 50L);
        }
        if (!connected) {
            Log.w(Log$Tag.BLUETOOTH, "connection failed.");
        }
        casioEventLog.putInfo("Succeed", String.valueOf(connected));
        // CONNECTING is reported whether or not the call succeeded. The last argument is true only
        // for a watch that is not yet paired.
        this.client.setAndNotifyOnConnectionStateChange(ConnectWatchClient$ConnectionState.CONNECTING, true, !watchInfo.isPaired());
        new CasioEventLogger(this.client.mGattClientService).addLogEvent(casioEventLog);
    }
}
