/*
 * Prepares a GPS log transfer with a shorter version of the same message state machine: it checks
 * the watch's start state and closes on refusals, timeouts or failure reasons. There is no user
 * prompt and no parameter exchange. Message 50 ends the preparation at once with onFinish(true).
 * The handler stops handling messages once it has finished or started a close sequence.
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

class WatchDataForQW3475LogReceiver$21 extends Handler {
	private boolean mClose;
	final WatchDataForQW3475LogReceiver outer;
	final WatchDataForQW3475LogReceiver$IOnFinishListener callback;

	WatchDataForQW3475LogReceiver$21(final WatchDataForQW3475LogReceiver receiver, final Looper looper, final WatchDataForQW3475LogReceiver$IOnFinishListener listener) {
		super(looper);
		mClose = false;
		this.outer = receiver;
		this.callback = listener;
	}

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
			case 5: {
				outer.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromStartState());
				// Arms the normal-abort timeout that message 54 cancels when a start state
				// arrives.
				sendEmptyMessageDelayed(98, WatchDataForQW3475LogReceiver.WAIT_WATCH_TIMEOUT_TIME);
				break;
			}
			case 50: {
				// Marks the handler closed before reporting success, so no later message can start
				// a close sequence.
				mClose = true;
				callback.onFinish(true);
				break;
			}
			case 59: {
				RemoteCasioWatchFeaturesService$ConvoyData data3 = null;
				if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
					data3 = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
				}
				if (data3 == null || data3.getKindOfData() != 3) {
					Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
					sendEmptyMessage(99);
					return;
				}
				// A no-issue reason is recorded as ABORT and closed normally. Other reasons close
				// abnormally with no result set.
				if (data3.isFailReasonNoIssue()) {
					outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
				}
				mClose = true;
				outer.startCloseSequence(callback, data3.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, false);
				return;
			}
			case 98: {
				Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt normal.");
				mClose = true;
				outer.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
				outer.startCloseSequence(callback, WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL, true);
				return;
			}
			case 99: {
				Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt abnormal.");
				mClose = true;
				outer.startCloseSequence(callback, WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, true);
				break;
			}
			case 54: {
				removeMessages(98);
				RemoteCasioWatchFeaturesService$ConvoyData data = null;
				if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
					data = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
				}
				if (data == null || data.getKindOfData() != 0) {
					Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
					sendEmptyMessage(99);
					return;
				}
				outer.mResultInfo.setStartStateReason(data.getStartReason());
				// A start state of 0 keeps waiting for the start transaction without queuing a
				// close.
				if (data.getStartState() == 0) {
					Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
					return;
				}
				final byte startReason = data.getStartReason();
				// Only reasons 1 and 2 notify the app. For example, when the stored warning time
				// is not today, it is moved to now and true is passed, so the flag is true at most
				// once per day.
				if (startReason == 1 || startReason == 2) {
					final WatchInfo watchInfo = outer.getWatchInfo();
					final boolean todayOnGtsTime = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo$TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
					if (!todayOnGtsTime) {
						watchInfo.setTime(WatchInfo$TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
						outer.updateWatchInfo(watchInfo);
					}
					Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + todayOnGtsTime);
					outer.notifyWatchDataTransmitCompleted(false, !todayOnGtsTime, startReason);
				}
				// Any start state other than 0 ends in a normal ABORT close through 98, whatever
				// the reason.
				sendEmptyMessage(98);
				return;
			}
		}
	}
}
