package com.dradania.casiolib.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Sends the distance between consecutive GPS fixes. The first fix only sets the baseline.
 */
class RunModeLocationServer$4 implements LocationListener {

	final RunModeLocationServer server;

	private Location mBeforeLocation;

	RunModeLocationServer$4(RunModeLocationServer runModeLocationServer) {
		server = runModeLocationServer;
		mBeforeLocation = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - onLocationChanged() provider=" + location.getProvider() + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());

		if (mBeforeLocation != null) {
			server.requestWriteWfsLocationServiceForRunModeRunningDistance(location, mBeforeLocation);
		}

		// keep a copy of the location for the next distance
		mBeforeLocation = new Location(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - onStatusChanged()");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - onProviderEnabled()");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - onProviderDisabled()");
		// After this, no fixes arrive until requestLocationUpdates runs again, and the server
		// state is left unchanged.
		server.mLocationManager.removeUpdates(this);
	}
}
