/*
 * Runnable that disconnects the given watch client when run; whoever posts it chooses the delay,
 * and running it twice calls disconnect twice.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Ends the link of the test model (MODID_TEST_5501) a while after its configuration.
 */
class BleConfigurationHandlers$ModidTest5501TerminateTimeoutTask implements Runnable {

    private final ConnectWatchClient mConnectWatchClient;

    BleConfigurationHandlers$ModidTest5501TerminateTimeoutTask(ConnectWatchClient connectWatchClient) {
        // Holds only the client; the device is read at run time for the log line.
        mConnectWatchClient = connectWatchClient;
    }

    @Override
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "terminate timeout. device=" + mConnectWatchClient.getDevice());
        mConnectWatchClient.disconnect();
    }
}
