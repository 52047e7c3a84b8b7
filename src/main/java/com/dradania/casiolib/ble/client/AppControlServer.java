package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * Server for the watch's control of the app. The library has no app control request yet, so it
 * does nothing.
 */
public class AppControlServer implements ICasioLibServer {

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final BluetoothGattWrapper mBluetoothGatt;
    private final Handler mHandler;

    public AppControlServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient,
                            BluetoothGattWrapper bluetoothGatt, Handler handler) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        mBluetoothGatt = bluetoothGatt;
        mHandler = handler;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
