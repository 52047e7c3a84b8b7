package com.dradania.casiolib.ble.client;

class ConnectWatchClient$5 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {
    final /* synthetic */ ConnectWatchClient this$0;

    ConnectWatchClient$5(ConnectWatchClient connectWatchClient) {
        this.this$0 = connectWatchClient;
    }

    /**
     * The mission log is forwarded with the device whatever the status is.
     */
    @Override
    public void onReadMissionLog(int status, byte[] data) {
        this.this$0.mGattClientService.notifyMissionLogReceived(this.this$0.mDevice, data);
    }
}
