/*
 * Server tied to one client's connection-extension task. The task type comes from the client for a
 * fixed key, and close cancels any task of that type through the service's scheduler.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Server of the connection extension of short-link models. Traffic with the watch and close()
 * cancel its scheduled extension task ({@link #cancelExtentionTask}); none is scheduled.
 */
public class ExtendConnectingServer implements ICasioLibServer {

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;

    public ExtendConnectingServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient, CasioLibUtil$DeviceType deviceType) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
    }

    /**
     * Asked of the client on every call, so the type used is the one the client gives at the
     * moment of the cancel.
     */
    private String getExtensionTaskType() {
        return mConnectWatchClient.getScheduledType("private/extend_connecting");
    }

    /**
     * Cancels the pending extension task, if any.
     */
    public void cancelExtentionTask() {
        mGattClientService.cancel(getExtensionTaskType());
    }

    /**
     * A finished configuration schedules nothing here.
     */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
        cancelExtentionTask();
    }
}
