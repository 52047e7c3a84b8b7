/*
 * Connects the watch's Casio immediate alert service to the app's FindMeHandler. create builds the
 * server only when the service exists, and the constructor registers it as a listener.
 * onChangedAlertLevel turns each level into hideFindMe or showFindMe, and close unregisters the
 * server. close must therefore run before the server is dropped, or the service keeps calling it.
 * The FindMeHandler is fetched from CasioLib on each change, so a handler set later still receives
 * the levels that follow.
 */
package com.dradania.casiolib.phonefinder;

import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Phone finder: the watch asks the phone to ring through the alert level of its immediate alert
 * service, and this server starts or ends find me.
 */
public class PhoneFinderServer implements ICasioLibServer, RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener {

    /** Alert level: end find me. */
    private static final byte ALERT_LEVEL_NO_ALERT = 0;
    /** Alert level: find me for 30 seconds. */
    private static final byte ALERT_LEVEL_MILD_ALERT = 1;
    /** Alert level: find me for 60 seconds. */
    private static final byte ALERT_LEVEL_HIGH_ALERT = 2;

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioImmediateAlertService mImmediateAlertService;

    private PhoneFinderServer(ConnectWatchClient connectWatchClient, RemoteCasioImmediateAlertService immediateAlertService) {
        mConnectWatchClient = connectWatchClient;
        mImmediateAlertService = immediateAlertService;
        // Registering here means every server that create returns listens at once; close is the
        // only place that undoes it.
        immediateAlertService.addListener(this);
    }

    /**
     * @return the server, or null if the watch has no immediate alert service
     */
    public static PhoneFinderServer create(ConnectWatchClient connectWatchClient, Handler handler) {
        // The service is read once and kept, so close removes the listener from the same instance
        // it was added to.
        RemoteCasioImmediateAlertService immediateAlertService = connectWatchClient.getCasioImmediateAlertService();
        if (immediateAlertService == null) {
            return null;
        }
        return new PhoneFinderServer(connectWatchClient, immediateAlertService);
    }

    /**
     * The watch has set the alert level: 0 ends find me, 1 starts it for 30 seconds, 2 for 60
     * seconds; other levels are ignored.
     *
     * @param alertLevel alert level
     */
    @Override
    public void onChangedAlertLevel(byte alertLevel) {
        Log.d(Log$Tag.BLUETOOTH, "PhoneFinderServer onChangedAlertLevel() device=" + mConnectWatchClient.getDevice() + ", level=" + alertLevel);
        FindMeHandler findMeHandler = CasioLib.getInstance().getFindMeHandler();
        // Without a FindMeHandler the level is only logged and then dropped; nothing keeps it for
        // later.
        if (findMeHandler == null) {
            return;
        }
        // The byte constants are compile-time constants, so they can serve as case labels. A level
        // such as 3 or -1 matches none of them and does nothing.
        switch (alertLevel) {
            case ALERT_LEVEL_NO_ALERT:
                findMeHandler.hideFindMe();
                break;
            case ALERT_LEVEL_MILD_ALERT:
                findMeHandler.showFindMe(false);
                break;
            case ALERT_LEVEL_HIGH_ALERT:
                // A high alert passes true and a mild alert passes false; both show find me.
                findMeHandler.showFindMe(true);
                break;
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        Log.d(Log$Tag.OTHER, "PhoneFinderServer onFinishedConfiguration() device=" + mConnectWatchClient.getDevice() + ", connectType=" + connectType);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "PhoneFinderServer close() device=" + mConnectWatchClient.getDevice());
        mImmediateAlertService.removeListener(this);
    }
}
