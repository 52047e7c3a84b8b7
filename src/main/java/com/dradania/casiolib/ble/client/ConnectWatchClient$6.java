package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Reads the Tx power characteristic. A missing GATT, service or characteristic ends in
 * failReadTxPower instead of a read.
 */
class ConnectWatchClient$6 implements Runnable {
    final /* synthetic */ ConnectWatchClient this$0;
    final /* synthetic */ BleConstants$GattUuid val$characteristicUuid;
    final /* synthetic */ BleConstants$GattUuid val$serviceUuid;
    final /* synthetic */ int val$timeout;

    ConnectWatchClient$6(ConnectWatchClient connectWatchClient, BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, int timeout) {
        this.this$0 = connectWatchClient;
        this.val$serviceUuid = serviceUuid;
        this.val$characteristicUuid = characteristicUuid;
        this.val$timeout = timeout;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "start read Tx Power.");
        BluetoothGattWrapper bluetoothGattWrapper = null;
        // The reference is taken under the lock because another thread may close or replace it.
        synchronized (this.this$0.mBluetoothGattLock) {
            bluetoothGattWrapper = this.this$0.mBluetoothGatt;
        }
        if (bluetoothGattWrapper == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            this.this$0.failReadTxPower();
            return;
        }
        BluetoothGattService service = bluetoothGattWrapper.getService(this.val$serviceUuid.getUuid());
        if (service == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            this.this$0.failReadTxPower();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.val$characteristicUuid.getUuid());
        if (characteristic == null) {
            Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            this.this$0.failReadTxPower();
            return;
        }
        // The return value of readCharacteristic is ignored, so a read that is refused is also
        // covered only by the timeout scheduled next.
        bluetoothGattWrapper.readCharacteristic(characteristic);
        this.this$0.mGattClientService.schedule(this.this$0.getScheduledType("private/read_tx_power_fail"), new ConnectWatchClient$6$1(this), this.val$timeout);
    }
}
