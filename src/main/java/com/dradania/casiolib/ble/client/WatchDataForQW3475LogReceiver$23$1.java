/*
 * Listener for a close started by a watch-reported fail reason; once closing completes it reports
 * failure to the owner's callback.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$23$1 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$23 owner;

    WatchDataForQW3475LogReceiver$23$1(WatchDataForQW3475LogReceiver$23 handler) {
        this.owner = handler;
    }

    @Override
    public void onFinish(boolean result) {
        owner.callback.onFinish(false);
    }
}
