package com.dradania.casiolib.ble.client;

/**
 * Handles a finished close. It records USER_STOP when the receiver saw a user cancel and ABORT
 * otherwise, then reports failure with the received data, or null when none was kept.
 */
class WatchDataForQW3475LogReceiver$22$2 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
	final WatchDataForQW3475LogReceiver$22 owner;

	WatchDataForQW3475LogReceiver$22$2(final WatchDataForQW3475LogReceiver$22 parent) {
		this.owner = parent;
	}

	@Override
	public void onFinish(final boolean success) {
		// The success argument is not read, so the result depends only on mUserCanceled.
		owner.receiver.mResultInfo.setSequenceResult(owner.receiver.mUserCanceled ? WatchDataSequenceResultInfo$SequenceResult.USER_STOP : WatchDataSequenceResultInfo$SequenceResult.ABORT);
		owner.callback.onFinish(false, (owner.mReceiveData == null) ? null : owner.mReceiveData.getAllData());
	}
}
