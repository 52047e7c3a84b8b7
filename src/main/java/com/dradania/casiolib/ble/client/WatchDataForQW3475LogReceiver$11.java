/*
 * Completion listener for the step logged as startReceiveInterruptData(). On success it starts GPS
 * log data reception with the interrupted data's GPS header parser, the given callback and the
 * block address fixed at construction. On failure it ends the whole receive through finish(false).
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$11 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$InterruptWatchData interruptWatchData;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback notifyCallback;
        /**
         * Fixed at construction, so GPS reception continues from this address rather than from the
         * header's first block address.
         */
        final int nextGpsLogBlockDataAddress;
        WatchDataForQW3475LogReceiver$11(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$InterruptWatchData interruptWatchData,
                                         WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback notifyCallback, int nextGpsLogBlockDataAddress){
            this.receiver = receiver;
            this.interruptWatchData = interruptWatchData;
            this.notifyCallback = notifyCallback;
            this.nextGpsLogBlockDataAddress = nextGpsLogBlockDataAddress;
        }


        @Override
        public void onFinish(boolean success) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - " +
                    "startReceiveInterruptData() ready to gps onFinish success="+success);
            if (success) {
                receiver.startReceiveGpsLogData(interruptWatchData.mGpsLogHeaderParser, notifyCallback, nextGpsLogBlockDataAddress);
            } else {
                // notifyCallback is not told of this failure; finish(false) ends the transfer
                // instead.
                receiver.finish(false);
            }
        }
    }
