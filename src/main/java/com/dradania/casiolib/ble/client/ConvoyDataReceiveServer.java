/*
 * Server the client configures alongside the others. It keeps none of its constructor arguments,
 * and both server callbacks return at once, so a finished configuration or a close has no effect.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Server for convoy data the watch sends on its own. The library receives none, so it does
 * nothing; its class also tags the connection process token of the convoy data.
 */
public class ConvoyDataReceiveServer implements ICasioLibServer {

    public ConvoyDataReceiveServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient,
                                   CasioLibUtil$DeviceType deviceType, Handler handler) {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
