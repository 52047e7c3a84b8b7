/*
 * Listener for a compatible disconnect: once the watch's BLE setting has been read, it writes that
 * data back through the features service's disconnect write. If the read or the write fails, it
 * unregisters itself and falls back to a plain client disconnect. After a successful write it only
 * unregisters.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class ConnectWatchClient$3 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {
    final ConnectWatchClient client;
    final RemoteCasioWatchFeaturesService wfsService;

    ConnectWatchClient$3(ConnectWatchClient client, RemoteCasioWatchFeaturesService wfsService) {
        this.client = client;
        this.wfsService = wfsService;
    }

    @Override
    public void onReadSettingForBLE(int status, byte[] data, boolean isDisconnectRequest) {
        // On success the listener stays registered so it can receive the write result.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.wfsService.writeCasioSettingForBLEForDisconnect(data);
            return;
        }
        Log.w(Log$Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
        this.wfsService.removeListener(this);
        this.client.disconnect();
    }

    @Override
    public void onWriteSettingForBLE(int status, boolean isDisconnectRequest) {
        // It unregisters on every write result, so later service events never reach this one-shot
        // listener.
        this.wfsService.removeListener(this);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.client.disconnect();
        }
    }
}
