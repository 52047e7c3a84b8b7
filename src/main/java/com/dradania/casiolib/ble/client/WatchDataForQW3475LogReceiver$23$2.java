/*
 * Listener for the normal interrupt close. It records USER_STOP if the receiver's user-cancel flag
 * is set and ABORT otherwise, then reports failure to the owner's callback. The result is set
 * first, so it is in place when the callback runs.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$23$2 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
    final WatchDataForQW3475LogReceiver$23 owner;

    WatchDataForQW3475LogReceiver$23$2(WatchDataForQW3475LogReceiver$23 handler) {
        this.owner = handler;
    }

    @Override
    public void onFinish(boolean result) {
        WatchDataSequenceResultInfo$SequenceResult sequenceResult;
        if (owner.receiver.mUserCanceled)
            sequenceResult = WatchDataSequenceResultInfo$SequenceResult.USER_STOP;
        else
            sequenceResult = WatchDataSequenceResultInfo$SequenceResult.ABORT;
        owner.receiver.mResultInfo.setSequenceResult(sequenceResult);
        owner.callback.onFinish(false);
    }
}
