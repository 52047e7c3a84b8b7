/*
 * A no-op ICasioLibServer: the constructor keeps none of its arguments, and
 * onFinishedConfiguration and close do nothing, so it can be created and closed at any time.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * Server for the watch's control of the app. The library has no app control request, so it
 * does nothing.
 */
public class AppControlServer implements ICasioLibServer {

    public AppControlServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient,
                            BluetoothGattWrapper bluetoothGatt, Handler handler) {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
