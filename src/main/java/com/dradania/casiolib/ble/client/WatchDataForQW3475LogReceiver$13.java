/*
 * Receives activity log data block by block for one log entry. Each good block is parsed, added to
 * the receiver's activity log block list, counted into mTransDataLength and stored in the
 * database. Then this same listener either requests the next block, or, once the header's total
 * log size is reached or the block names no next one, saves the joined payload as a file and
 * starts activity lap reception. On failure the partial payload is saved with the failed suffix
 * and the callback gets this bit with false.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Locale;

class WatchDataForQW3475LogReceiver$13 extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener{
        final WatchDataForQW3475LogReceiver receiver;
        final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
        final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
        WatchDataForQW3475LogReceiver$13(final WatchDataForQW3475LogReceiver receiver,
                                            WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser,
                                            WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
            this.receiver = receiver;
            this.actLogHeaderParser = actLogHeaderParser;
            this.callback = callback;
        }

        @Override
        public boolean hasNextBlock(byte[] data) {
            // Adds this block's payload to the sum already in the list, matching the test onFinish
            // makes after appending the block. Example: list holds 1000 bytes, this block 512,
            // total 2048: 1512 < 2048, so the result is true only if the block also names a next
            // one.
            WatchDataForQW3475LogReceiver$BlockDataParser blockParser = new WatchDataForQW3475LogReceiver$BlockDataParser(data, false);
            int totalReceivedDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(receiver.mCurrentActLogBlockDataParserList);
            return (totalReceivedDataSize + blockParser.getEnabledData().length < actLogHeaderParser.getTotalLogDataSize()) && blockParser.hasNextBlock();
        }

        @Override
        public void onFinish(boolean success, byte[] data) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() " +
                    "onFinish success="+success);
            if (success) {
                final WatchDataForQW3475LogReceiver$BlockDataParser blockParser = new WatchDataForQW3475LogReceiver$BlockDataParser(data, false);
                // Payload bytes are counted, as in the total; a null block counts as zero.
                receiver.mTransDataLength += blockParser.getEnabledData().length;
                receiver.mCurrentActLogBlockDataParserList.add(blockParser);
                final CasioLibDBHelper$WatchDataForInterruptionInfo info = new CasioLibDBHelper$WatchDataForInterruptionInfo();
                info.mModuleId = receiver.mModuleId;
                // 2: activity log data
                info.mDataType = 2;
                // mDataNum is the block's position in the activity log list as returned by
                // indexOf, which gives the first element equal to it.
                info.mDataNum = receiver.mCurrentActLogBlockDataParserList.indexOf(blockParser);
                info.mData = data;
                receiver.getDBHelper().insertWatchDataForInterruptionInfo(info);
                int totalReceivedDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(receiver.mCurrentActLogBlockDataParserList);
                // Both must hold to fetch more: reaching the header total stops even if a next
                // address is named, and a block with no next address stops even if bytes are
                // short. Example: total 2048 with 2048 received stops.
                if ((totalReceivedDataSize < actLogHeaderParser.getTotalLogDataSize()) &&
                        blockParser.hasNextBlock()) {
                    // This listener is passed again, so the next block's result returns to this
                    // onFinish and the list keeps growing until the test above fails.
                    receiver.startReceiveData(this, (byte) 31, blockParser.getNextBlockAddress(),
                            4096, 512, true);
                } else {
                    // All payloads in the list are joined in order and saved with the success
                    // suffix, named with the one-based bit, e.g. bit 0 gives act_log1data.
                    final byte[] newData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(receiver.mCurrentActLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(receiver.mGattClientService, newData,
                            receiver.mDeviceType, receiver.mWatchDataType, receiver.getFileNamePrefix(),
                            receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "act_log%ddata", actLogHeaderParser.getBit() + 1), true));
                    // Lap data for the same entry starts at the header's first lap address; the
                    // callback is passed on, so it is told only after the later steps.
                    receiver.startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
                }
            } else {
                // The bytes collected so far are saved with the suffix flag false before false is
                // reported for this bit; no lap or GPS step follows.
                final byte[] newData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(receiver.mCurrentActLogBlockDataParserList);
                WatchDataManager.saveNewBinaryData(receiver.mGattClientService, newData,
                        receiver.mDeviceType, receiver.mWatchDataType, receiver.getFileNamePrefix(),
                        receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "act_log%ddata", actLogHeaderParser.getBit() + 1), false));
                callback.onFinish(actLogHeaderParser.getBit(), false);
            }
        }
    }
