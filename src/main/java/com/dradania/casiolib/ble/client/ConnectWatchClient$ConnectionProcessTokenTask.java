/*
 * Work run for a token on the service handler; it receives the token so it can call
 * releaseToken().
 */
package com.dradania.casiolib.ble.client;

public abstract class ConnectWatchClient$ConnectionProcessTokenTask {
    protected abstract void run(ConnectWatchClient$ConnectionProcessToken token);
}
