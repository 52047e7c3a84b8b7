package com.dradania.casiolib.ble.client;

/**
 * Result of a {@link BleConfiguration}.
 */
public interface BleConfiguration$IOnBleConfigurationListener {
    /**
     * @param isSuccess         whether the configuration succeeded
     * @param failureCause      cause
     * @param kindsOfConnection the watch's kinds of connection, -1 if not read
     * @param airDataCode       air data reply of the watch, null if none
     */
    void onFinish(boolean isSuccess, BleConfiguration$FailureCause failureCause, int kindsOfConnection, String airDataCode);
}
