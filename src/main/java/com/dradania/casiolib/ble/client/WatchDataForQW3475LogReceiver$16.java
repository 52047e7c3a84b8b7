/*
 * Completion listener for the step logged as startReceiveGpsData(). On success it moves on to
 * reading the GPS log header for the same activity log header and callback; on failure it ends the
 * receive through finish(false).
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$16 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        WatchDataForQW3475LogReceiver$16(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser,
                                         WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
            this.receiver = receiver;
            this.actLogHeaderParser = actLogHeaderParser;
            this.callback = callback;
        }

        @Override
        public void onFinish(boolean success) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - " +
                    "startReceiveGpsData() onFinish success="+success);
            if (success) {
                receiver.startReceiveGpsLogHeaderData(actLogHeaderParser, callback);
            } else {
                // The per-bit callback is not told here; finish(false) ends the whole transfer,
                // unlike the failure paths of the block data listeners, which report only this
                // bit.
                receiver.finish(false);
            }
        }
    }
