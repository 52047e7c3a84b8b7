package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Disconnect listener that first reads the BLE setting and then writes it back through
 * writeCasioSettingForBLEForDisconnect.
 */
class ConnectWatchClient$3 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {
    final /* synthetic */ ConnectWatchClient this$0;
    final /* synthetic */ RemoteCasioWatchFeaturesService val$wfsService;

    ConnectWatchClient$3(ConnectWatchClient connectWatchClient, RemoteCasioWatchFeaturesService remoteCasioWatchFeaturesService) {
        this.this$0 = connectWatchClient;
        this.val$wfsService = remoteCasioWatchFeaturesService;
    }

    @Override
    public void onReadSettingForBLE(int status, byte[] data, boolean flag) {
        // Status 0 means success. On success the listener stays registered so it can receive the
        // write result.
        if (status == 0) {
            this.val$wfsService.writeCasioSettingForBLEForDisconnect(data);
            return;
        }
        Log.w(Log$Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
        this.val$wfsService.removeListener(this);
        this.this$0.disconnect();
    }

    @Override
    public void onWriteSettingForBLE(int status, boolean flag) {
        // The listener removes itself after the write whatever the status. Only a failed write
        // forces disconnect().
        this.val$wfsService.removeListener(this);
        if (status != 0) {
            this.this$0.disconnect();
        }
    }
}
