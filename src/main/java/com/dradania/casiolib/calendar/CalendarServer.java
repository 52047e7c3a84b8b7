/*
 * Per-connection calendar server that only writes debug log lines, one when configuration finishes
 * and one when it is closed, naming the watch through the ConnectWatchClient.
 */
package com.dradania.casiolib.calendar;

import android.os.Handler;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Calendar server of a full-link watch.
 */
public class CalendarServer implements ICasioLibServer {

    private final ConnectWatchClient mConnectWatchClient;

    public CalendarServer(GattClientService service, ConnectWatchClient connectWatchClient, Handler handler) {
        // Only the client is kept, to name the device in the log lines; the service and the
        // handler are not stored.
        mConnectWatchClient = connectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        Log.d(Log$Tag.OTHER, "CalendarServer onFinishedConfiguration() device=" + mConnectWatchClient.getDevice() + ", connectType=" + connectType);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "CalendarServer close() device=" + mConnectWatchClient.getDevice());
    }
}
