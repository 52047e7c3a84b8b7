/*
 * Listener that forwards mission log bytes read from the watch to the GATT client service, tagged
 * with the client's device; the status argument is not checked.
 */
package com.dradania.casiolib.ble.client;

class ConnectWatchClient$5 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {
    final ConnectWatchClient client;

    ConnectWatchClient$5(ConnectWatchClient client) {
        this.client = client;
    }

    @Override
    public void onReadMissionLog(int status, byte[] data) {
        this.client.mGattClientService.notifyMissionLogReceived(this.client.mDevice, data);
    }
}
