/*
 * Runnable, scheduled 50 ms after a successful connect call, that asks the client's current GATT
 * handle for low-power connection priority.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

class ConnectWatchClient$2$1 implements Runnable {
    final ConnectWatchClient$2 connectTask;

    ConnectWatchClient$2$1(ConnectWatchClient$2 connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public void run() {
        // The handle is read under the shared lock, so a concurrent close or replacement cannot
        // slip between the null check and the call.
        synchronized (this.connectTask.client.mBluetoothGattLock) {
            if (this.connectTask.client.mBluetoothGatt != null) {
                this.connectTask.client.mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
            }
        }
    }
}
