/*
 * Receives activity lap data for one log entry in the same way as the activity log step, but with
 * the lap block list, the header's total lap size, database data type 3 and request byte 32. Each
 * good block is counted, listed and stored, and this listener re-requests the next block until the
 * lap total is met or the block names no next one. It then saves the joined laps and moves on to
 * GPS reception for the same header. A failure saves the partial laps and reports false for this
 * bit.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Locale;

class WatchDataForQW3475LogReceiver$14 extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener{
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        WatchDataForQW3475LogReceiver$14(final WatchDataForQW3475LogReceiver receiver, WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser,
                                            WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
            this.receiver = receiver;
            this.actLogHeaderParser = actLogHeaderParser;
            this.callback = callback;
        }

        @Override
        public boolean hasNextBlock(byte[] data) {
            // Same look-ahead test as for activity log blocks, here against the lap list: this
            // block's payload plus the list's sum must stay below getTotalLapDataSize and the
            // block must name a next one.
            WatchDataForQW3475LogReceiver$BlockDataParser blockParser = new WatchDataForQW3475LogReceiver$BlockDataParser(data, false);
            int totalReceivedDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(receiver.mCurrentActLapBlockDataParserList);
            return (totalReceivedDataSize + blockParser.getEnabledData().length < actLogHeaderParser.getTotalLapDataSize()) && blockParser.hasNextBlock();
        }

        @Override
        public void onFinish(boolean success, byte[] data) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() " +
                    "onFinish success="+success);
            if (success) {
                final WatchDataForQW3475LogReceiver$BlockDataParser blockParser = new WatchDataForQW3475LogReceiver$BlockDataParser(data, false);
                // Lap payload adds to the same mTransDataLength as activity log blocks, so that
                // counter grows across both steps.
                receiver.mTransDataLength += blockParser.getEnabledData().length;
                receiver.mCurrentActLapBlockDataParserList.add(blockParser);
                final CasioLibDBHelper$WatchDataForInterruptionInfo info = new CasioLibDBHelper$WatchDataForInterruptionInfo();
                info.mModuleId = receiver.mModuleId;
                // 3: activity lap data
                info.mDataType = 3;
                // mDataNum is the block's position within the lap list alone, as returned by
                // indexOf.
                info.mDataNum = receiver.mCurrentActLapBlockDataParserList.indexOf(blockParser);
                info.mData = data;
                receiver.getDBHelper().insertWatchDataForInterruptionInfo(info);
                int totalReceivedDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(receiver.mCurrentActLapBlockDataParserList);
                // Stops when the received lap bytes reach the total or the block has no next
                // address; e.g. total 1024 with 1024 received stops even if a next address is set.
                if (totalReceivedDataSize < actLogHeaderParser.getTotalLapDataSize() &&
                        blockParser.hasNextBlock()) {
                    // The same listener is reused, so each further lap block returns here.
                    receiver.startReceiveData(this, (byte) 32, blockParser.getNextBlockAddress(),
                            4096, 512, true);
                } else {
                    // All lap payloads are joined in list order and saved as act_log<n>lap, with n
                    // the bit plus one.
                    final byte[] newData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(receiver.mCurrentActLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(receiver.mGattClientService, newData,
                            receiver.mDeviceType, receiver.mWatchDataType, receiver.getFileNamePrefix(),
                            receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "act_log%dlap", actLogHeaderParser.getBit() + 1), true));
                    // GPS reception for the same header comes next; the callback still waits for
                    // the later steps.
                    receiver.startReceiveGpsData(actLogHeaderParser, callback);
                }
            } else {
                // The partial lap data is saved with the failed flag and only this bit is reported
                // false; GPS reception does not start.
                final byte[] newData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(receiver.mCurrentActLapBlockDataParserList);
                WatchDataManager.saveNewBinaryData(receiver.mGattClientService, newData,
                        receiver.mDeviceType, receiver.mWatchDataType, receiver.getFileNamePrefix(),
                        receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "act_log%dlap", actLogHeaderParser.getBit() + 1), false));
                callback.onFinish(actLogHeaderParser.getBit(), false);
            }
        }
    }
