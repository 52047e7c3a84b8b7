/*
 * Receives one GPS log as a chain of blocks and writes it to a single binary file when the chain
 * ends. Each received block is parsed, appended to the receiver's shared block list and also
 * stored in the database as interruption data. The same listener is handed back to
 * startReceiveData for each following block, so onFinish runs once per block. The chain stops when
 * the kept payload reaches the header's total or the block has no next block. Then the
 * end-of-transaction runnable runs, while a failed transfer saves what was gathered and reports
 * that log bit as failed.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Locale;

class WatchDataForQW3475LogReceiver$19 extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener {
	final WatchDataForQW3475LogReceiver outer;

	final WatchDataForQW3475LogReceiver$GpsLogHeaderParser gpsLogHeaderParser;
	final Runnable endTransactionSequence;
	final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;

	WatchDataForQW3475LogReceiver$19(final WatchDataForQW3475LogReceiver receiver, final WatchDataForQW3475LogReceiver$GpsLogHeaderParser headerParser, final Runnable endSequence, final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback finishCallback) {
		this.outer = receiver;
		this.gpsLogHeaderParser = headerParser;
		this.endTransactionSequence = endSequence;
		this.callback = finishCallback;
	}

	@Override
	public boolean hasNextBlock(final byte[] transData) {
		final WatchDataForQW3475LogReceiver$BlockDataParser parseData = new WatchDataForQW3475LogReceiver$BlockDataParser(transData, true);
		// Runs before this block is stored, so its own payload is added to the kept total. For
		// example, with 8000 bytes kept, 2000 in this block and a header total of 12000, 10000 <
		// 12000 holds and the result then rests on the block's own next-block flag.
		return WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(outer.mCurrentGpsLogBlockDataParserList) + parseData.getEnabledData().length < gpsLogHeaderParser.getTotalLogDataSize() && parseData.hasNextBlock();
	}

	@Override
	public void onFinish(final boolean isTransComplete, final byte[] receiveData) {
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() onFinish success=" + isTransComplete);

		if (isTransComplete) {
			final WatchDataForQW3475LogReceiver$BlockDataParser parser = new WatchDataForQW3475LogReceiver$BlockDataParser(receiveData, true);
			// Payload bytes are counted, as in the total; a null block counts as zero.
			outer.mTransDataLength += parser.getEnabledData().length;
			outer.mCurrentGpsLogBlockDataParserList.add(parser);

			// 途中データ保存
			final CasioLibDBHelper$WatchDataForInterruptionInfo dataInfo = new CasioLibDBHelper$WatchDataForInterruptionInfo();
			dataInfo.mModuleId = outer.mModuleId;
			dataInfo.mDataType = 5;
			// Records the position of the block just appended, e.g. 0 for the first block. It is
			// saved with data type 5 and the raw, unparsed block bytes.
			dataInfo.mDataNum = outer.mCurrentGpsLogBlockDataParserList.indexOf(parser);
			dataInfo.mData = receiveData;
			outer.getDBHelper().insertWatchDataForInterruptionInfo(dataInfo);

			// Uses the same stop rule as hasNextBlock, now with this block already in the list.
			// Either condition failing ends the chain.
			if (WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(outer.mCurrentGpsLogBlockDataParserList) < gpsLogHeaderParser.getTotalLogDataSize() && parser.hasNextBlock()) {
				// Passes this listener again, so the next block's result comes back to this same
				// onFinish.
				outer.startReceiveData(this
						, (byte) 16
						, parser.getNextBlockAddress()
						, 4096
						, 512
						, true);
			} else {
				// 取得終了
				final byte[] saveData  = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(outer.mCurrentGpsLogBlockDataParserList);
				// The file name part is built from the header bit plus one, so bit 0 gives
				// gps_log1data. True marks a complete log, and the failure path passes false.
				WatchDataManager.saveNewBinaryData(outer.mGattClientService
						, saveData
						, outer.mDeviceType
						, outer.mWatchDataType
						, outer.getFileNamePrefix()
						, outer.getFileNameSuffix(
								String.format(Locale.ENGLISH, "gps_log%ddata", gpsLogHeaderParser.getBit() + 1)
								, true));

				// END_TRANS 送信
				endTransactionSequence.run();
			}
		} else {
			// Saves whatever blocks arrived before the failure, possibly none. It then reports
			// this bit as failed and does not run the end sequence.
			final byte[] saveData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(outer.mCurrentGpsLogBlockDataParserList);
			WatchDataManager.saveNewBinaryData(outer.mGattClientService
					, saveData
					, outer.mDeviceType
					, outer.mWatchDataType
					, outer.getFileNamePrefix()
					, outer.getFileNameSuffix(
							String.format(Locale.ENGLISH, "gps_log%ddata", gpsLogHeaderParser.getBit() + 1)
							, false));

			// GPSログの取得に失敗した場合
			callback.onFinish(gpsLogHeaderParser.getBit(), false);
		}
	}
}
