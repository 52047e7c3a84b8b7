/*
 * Finishes one log entry: marks the GPS header's bit as finished for app transfer in the group
 * header parser, then starts the close sequence with whether transfer data is still needed and the
 * app-transfer values.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$18 implements Runnable {
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$GpsLogHeaderParser gpsLogHeaderParser;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        WatchDataForQW3475LogReceiver$18(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$GpsLogHeaderParser gpsLogHeaderParser,
                                         WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
            this.receiver = receiver;
            this.gpsLogHeaderParser = gpsLogHeaderParser;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Must come first, so that hasNeedTransData and getAppTransValues in the next call
            // already see this bit as finished.
            receiver.mActLogGroupHeaderParser.setFinishedForAppTrans(gpsLogHeaderParser.getBit());
            receiver.startEndOneLogDataCloseSequence(new WatchDataForQW3475LogReceiver$18$1(this), true,
                    receiver.mActLogGroupHeaderParser.hasNeedTransData(), receiver.mActLogGroupHeaderParser.getAppTransValues());
        }
    }
