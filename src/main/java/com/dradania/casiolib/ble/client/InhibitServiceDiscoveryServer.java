package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * Server that would keep the watch from a new service discovery. The library needs none, so it
 * does nothing.
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;

    public InhibitServiceDiscoveryServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
