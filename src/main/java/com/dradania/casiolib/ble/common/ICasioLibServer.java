package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;

/**
 * A server that works for one connected watch.
 */
public interface ICasioLibServer {

    /**
     * Called when the configuration of a connection has finished; starts the per-connection work.
     *
     * @param connectType       connect type
     * @param kindsOfConnection kinds of connection the watch reported
     */
    void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection);

    /**
     * Releases what the server holds (on re-ready, disconnect and close).
     */
    void close();
}
