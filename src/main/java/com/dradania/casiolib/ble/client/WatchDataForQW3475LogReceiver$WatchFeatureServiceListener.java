/*
 * Receives watch feature-service callbacks during the log transfer and turns each one into a
 * message on the receiver's current handler. Incoming convoy and data-request notifications are
 * mapped from their kind or command to a message code. Write-completion callbacks instead consume
 * a code that the caller registered before starting the write. Those pending codes live in one CCC
 * slot and two FIFO lists, all guarded by one lock, so each set call must come before the write
 * whose completion it labels. The value 99 means no pending code, and it is also the message
 * posted when a write reports failure.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.List;

class WatchDataForQW3475LogReceiver$WatchFeatureServiceListener
	extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {

	/**
	 * Owning receiver. Only its mCurrentHandler is read here, at the time of each callback, so
	 * replacing that handler redirects all later messages.
	 */
	final WatchDataForQW3475LogReceiver receiver;

	/**
	 * Single pending code for the next CCC write completion. A new set overwrites a code that was
	 * never consumed, and reading it resets the slot to 99.
	 */
	private volatile int mOneTimeWriteCccCallbackMsg = 99;
	/**
	 * FIFO of codes for data-request writes, one entry for each expected completion, consumed
	 * oldest first.
	 */
	private final List mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList();
	/**
	 * FIFO of codes for convoy writes, with the same queueing scheme as the data-request list.
	 */
	private final List mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList();
	/**
	 * One lock guards the CCC slot and both lists.
	 */
	private final Object mCallbackMsgLock = new Object();

	WatchDataForQW3475LogReceiver$WatchFeatureServiceListener(WatchDataForQW3475LogReceiver watchDataForQW3475LogReceiver) {
		super();
		receiver = watchDataForQW3475LogReceiver;
	}

	private void callHandler(int state, int msg) {
		callHandler(state, msg, null);
	}

	/**
	 * Posts msg when state is 0, with obj attached if one is given; any other state posts 99
	 * instead. Any queued 99 is removed first, so an older failure message is dropped before the
	 * new message is queued. When there is no current handler the call does nothing.
	 */
	private void callHandler(int state, int msg, Object obj) {
		Handler handler;
		if (msg == 99) {
			Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - callHandler interrupt abnormal.");
		}
		handler = receiver.mCurrentHandler;
		if (handler != null) {
			handler.removeMessages(99);
			if (state == 0) {
				if (obj == null) {
					handler.sendEmptyMessage(msg);
				} else {
					handler.sendMessage(handler.obtainMessage(msg, obj));
				}
			} else {
				Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver is failed. what=" + msg);
				handler.sendEmptyMessage(99);
			}
		}
	}

	/**
	 * Returns and clears the pending CCC code, so a second call before another set returns 99.
	 */
	public int getOneTimeWriteCccCallbackMsg() {
		int oneTimeCallbackMsg = 99;
		synchronized (mCallbackMsgLock) {
			oneTimeCallbackMsg = mOneTimeWriteCccCallbackMsg;
			mOneTimeWriteCccCallbackMsg = 99;
		}
		return oneTimeCallbackMsg;
	}

	/**
	 * Pops the oldest queued convoy code, or returns 99 when the list is empty.
	 */
	public int getOneTimeWriteConvoyCallbackMsg() {
		int msg = 99;
		synchronized (mCallbackMsgLock) {
			if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
				msg = ((Integer) mOneTimeWriteConvoyCallbackMsgMsgList.remove(0)).intValue();
			}
		}
		return msg;
	}

	public int getOneTimeWriteDataRequestSPCallbackMsg() {
		int msg = 99;
		synchronized (mCallbackMsgLock) {
			if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
				msg = ((Integer) mOneTimeWriteDataRequestSPCallbackMsgList.remove(0)).intValue();
			}
		}
		return msg;
	}

	@Override
	public void onChangedConvoy(byte[] convoy) {
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHaxString(convoy));
		RemoteCasioWatchFeaturesService$ConvoyData convoyData = new RemoteCasioWatchFeaturesService$ConvoyData(convoy);
		// map the kind of convoy data to a handler message
		int type = 99;
		// Kinds not listed leave type at 99, which is still posted with the parsed data attached;
		// for example, kind 5 posts 57 and kind 1 posts 99.
		switch (convoyData.getKindOfData()) {
			case 0:
				type = 54;
				break;
			case 3:
				type = 59;
				break;
			case 4:
				type = 55;
				break;
			case 5:
				type = 57;
				break;
			case 6:
				type = 56;
				break;
			case 7:
				type = 58;
				break;
		}
		callHandler(0, type, convoyData);
	}

	@Override
	public void onChangedDataRequestSP(byte command, byte category, int address, int size) {
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedDataRequestSP commands=" + command + ", categories=" + category);
		// map the command to a handler message
		int type = 99;
		// Commands that are not listed post 99, and address and size are not used here; for
		// example, command 7 posts 51.
		switch (command) {
			case 0:
				type = 50;
				break;
			case 6:
				type = 52;
				break;
			case 7:
				type = 51;
				break;
			case 9:
				type = 53;
				break;
		}
		callHandler(0, type);
	}

	@Override
	public void onWriteConvoy(int state) {
		// Unlike the CCC callbacks, this one posts even when no code was queued, in which case 99
		// goes to the handler.
		int msg = getOneTimeWriteConvoyCallbackMsg();
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoy state=" + state + ", msg=" + msg);
		callHandler(state, msg);
	}

	@Override
	public void onWriteConvoyCcc(int state) {
		int msg = getOneTimeWriteCccCallbackMsg();
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoyCcc state=" + state + ", msg=" + msg);
		// A CCC write with no registered code posts nothing.
		if (msg != 99) {
			callHandler(state, msg);
		}
	}

	@Override
	public void onWriteDataRequestSP(int state) {
		int msg = getOneTimeWriteDataRequestSPCallbackMsg();
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSP state=" + state + ", msg=" + msg);
		// message 6 is always treated as a success
		if (msg == 6) {
			state = 0;
		}
		callHandler(state, msg);
	}

	@Override
	public void onWriteDataRequestSPCcc(int state) {
		// Shares the one CCC slot with onWriteConvoyCcc, so only one pending CCC write of either
		// kind can be labelled at a time.
		int msg = getOneTimeWriteCccCallbackMsg();
		Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSPCcc state=" + state + ", msg=" + msg);
		if (msg != 99) {
			callHandler(state, msg);
		}
	}

	/**
	 * Overwrites the slot rather than queueing.
	 */
	public void setOneTimeWriteCccCallbackMsg(int msg) {
		synchronized (mCallbackMsgLock) {
			mOneTimeWriteCccCallbackMsg = msg;
		}
	}

	/**
	 * Appends to the queue; this must happen before the matching write so that its completion
	 * finds the code.
	 */
	public void setOneTimeWriteConvoyCallbackMsg(int msg) {
		synchronized (mCallbackMsgLock) {
			mOneTimeWriteConvoyCallbackMsgMsgList.add(Integer.valueOf(msg));
		}
	}

	/**
	 * Appends to the queue; this must happen before the matching write so that its completion
	 * finds the code.
	 */
	public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
		synchronized (mCallbackMsgLock) {
			mOneTimeWriteDataRequestSPCallbackMsgList.add(Integer.valueOf(msg));
		}
	}
}
