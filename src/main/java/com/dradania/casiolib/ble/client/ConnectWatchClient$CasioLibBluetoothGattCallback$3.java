/*
 * Runnable that closes the client's CasioLib servers by calling closeCasioLibServers() on whatever
 * thread runs it.
 */
package com.dradania.casiolib.ble.client;

class ConnectWatchClient$CasioLibBluetoothGattCallback$3 implements Runnable {
    final ConnectWatchClient$CasioLibBluetoothGattCallback callback;

    ConnectWatchClient$CasioLibBluetoothGattCallback$3(ConnectWatchClient$CasioLibBluetoothGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.connectWatchClient.closeCasioLibServers();
    }
}
