/*
 * Handles the GPS log header read for one activity log entry. The raw header bytes are saved to a
 * file in every case, with the success flag choosing the suffix. On success they are parsed into a
 * GPS log header parser kept on the receiver, stored in the database under this bit, and GPS log
 * data reception starts at that parser's first block address. On failure the callback gets this
 * bit with false.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Locale;

class WatchDataForQW3475LogReceiver$17 extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener {
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        WatchDataForQW3475LogReceiver$17(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser,
                                         WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
            this.receiver = receiver;
            this.actLogHeaderParser = actLogHeaderParser;
            this.callback = callback;
        }

        @Override
        public void onFinish(boolean success, byte[] data) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData() " +
                    "onFinish success="+success);
            // Saved before the success test, so even a failed read leaves a header file, named
            // with the one-based bit, e.g. bit 2 gives gps_log3header.
            WatchDataManager.saveNewBinaryData(receiver.mGattClientService, data,
                    receiver.mDeviceType, receiver.mWatchDataType, receiver.getFileNamePrefix(),
                    receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "gps_log%dheader", actLogHeaderParser.getBit() + 1), success));
            if (success) {
                // The parser is kept on the receiver, not only locally; the next call reads it
                // back from that field for both the parser and its first block address.
                receiver.mCurrentGpsLogHeaderParser = new WatchDataForQW3475LogReceiver$GpsLogHeaderParser(actLogHeaderParser.getBit(), data);
                final CasioLibDBHelper$WatchDataForInterruptionInfo info = new CasioLibDBHelper$WatchDataForInterruptionInfo();
                info.mModuleId = receiver.mModuleId;
                // 4: GPS log header data
                info.mDataType = 4;
                // Unlike the block data types, mDataNum here is the log bit, not a position in a
                // block list.
                info.mDataNum = actLogHeaderParser.getBit();
                info.mData = data;
                receiver.getDBHelper().insertWatchDataForInterruptionInfo(info);
                receiver.startReceiveGpsLogData(receiver.mCurrentGpsLogHeaderParser, callback, receiver.mCurrentGpsLogHeaderParser.getFirstBlockAddress());
            } else {
                callback.onFinish(actLogHeaderParser.getBit(), false);
            }
        }
    }
