/*
 * No-response timeout for a Tx power read: if it fires, it logs the missing reply and reports the
 * failure through the client's failReadTxPower().
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class ConnectWatchClient$6$1 implements Runnable {
    final ConnectWatchClient$6 readTxPowerTask;

    ConnectWatchClient$6$1(ConnectWatchClient$6 readTxPowerTask) {
        this.readTxPowerTask = readTxPowerTask;
    }

    @Override
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. no response.");
        this.readTxPowerTask.client.failReadTxPower();
    }
}
