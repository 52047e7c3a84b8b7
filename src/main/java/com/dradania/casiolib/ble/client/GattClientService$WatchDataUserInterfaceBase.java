/*
 * Callback base for the user's answers about a watch data transfer. The service's
 * setWatchDataTransmitAskResult calls onWatchDataTransmitAskResult on every registered instance.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchDataManager$WatchDataType;

/**
 * Receives the user's answers about a watch data transfer (registered with
 * {@link GattClientService#addWatchDataUserInterface}). Every method is empty; override the ones
 * needed.
 */
public abstract class GattClientService$WatchDataUserInterfaceBase {

    /**
     * @param transmit whether the user accepted the transfer
     */
    public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, boolean transmit) {
    }

    public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
    }
}
