/*
 * Runnable that starts reading the Tx power level characteristic from the watch. It takes the
 * client's GATT handle under the shared lock and looks up the given service, then the
 * characteristic. If the handle, service or characteristic is missing, it calls failReadTxPower()
 * and returns. Otherwise it issues the read and schedules a no-response failure after the given
 * timeout.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class ConnectWatchClient$6 implements Runnable {
    final ConnectWatchClient client;
    final BleConstants$GattUuid characteristicUuid;
    final BleConstants$GattUuid serviceUuid;
    /**
     * Delay handed to the service's schedule() for the no-response failure task.
     */
    final int timeout;

    ConnectWatchClient$6(ConnectWatchClient client, BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, int timeout) {
        this.client = client;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "start read Tx Power.");
        BluetoothGattWrapper bluetoothGattWrapper = null;
        synchronized (this.client.mBluetoothGattLock) {
            bluetoothGattWrapper = this.client.mBluetoothGatt;
        }
        if (bluetoothGattWrapper == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            this.client.failReadTxPower();
            return;
        }
        BluetoothGattService service = bluetoothGattWrapper.getService(this.serviceUuid.getUuid());
        if (service == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            this.client.failReadTxPower();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.characteristicUuid.getUuid());
        if (characteristic == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            this.client.failReadTxPower();
            return;
        }
        // The read's return value is not checked here, so whether the read was accepted is decided
        // only by what follows.
        bluetoothGattWrapper.readCharacteristic(characteristic);
        // The task is registered under the "private/read_tx_power_fail" scheduled type built by
        // getScheduledType.
        this.client.mGattClientService.schedule(this.client.getScheduledType("private/read_tx_power_fail"), new ConnectWatchClient$6$1(this), this.timeout);
    }
}
