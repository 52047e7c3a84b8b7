/*
 * Drives the steps that prepare a watch data transfer as a message-driven state machine on the
 * given looper. It asks the watch for its start state, checks and records each convoy reply, and,
 * when not already configured, asks the user to accept or cancel. It then writes the connection
 * parameters and reads the current parameters until the MTU and current parameter data can be
 * stored. Success ends with callback.onFinish(true). Every failure, timeout or refusal ends in
 * startCloseSequence, and after that the handler ignores all further messages.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo$TimeDataType;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$20 extends Handler {
	/**
	 * Set before any close sequence starts, so late replies or timeouts cannot start a second
	 * close or a second callback.
	 */
	private boolean mClose;
	final WatchDataForQW3475LogReceiver outer;
	final WatchDataForQW3475LogReceiver$IOnFinishListener callback;

	WatchDataForQW3475LogReceiver$20(final WatchDataForQW3475LogReceiver receiver, final Looper looper, final WatchDataForQW3475LogReceiver$IOnFinishListener listener) {
		super(looper);
		mClose = false;
		this.outer = receiver;
		this.callback = listener;
	}

	/**
	 * Set when the user accepts the transfer. It makes the next message 55 write the Android
	 * connection parameter instead of the current-parameter request.
	 */
	private boolean mWriteConvoyConnectionParameterNotChange;
	/**
	 * Set when the current-parameter request is written. It makes the next valid message 56 write
	 * its data back once instead of finishing.
	 */
	private boolean mWriteConvoyCurrentParameter2All0;

	@Override
	public void handleMessage(final Message message) {
		if (mClose) {
			return;
		}

		final Object obj = message.obj;
		switch (message.what) {
			default: {
				return;
			}
			case 1: {
				outer.requestWriteConvoyCcc(true);
				break;
			}
			case 3: {
				outer.requestWriteDataRequestSP((byte) 0, (byte) 28);
				break;
			}
			case 5: {
				outer.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromStartState());
				// Arms a normal-abort timeout that message 54 removes when a start state arrives.
				// Without a reply the sequence closes as aborted.
				sendEmptyMessageDelayed(98, WatchDataForQW3475LogReceiver.WAIT_WATCH_TIMEOUT_TIME);
				break;
			}
			case 50: {
				if (!outer.mOnConfiguration) {
					Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataUpdateAsked()");
					outer.mGattClientService.notifyWatchDataTransmitAsked(outer.mDevice, outer.mWatchDataType);
					// Waits for the user. Message 91 accepts and 92 cancels, but only while this
					// timeout is still pending; otherwise message 90 closes.
					sendEmptyMessageDelayed(90, WatchDataForQW3475LogReceiver.USER_REQUEST_TIMEOUT_TIME);
					return;
				}
				// Transfer accepted: keep the connection parameter before switching it
				outer.notifyWatchDataTransmitProgress(0, false);
				mWriteConvoyConnectionParameterNotChange = true;
				outer.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromConnectionParameterForNotChange());
				break;
			}
			case 54: {
				removeMessages(98);
				RemoteCasioWatchFeaturesService$ConvoyData data = null;
				if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
					data = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
				}
				// Kind 0 marks a start-state reply. Anything else, or a missing object, closes
				// abnormally through 99.
				if (data == null || data.getKindOfData() != 0) {
					Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid start state data.");
					sendEmptyMessage(99);
					return;
				}
				outer.mResultInfo.setStartStateReason(data.getStartReason());
				// A start state of 0 means the watch may send. No close is queued, and the
				// sequence waits for the next message.
				if (data.getStartState() == 0) {
					Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
					return;
				}
				final byte startReason = data.getStartReason();
				// Other refusal reasons close without notifying the app.
				if (startReason != 1 && startReason != 2) {
					sendEmptyMessage(98);
					return;
				}
				final WatchInfo watchInfo = outer.getWatchInfo();
				final boolean todayOnGtsTime = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo$TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
				// The second argument of the notify call is true only when the stored warning time
				// was not today, and that time then moves to now. So a second refusal on the same
				// day passes false.
				if (!todayOnGtsTime) {
					watchInfo.setTime(WatchInfo$TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
					outer.updateWatchInfo(watchInfo);
				}
				Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + todayOnGtsTime);
				outer.notifyWatchDataTransmitCompleted(false, !todayOnGtsTime, startReason);
				sendEmptyMessage(98);
				break;
			}
			case 55: {
				RemoteCasioWatchFeaturesService$ConvoyData aConvoyData;
				if (mWriteConvoyConnectionParameterNotChange) {
					mWriteConvoyConnectionParameterNotChange = false;
					outer.mIsNeedChangeConnectionParameterOnCloseSequence = true;
					// Sets the flag so the close sequence later restores the connection parameter.
					// The 15000 passed here is not interpreted.
					aConvoyData = RemoteCasioWatchFeaturesService$ConvoyData.createFromConnectionParameterForAndroid(15000);
				}
				else {
					mWriteConvoyCurrentParameter2All0 = true;
					// Reached on any 55 after the first one that follows acceptance. It requests
					// the current parameters and marks that the reply must be written back.
					aConvoyData = RemoteCasioWatchFeaturesService$ConvoyData.createFromCurrentParameter2();
				}
				outer.requestWriteConvoy(aConvoyData);
				break;
			}
			case 56: {
				RemoteCasioWatchFeaturesService$ConvoyData data = null;
				if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
					data = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
				}
				// Accepts only kind 6 with a positive MTU and a non-negative sector size. A sector
				// size of 0 passes.
				if (data == null || data.getKindOfData() != 6 || data.getCurrentParameterMtuSize() <= 0 || data.getCurrentParameterDataSizeOf1Sector() < 0L) {
					Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
					sendEmptyMessage(99);
					return;
				}
				outer.mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
				if (mWriteConvoyCurrentParameter2All0) {
					mWriteConvoyCurrentParameter2All0 = false;
					// Writes the received data back once. The next valid 56 then clears nothing
					// and completes the sequence.
					outer.requestWriteConvoy(data);
					return;
				}
				// Stores the current parameter data for later steps and reports SUCCESS. This is
				// the only path that calls onFinish(true).
				outer.mCurrentParameterData = data;
				outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.SUCCESS);
				callback.onFinish(true);
				return;
			}
			case 59: {
				RemoteCasioWatchFeaturesService$ConvoyData data = null;
				if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
					data = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
				}
				// Kind 3 marks a fail-reason reply. A no-issue reason closes normally as ABORT,
				// while any other reason closes abnormally and leaves the result unset.
				if (data == null || data.getKindOfData() != 3) {
					Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
					sendEmptyMessage(99);
					return;
				}
				if (data.isFailReasonNoIssue()) {
					outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
				}
				mClose = true;
				outer.startCloseSequence(callback, data.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, false);
				return;
			}
			case 90: {
				Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
				// Reports the transfer as not done with reason -1, then closes normally as ABORT
				// through 98.
				outer.notifyWatchDataTransmitCompleted(false, false, -1);
				sendEmptyMessage(98);
				return;
			}
			case 91: {
				if (!hasMessages(90)) {
					// Ignored unless the user prompt is still pending, so an accept after the
					// timeout has no effect.
					return;
				}
				removeMessages(90);
				// Transfer accepted: keep the connection parameter before switching it
				outer.notifyWatchDataTransmitProgress(0, false);
				mWriteConvoyConnectionParameterNotChange = true;
				outer.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromConnectionParameterForNotChange());
				break;
			}
			case 92: {
				if (!hasMessages(90)) {
					return;
				}
				// Marks USER_CANCEL before closing, so this result is the one left set.
				outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.USER_CANCEL);
				removeMessages(90);
				mClose = true;
				outer.startCloseSequence(callback, WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL, true);
				return;
			}
			case 98: {
				Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt normal.");
				mClose = true;
				outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
				outer.startCloseSequence(callback, WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL, true);
				return;
			}
			case 99: {
				Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
				mClose = true;
				// Unlike 98, it sets no sequence result before closing.
				outer.startCloseSequence(callback, WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, true);
				return;
			}
		}
	}
}
