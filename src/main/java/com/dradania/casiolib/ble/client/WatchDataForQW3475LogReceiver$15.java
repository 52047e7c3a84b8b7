/*
 * Bridges a boolean completion listener to a single-bit callback. The bit is read from the
 * activity log header parser when onFinish runs, not stored at construction, and the success flag
 * passes unchanged.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$15 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
                final WatchDataForQW3475LogReceiver receiver;
                final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
                final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
                WatchDataForQW3475LogReceiver$15(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback,
                                                 WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser) {
                    this.receiver = receiver;
                    this.callback = callback;
                    this.actLogHeaderParser = actLogHeaderParser;
                }

                @Override
                public void onFinish(boolean success) {
                    callback.onFinish(actLogHeaderParser.getBit(), success);
                }
            }
