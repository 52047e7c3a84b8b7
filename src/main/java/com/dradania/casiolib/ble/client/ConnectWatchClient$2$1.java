package com.dradania.casiolib.ble.client;

class ConnectWatchClient$2$1 implements Runnable {
    final /* synthetic */ ConnectWatchClient$2 this$1;

    ConnectWatchClient$2$1(ConnectWatchClient$2 connectWatchClient$2) {
        this.this$1 = connectWatchClient$2;
    }

    @Override // java.lang.Runnable
    public void run() {
        // This runs 50 ms after scheduling, so the GATT may already be gone. Checking it under
        // mBluetoothGattLock keeps the call off a cleared reference.
        synchronized (this.this$1.this$0.mBluetoothGattLock) {
            if (this.this$1.this$0.mBluetoothGatt != null) {
                // 2 = low power connection priority
                this.this$1.this$0.mBluetoothGatt.requestConnectionPriority(2);
            }
        }
    }
}
