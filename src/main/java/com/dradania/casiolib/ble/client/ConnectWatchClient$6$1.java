package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Fires when a Tx power read gets no response within the timeout given to ConnectWatchClient$6.
 */
class ConnectWatchClient$6$1 implements Runnable {
    final /* synthetic */ ConnectWatchClient$6 this$1;

    ConnectWatchClient$6$1(ConnectWatchClient$6 connectWatchClient$6) {
        this.this$1 = connectWatchClient$6;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.d(Log$Tag.BLUETOOTH, "failed read Tx Power. no response.");
        this.this$1.this$0.failReadTxPower();
    }
}
