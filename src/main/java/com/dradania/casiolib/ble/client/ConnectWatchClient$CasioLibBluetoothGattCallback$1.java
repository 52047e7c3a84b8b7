package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Connection timeout task. It fails the connection, passing the last recorded failure cause.
 */
class ConnectWatchClient$CasioLibBluetoothGattCallback$1 implements Runnable {
    final /* synthetic */ ConnectWatchClient$CasioLibBluetoothGattCallback this$1;

    ConnectWatchClient$CasioLibBluetoothGattCallback$1(ConnectWatchClient$CasioLibBluetoothGattCallback connectWatchClient$CasioLibBluetoothGattCallback) {
        this.this$1 = connectWatchClient$CasioLibBluetoothGattCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.w(Log$Tag.BLUETOOTH, "connection timeout.");
        ConnectWatchClient$CasioLibBluetoothGattCallback connectWatchClient$CasioLibBluetoothGattCallback = this.this$1;
        connectWatchClient$CasioLibBluetoothGattCallback.failToConnect(true, connectWatchClient$CasioLibBluetoothGattCallback.getLastFailureCause());
    }
}
