/*
 * Runnable that hands control back to the client, which then runs its next connection process
 * token.
 */
package com.dradania.casiolib.ble.client;

class ConnectWatchClient$1 implements Runnable {
    final ConnectWatchClient client;

    ConnectWatchClient$1(ConnectWatchClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.runNextConnectionProcessToken();
    }
}
