/*
 * Connection-timeout runnable: when run, it logs the timeout and fails the connection through the
 * callback, passing true and the callback's last recorded failure cause.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class ConnectWatchClient$CasioLibBluetoothGattCallback$1 implements Runnable {
    final ConnectWatchClient$CasioLibBluetoothGattCallback callback;

    ConnectWatchClient$CasioLibBluetoothGattCallback$1(ConnectWatchClient$CasioLibBluetoothGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.w(Log$Tag.BLUETOOTH, "connection timeout.");
        this.callback.failToConnect(true, this.callback.getLastFailureCause());
    }
}
