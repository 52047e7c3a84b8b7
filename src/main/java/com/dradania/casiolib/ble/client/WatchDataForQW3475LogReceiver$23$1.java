package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$23$1 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$23 this$1;

    WatchDataForQW3475LogReceiver$23$1(WatchDataForQW3475LogReceiver$23 handler) {
        this$1 = handler;
    }

    @Override
    public void onFinish(boolean result) {
        // A fail reason from the watch always reports failure, whatever the close sequence
        // returned.
        this$1.val$aCallback.onFinish(false);
    }
}
