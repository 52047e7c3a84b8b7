package com.dradania.casiolib.ble.client;

class ConnectWatchClient$CasioLibBluetoothGattCallback$4 implements BleConfiguration$IOnBleConfigurationListener {
    final /* synthetic */ ConnectWatchClient$CasioLibBluetoothGattCallback this$1;
    final /* synthetic */ boolean val$isNewConnect;

    ConnectWatchClient$CasioLibBluetoothGattCallback$4(ConnectWatchClient$CasioLibBluetoothGattCallback connectWatchClient$CasioLibBluetoothGattCallback, boolean isNewConnect) {
        this.this$1 = connectWatchClient$CasioLibBluetoothGattCallback;
        this.val$isNewConnect = isNewConnect;
    }

    @Override
    public void onFinish(boolean isSuccess, BleConfiguration$FailureCause failureCause, int errorCode, String detail) {
        // The condition variable stays closed while mCurrentConfiguration is cleared and the
        // finish handler runs, so threads waiting on it block until both are done.
        this.this$1.mConnectionStateConditionVariable.close();
        synchronized (this.this$1.mCurrentConfigurationLock) {
            this.this$1.mCurrentConfiguration = null;
        }
        this.this$1.onBleConfigurationFinish(isSuccess, failureCause, errorCode, detail, this.this$1.this$0.mDevice, this.val$isNewConnect);
        this.this$1.mConnectionStateConditionVariable.open();
    }
}
