package com.dradania.casiolib.location;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;

/**
 * Forwards the command byte from a run-mode location notification. The server holds it until
 * configuration finishes.
 */
class RunModeLocationServer$1 extends RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {

	final RunModeLocationServer server;

	RunModeLocationServer$1(RunModeLocationServer runModeLocationServer) {
		super();
		server = runModeLocationServer;
	}

	@Override
	public void onChangedLocationServiceForRunMode(byte[] locationServiceForRunMode) {
		byte command = RemoteCasioWatchFeaturesService.getLocationServiceForRunModeCommand(locationServiceForRunMode);
		server.onReceiveLocationServiceForRunModeCommand(command);
	}
}
