/*
 * Configuration listener that passes the BLE configuration result to the callback. While it does
 * so, it closes the condition variable so threads waiting on it block, and clears the current
 * configuration under its lock. The variable is reopened only after onBleConfigurationFinish has
 * returned.
 */
package com.dradania.casiolib.ble.client;

class ConnectWatchClient$CasioLibBluetoothGattCallback$4 implements BleConfiguration$IOnBleConfigurationListener {
    final ConnectWatchClient$CasioLibBluetoothGattCallback callback;
    final boolean isNewConnect;

    ConnectWatchClient$CasioLibBluetoothGattCallback$4(ConnectWatchClient$CasioLibBluetoothGattCallback callback, boolean isNewConnect) {
        this.callback = callback;
        this.isNewConnect = isNewConnect;
    }

    @Override
    public void onFinish(boolean isSuccess, BleConfiguration$FailureCause failureCause, int kindsOfConnection, String airDataCode) {
        this.callback.mConnectionStateConditionVariable.close();
        synchronized (this.callback.mCurrentConfigurationLock) {
            this.callback.mCurrentConfiguration = null;
        }
        this.callback.onBleConfigurationFinish(isSuccess, failureCause, kindsOfConnection, airDataCode, this.callback.connectWatchClient.mDevice, this.isNewConnect);
        this.callback.mConnectionStateConditionVariable.open();
    }
}
