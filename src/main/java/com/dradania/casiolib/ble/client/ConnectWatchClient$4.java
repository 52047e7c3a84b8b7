package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;

import java.util.Map;

/**
 * Applies the finished configuration's kinds-of-connection value and notifies every server.
 */
class ConnectWatchClient$4 implements Runnable {
    final /* synthetic */ ConnectWatchClient this$0;
    final /* synthetic */ ConnectWatchClient$ConnectType val$connectType;
    final /* synthetic */ int val$wfsBlefKindsOfConnection;

    ConnectWatchClient$4(ConnectWatchClient connectWatchClient, int wfsBlefKindsOfConnection, ConnectWatchClient$ConnectType connectWatchClient$ConnectType) {
        this.this$0 = connectWatchClient;
        this.val$wfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
        this.val$connectType = connectWatchClient$ConnectType;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The field is stored before the servers are notified, so a server reading it sees the
        // value it is passed.
        this.this$0.mWfsBlefKindsOfConnection = this.val$wfsBlefKindsOfConnection;
        for (Map.Entry entry : this.this$0.mCasioLibServerMap.entrySet()) {
            ((ICasioLibServer) entry.getValue()).onFinishedConfiguration(this.val$connectType, this.val$wfsBlefKindsOfConnection);
        }
        // RSSI and Tx power work starts only after every server has been notified.
        this.this$0.initReadRemoteRssi();
        this.this$0.readyReadTxPower();
    }
}
