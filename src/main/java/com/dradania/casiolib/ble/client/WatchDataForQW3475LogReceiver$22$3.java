/*
 * Listener given to the abnormal close sequence; once closing finishes it reports failure to the
 * owner's callback, along with any data collected so far or null.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$22$3 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$22 owner;

    WatchDataForQW3475LogReceiver$22$3(WatchDataForQW3475LogReceiver$22 handler) {
        this.owner = handler;
    }

    @Override
    public void onFinish(boolean result) {
        owner.callback.onFinish(false, owner.mReceiveData == null ? null : owner.mReceiveData.getAllData());
    }
}
