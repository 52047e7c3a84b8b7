/*
 * Answers the ICasioLibServer lifecycle for a watch by logging only: onFinishedConfiguration and
 * close write the watch device, read from the ConnectWatchClient given at construction, to the
 * OTHER log tag, and nothing is sent to the watch.
 */
package com.dradania.casiolib.timeadjustment;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Time adjustment server of a full-link watch.
 */
public class TimeAdjustmentServer implements ICasioLibServer {

    /**
     * Read only to put the device into the log lines.
     */
    private final ConnectWatchClient mConnectWatchClient;

    public TimeAdjustmentServer(GattClientService service, ConnectWatchClient connectWatchClient) {
        mConnectWatchClient = connectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        Log.d(Log$Tag.OTHER, "TimeAdjustmentServer onFinishedConfiguration() device=" + mConnectWatchClient.getDevice() + ", connectType=" + connectType);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "TimeAdjustmentServer close() device=" + mConnectWatchClient.getDevice());
    }
}
