/*
 * Wraps a single-bit completion callback. On success the receiver first processes the activity and
 * GPS logs described by the given header parser, then the bit and result pass unchanged to the
 * wrapped callback.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$10 implements WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback{
    final WatchDataForQW3475LogReceiver receiver;
    final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
    final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
    WatchDataForQW3475LogReceiver$10(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser,
                                     WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
        this.receiver = receiver;
        this.actLogHeaderParser = actLogHeaderParser;
        this.callback = callback;
    }

    @Override
    public void onFinish(int bit, boolean success) {
        if (success) {
            receiver.onActivityAndGpsLogReceived(actLogHeaderParser);
        }
        // The wrapped callback is told in both cases, so a failure still reaches it; only the
        // receiver step is skipped.
        callback.onFinish(bit, success);
    }
}
