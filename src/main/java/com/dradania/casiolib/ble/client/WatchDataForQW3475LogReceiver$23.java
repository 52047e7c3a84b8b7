/*
 * Runs the step that writes a log-status convoy to the watch and waits for its outcome. Message 7
 * writes ConvoyData built by createFromLogStatusManager from hasNeedTransData and the log group
 * header values, and message 58 reports success to callback. A kind-3 fail reason (59), an invalid
 * reply, or interrupts 98 and 99 start the receiver's close sequence with a $23$N listener, and
 * each of those reports false.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$23 extends Handler {
    /**
     * Once set by any finish or close path, every later message is ignored.
     */
    private boolean mClose = false;
    final WatchDataForQW3475LogReceiver receiver;
    final WatchDataForQW3475LogReceiver$IOnFinishListener callback;
    final byte[] logGroupHeaderAppTransValues;
    final boolean hasNeedTransData;

    WatchDataForQW3475LogReceiver$23(WatchDataForQW3475LogReceiver receiver, Looper looper, boolean hasNeedTransData, byte[] logGroupHeaderAppTransValues, WatchDataForQW3475LogReceiver$IOnFinishListener callback) {
        super(looper);
        this.receiver = receiver;
        this.hasNeedTransData = hasNeedTransData;
        this.logGroupHeaderAppTransValues = logGroupHeaderAppTransValues;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        if (mClose) {
            return;
        }
        Object obj = message.obj;
        switch (message.what) {
            // Request 7 acts as the trigger to send the status convoy. Nothing is buffered here,
            // so repeated 7 messages write again.
            case 7:
                receiver.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromLogStatusManager(hasNeedTransData, logGroupHeaderAppTransValues));
                return;
            case 58:
                mClose = true;
                callback.onFinish(true);
                return;
            case 59: {
                RemoteCasioWatchFeaturesService$ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService$ConvoyData) obj;
                }
                // The no-issue flag picks ABORT with a normal interrupt or an abnormal interrupt.
                // The close starts with false, whereas 98 and 99 pass true.
                if (convoyData != null && convoyData.getKindOfData() == 3) {
                    mClose = true;
                    if (convoyData.isFailReasonNoIssue()) {
                        receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
                    }
                    receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$23$1(this), convoyData.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, false);
                } else {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                    sendEmptyMessage(99);
                }
                return;
            }
            case 98:
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                // $23$2 later records USER_STOP or ABORT depending on the receiver's user-cancel
                // flag.
                mClose = true;
                receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$23$2(this), WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL, true);
                return;
            case 99:
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                mClose = true;
                // Reached for an invalid fail-reason payload; the result info is left unchanged
                // before reporting failure.
                receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$23$3(this), WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, true);
                return;
            default:
                return;
        }
    }
}
