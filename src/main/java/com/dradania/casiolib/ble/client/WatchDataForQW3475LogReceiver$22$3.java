package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$22$3 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$22 this$1;

    WatchDataForQW3475LogReceiver$22$3(WatchDataForQW3475LogReceiver$22 handler) {
        this$1 = handler;
    }

    @Override
    public void onFinish(boolean result) {
        // Reports failure, but still passes on whatever data was collected, which may be partial.
        // The data is null if no transaction started.
        this$1.val$aCallback.onFinish(false, this$1.mReceiveData == null ? null : this$1.mReceiveData.getAllData());
    }
}
