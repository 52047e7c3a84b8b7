/*
 * Runnable run when configuration finishes. It stores the kinds-of-connection value on the client,
 * passes the connect type and that value to each ICasioLibServer in mCasioLibServerMap, then
 * starts remote RSSI reading and prepares the Tx power read.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;

import java.util.Map;

class ConnectWatchClient$4 implements Runnable {
    final ConnectWatchClient client;
    final ConnectWatchClient$ConnectType connectType;
    final int wfsBlefKindsOfConnection;

    ConnectWatchClient$4(ConnectWatchClient client, int wfsBlefKindsOfConnection, ConnectWatchClient$ConnectType connectType) {
        this.client = client;
        this.wfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
        this.connectType = connectType;
    }

    @Override
    public void run() {
        // The value is stored before the servers are notified, so a server reading the client
        // field during onFinishedConfiguration sees the new value.
        this.client.mWfsBlefKindsOfConnection = this.wfsBlefKindsOfConnection;
        for (Map.Entry entry : this.client.mCasioLibServerMap.entrySet()) {
            ((ICasioLibServer) entry.getValue()).onFinishedConfiguration(this.connectType, this.wfsBlefKindsOfConnection);
        }
        this.client.initReadRemoteRssi();
        this.client.readyReadTxPower();
    }
}
