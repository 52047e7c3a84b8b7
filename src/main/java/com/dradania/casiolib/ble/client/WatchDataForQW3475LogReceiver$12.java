/*
 * Adapts a boolean completion listener to a single-bit callback by reporting the bit fixed at
 * construction together with the success flag, with no other work.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$12 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        final int bit;
        WatchDataForQW3475LogReceiver$12(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback, int bit){
            this.receiver = receiver;
            this.callback = callback;
            this.bit = bit;
        }

        @Override
        public void onFinish(boolean success) {
            callback.onFinish(bit, success);
        }
    }
