/*
 * Implements the library server interface with empty bodies, so registering it adds no behaviour:
 * the constructor keeps neither argument, and configuration completion and close do nothing.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * Server that would keep the watch from a new service discovery. The library needs none, so it
 * does nothing.
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {

    public InhibitServiceDiscoveryServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
