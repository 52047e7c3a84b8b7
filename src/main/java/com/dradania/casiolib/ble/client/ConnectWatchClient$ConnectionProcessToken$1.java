package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Runs the token's task on the service handler. The token itself is passed so the task can release
 * it.
 */
class ConnectWatchClient$ConnectionProcessToken$1 implements Runnable {
    final /* synthetic */ ConnectWatchClient$ConnectionProcessToken this$1;

    ConnectWatchClient$ConnectionProcessToken$1(ConnectWatchClient$ConnectionProcessToken connectWatchClient$ConnectionProcessToken) {
        this.this$1 = connectWatchClient$ConnectionProcessToken;
    }

    @Override // java.lang.Runnable
    public void run() {
        Log.d(Log$Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken run task=" + this.this$1);
        this.this$1.mTask.run(this.this$1);
    }
}
