package com.dradania.casiolib.ble.client;

/**
 * Reports a finished preparation to the enclosing object's callback as not successful. It ignores
 * the success flag and passes the received data, or null when none was kept.
 */
class WatchDataForQW3475LogReceiver$22$1 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
	final WatchDataForQW3475LogReceiver$22 owner;

	WatchDataForQW3475LogReceiver$22$1(final WatchDataForQW3475LogReceiver$22 parent) {
		this.owner = parent;
	}

	@Override
	public void onFinish(final boolean success) {
		owner.callback.onFinish(false, (owner.mReceiveData == null) ? null : owner.mReceiveData.getAllData());
	}
}
