/*
 * Listener for the abnormal interrupt close; it leaves the sequence result unchanged and reports
 * failure to the owner's callback.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$23$3 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$23 owner;

    WatchDataForQW3475LogReceiver$23$3(WatchDataForQW3475LogReceiver$23 handler) {
        this.owner = handler;
    }

    @Override
    public void onFinish(boolean result) {
        owner.callback.onFinish(false);
    }
}
