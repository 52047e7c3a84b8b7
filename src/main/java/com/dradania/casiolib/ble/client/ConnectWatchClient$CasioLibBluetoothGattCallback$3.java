package com.dradania.casiolib.ble.client;

/**
 * Closes the owning client's CasioLib servers when run.
 */
class ConnectWatchClient$CasioLibBluetoothGattCallback$3 implements Runnable {
    final /* synthetic */ ConnectWatchClient$CasioLibBluetoothGattCallback this$1;

    ConnectWatchClient$CasioLibBluetoothGattCallback$3(ConnectWatchClient$CasioLibBluetoothGattCallback connectWatchClient$CasioLibBluetoothGattCallback) {
        this.this$1 = connectWatchClient$CasioLibBluetoothGattCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$1.this$0.closeCasioLibServers();
    }
}
