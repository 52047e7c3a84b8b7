package com.dradania.casiolib.ble.client;

/**
 * Posted work that makes the owning client run its next connection process token.
 */
class ConnectWatchClient$1 implements Runnable {
    final /* synthetic */ ConnectWatchClient this$0;

    ConnectWatchClient$1(ConnectWatchClient connectWatchClient) {
        this.this$0 = connectWatchClient;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.runNextConnectionProcessToken();
    }
}
