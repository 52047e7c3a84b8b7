package com.dradania.casiolib.location;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;

/**
 * Removes itself on the first write result, so it handles exactly one response. A status of 0 is
 * reported as success.
 */
class RunModeLocationServer$3 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {

	final RunModeLocationServer server;

	RunModeLocationServer$3(RunModeLocationServer runModeLocationServer) {
		super();
		server = runModeLocationServer;
	}

	@Override
	public void onWriteLocationServiceForRunMode(int status) {
		server.mWatchFeaturesService.removeListener(this);
		server.notifyRunModeLocationServerWriteRunningDistance(status == 0);
	}
}
