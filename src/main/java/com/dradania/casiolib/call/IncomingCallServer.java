/*
 * Per-connection incoming call server that exists only for watches exposing the Casio phone alert
 * status service. create checks for that service and returns null otherwise. A server that is
 * built only writes a log line when configuration finishes and another when it is closed.
 */
package com.dradania.casiolib.call;

import android.os.Handler;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Incoming call server of a full-link watch (call alerts through the watch's phone alert status
 * service).
 */
public class IncomingCallServer implements ICasioLibServer {

    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Private, so every instance goes through create and its service check.
     */
    private IncomingCallServer(ConnectWatchClient connectWatchClient) {
        mConnectWatchClient = connectWatchClient;
    }

    /**
     * @return the server, or null if the watch has no phone alert status service
     */
    public static IncomingCallServer create(GattClientService service, ConnectWatchClient connectWatchClient, Handler handler) {
        // A null result tells the caller to run this connection without the server. The service
        // and handler arguments are not stored in either case.
        if (connectWatchClient.getCasioPhoneAlertStatusService() == null) {
            return null;
        }
        return new IncomingCallServer(connectWatchClient);
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        Log.d(Log$Tag.OTHER, "IncomingCallServer onFinishedConfiguration() device=" + mConnectWatchClient.getDevice() + ", connectType=" + connectType);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "IncomingCallServer close() device=" + mConnectWatchClient.getDevice());
    }
}
