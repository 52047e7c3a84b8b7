package com.dradania.casiolib.ble.common;

/**
 * Listener of the remote RSSI history.
 */
public interface IOnRemoteRssiChangedListener {

    /**
     * @param history the last 10 RSSI values, newest first
     */
    void onChangedRemoteRssi(int[] history);
}
