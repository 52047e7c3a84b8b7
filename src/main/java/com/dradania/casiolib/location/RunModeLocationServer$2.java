package com.dradania.casiolib.location;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.TimerTask;

/**
 * Demo timer task that sends a running distance of 10 on each run while the demo preference is on.
 * If the preference is turned off, it keeps running but writes nothing.
 */
class RunModeLocationServer$2 extends TimerTask {
	final RunModeLocationServer server;

	RunModeLocationServer$2(RunModeLocationServer runModeLocationServer) {
		super();
		server = runModeLocationServer;
	}

	@Override
	public void run() {
		boolean isDemoMode = CasioLibPrefs.isUseDemoRunLocation(server.mService.getApplicationContext());
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - run() isDemoLocation = " + isDemoMode);
		if (isDemoMode) {
			Log.d(Log$Tag.OTHER, "RunModeLocationServer - Do DemoLocationTask");
			server.mWatchFeaturesService.writeCasioLocationServiceForRunMode(RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 5, 10));
		}
	}
}
