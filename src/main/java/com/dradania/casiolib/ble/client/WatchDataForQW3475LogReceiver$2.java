/*
 * Starts the log-loading connection task. It keeps the connection token, starts a dedicated
 * handler thread and stores its looper on the receiver, and registers the receiver's watch-data
 * and feature listeners. It then records the watch name and a start time, and finally asks for a
 * live check.
 */
package com.dradania.casiolib.ble.client;

import android.os.HandlerThread;
import android.text.format.DateFormat;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$2 extends ConnectWatchClient$ConnectionProcessTokenTask {
	final WatchDataForQW3475LogReceiver outer;

	WatchDataForQW3475LogReceiver$2(final WatchDataForQW3475LogReceiver receiver) {
		this.outer = receiver;
	}

	@Override
	protected void run(final ConnectWatchClient$ConnectionProcessToken aConnectionProcessToken) {
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() run");
		outer.mConnectionProcessToken = aConnectionProcessToken;
		// The thread is started before getLooper is called, because a HandlerThread only has a
		// looper once it runs.
		final HandlerThread handlerThread = new HandlerThread("watchdata-qw3475-receiver-handler");
		handlerThread.start();
		outer.mHandlerThreadLooper = handlerThread.getLooper();

		// Add Listener
		outer.mGattClientService.addWatchDataUserInterface(outer.mWatchDataUserInterface);
		outer.mWatchFeaturesService.addListener(outer.mWatchFeatureServiceListener);

		// Set Member
		outer.mWatchName = outer.getWatchInfo().getName();

		// Set start time
		outer.mStartTimeStr = DateFormat.format("yyyyMMddHHmm", TimeCorrectInfo.getCommonCalendar()).toString();

		// Start live check
		outer.requestLiveCheck();
	}
}
