/*
 * Timer task that reads the remote RSSI of the client's current GATT connection. Each run posts
 * one read to the service handler. On that thread it copies the client's gatt reference under
 * mBluetoothGattLock and skips the read when there is no connection.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * readRemoteRssi()を実行するためのタイマータスク
 */
class ConnectWatchClient$ReadRemoteRssiTimerTask implements Runnable {

    /**
     * Client whose lock and gatt field are read on every run; the task keeps it for its whole
     * life.
     */
    final ConnectWatchClient client;

    /**
     * コンストラクタ
     *
     * @param client 接続先クライアント
     */
    ConnectWatchClient$ReadRemoteRssiTimerTask(ConnectWatchClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The read is posted to the service handler, so it runs on that handler's thread and not
        // on the timer's.
        client.mGattClientService.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(Log$Tag.BLUETOOTH, "start readRemoteRssi");

                BluetoothGattWrapper gatt;
                // The reference is copied under the lock and then null-checked; a null gatt skips
                // the read.
                synchronized (client.mBluetoothGattLock) {
                    gatt = client.mBluetoothGatt;
                }

                if (gatt != null) {
                    gatt.readRemoteRssi();
                }
            }
        });
    }
}
