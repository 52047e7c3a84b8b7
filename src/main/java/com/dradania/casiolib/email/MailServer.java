/*
 * Per-connection mail server that keeps the client and two flags chosen by the caller, and reports
 * them in a debug log line when configuration finishes. close logs only the device. The flags are
 * used for nothing else.
 */
package com.dradania.casiolib.email;

import android.os.Handler;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Mail server of a watch.
 */
public class MailServer implements ICasioLibServer {

    private final ConnectWatchClient mConnectWatchClient;
    private final boolean mIsFullLink;
    private final boolean mIsTriggerEmailCheckFromWatch;

    /**
     * @param isFullLink                   whether the watch is a full-link watch
     * @param isTriggerEmailCheckFromWatch whether the watch asks for the mail check
     */
    public MailServer(GattClientService service, ConnectWatchClient connectWatchClient, boolean isFullLink,
                      boolean isTriggerEmailCheckFromWatch, Handler handler) {
        // The service and handler passed in are not stored. The flags are final, so they stay
        // fixed for the life of the server.
        mConnectWatchClient = connectWatchClient;
        mIsFullLink = isFullLink;
        mIsTriggerEmailCheckFromWatch = isTriggerEmailCheckFromWatch;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        // The line names the connect type and both flags, so one entry shows how the server was
        // set up for this connection.
        Log.d(Log$Tag.OTHER, "MailServer onFinishedConfiguration() device=" + mConnectWatchClient.getDevice()
                + ", connectType=" + connectType + ", fullLink=" + mIsFullLink
                + ", triggerEmailCheckFromWatch=" + mIsTriggerEmailCheckFromWatch);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "MailServer close() device=" + mConnectWatchClient.getDevice());
    }
}
