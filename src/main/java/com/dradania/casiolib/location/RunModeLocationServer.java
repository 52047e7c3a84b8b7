/*
 * Answers run-mode location requests from a connected watch by writing GPS distances back to it.
 * Commands arrive through a feature-service listener. Any command that comes before
 * onFinishedConfiguration is held, only the latest one, and is replayed once configuration ends. A
 * start command replies 3 and then either begins GPS updates or, in demo mode, may schedule a
 * repeating fixed-distance write; without GPS it replies 4. Each new fix writes the distance from
 * the previous fix. A stop command or close tears down both the updates and the schedule, and
 * state changes are recorded and forwarded to the GattClientService.
 */
package com.dradania.casiolib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.TimerTask;

public class RunModeLocationServer implements ICasioLibServer {

	final GattClientService mService;
	final RemoteCasioWatchFeaturesService mWatchFeaturesService;

	final LocationManager mLocationManager;
	/**
	 * Non-null only while GPS updates are registered; stopLocationUpdate clears it.
	 */
	private LocationListener mLocationListener = null;

	private final ConnectWatchClient mConnectWatchClient;
	/**
	 * Key for the demo polling task, used by schedule and by every cancel call.
	 */
	private String mScheduleType;

	/**
	 * Forwards each run-mode command byte from the watch to
	 * onReceiveLocationServiceForRunModeCommand. It is registered in the constructor and removed
	 * in close.
	 */
	private final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
		@Override
		public void onChangedLocationServiceForRunMode(byte[] locationServiceForRunMode) {
			byte command = RemoteCasioWatchFeaturesService.getLocationServiceForRunModeCommand(locationServiceForRunMode);
			onReceiveLocationServiceForRunModeCommand(command);
		}
	};

	/**
	 * Set once by onFinishedConfiguration and never reset in this class.
	 */
	private boolean mIsFinishedConfiguration = false;
	/**
	 * -1 means no command is held. A later early command overwrites an earlier one, so only the
	 * last one is replayed.
	 */
	private int mCommandBeforeFinishedConfiguration = -1;
	/**
	 * Volatile so that getState on another thread sees the latest value written by
	 * notifyRunModeLocationServerStateUpdated.
	 */
	private volatile RunModeLocationServer$State mState = RunModeLocationServer$State.STOPPED;

	public RunModeLocationServer(GattClientService service, ConnectWatchClient connectWatchClient) {
		mService = service;
		mLocationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		mConnectWatchClient = connectWatchClient;
		mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}

		mScheduleType = ScheduledTaskService.getType("private/demo_location_polling", mConnectWatchClient.getDevice());
	}

	private boolean checkSelfPermission() {
		// Updates from the GPS provider need fine permission; coarse alone is not enough. The
		// value 0 is PackageManager.PERMISSION_GRANTED.
		return ContextCompat.checkSelfPermission(mService, "android.permission.ACCESS_FINE_LOCATION") == 0;
	}

	private boolean isEnableGps() {
		// Permission is checked first, so isProviderEnabled is only consulted when updates could
		// actually be requested.
		if (checkSelfPermission() == false) {
			return false;
		}

		return mLocationManager != null &&
				mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void notifyRunModeLocationServerStateUpdated(RunModeLocationServer$State state) {
		// mState is stored before the service is notified, so getState already returns the new
		// state while that notification runs.
		mState = state;
		mService.notifyRunModeLocationServerStateUpdated(mConnectWatchClient.getDevice(), state);
	}

	final void notifyRunModeLocationServerWriteRunningDistance(boolean isSuccess) {
		mService.notifyRunModeLocationServerWriteRunningDistance(mConnectWatchClient.getDevice(), isSuccess);
	}

	final void onReceiveLocationServiceForRunModeCommand(byte command) {
		Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - onReceiveLocationServiceForRunModeCommand() command=" + ((int) command)
				+ ", finishConfig=" + mIsFinishedConfiguration);

		// keep the command until the configuration has finished
		if(mIsFinishedConfiguration == false){
			mCommandBeforeFinishedConfiguration = command;
			return;
		}

		// Commands other than 0 and 1 are ignored.
		switch (command) {
			case 0: // start
				// Demo mode takes priority over GPS, so it reports STARTED even when GPS is off or
				// permission is missing.
				if (CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext())) {//DemoLocation
					requestWriteWfsLocationServiceForRunMode((byte) 3);
					notifyRunModeLocationServerStateUpdated(RunModeLocationServer$State.STARTED);
					if(CasioLibUtil.isPreAlphaApplication(mService)) {
						// Cancels any earlier demo task first, so repeated start commands do not
						// stack timers.
						mService.cancel(mScheduleType);

						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								boolean isDemoMode = CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
								Log.d(Log$Tag.OTHER, "RunModeLocationServer - run() isDemoLocation = " + isDemoMode);
								if (isDemoMode) {
									Log.d(Log$Tag.OTHER, "RunModeLocationServer - Do DemoLocationTask");
									mWatchFeaturesService.writeCasioLocationServiceForRunMode(RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 5, 10));
								}
							}
						};
						// The first run comes after 5000 ms and then repeats every 5000 ms. Each
						// run rechecks the demo preference and writes a fixed distance of 10, so
						// turning demo off stops the writes without cancelling the task.
						mService.schedule(mScheduleType, task, 5000L, 5000L);

					}
				} else if (isEnableGps() == true) {//GPS
					requestWriteWfsLocationServiceForRunMode((byte) 3);
					notifyRunModeLocationServerStateUpdated(RunModeLocationServer$State.STARTED);
					requestLocationUpdates();
				} else {//Cannot Start
					// Reply 4 tells the watch that start failed, and no updates are requested.
					requestWriteWfsLocationServiceForRunMode((byte) 4);
					notifyRunModeLocationServerStateUpdated(RunModeLocationServer$State.CANNOT_STARTED);
				}
				break;
			case 1: // stop
				// Stop cancels the demo task and the GPS updates together, whichever is active;
				// stopLocationUpdate does nothing when no listener is registered.
				mService.cancel(mScheduleType);
				stopLocationUpdate();
				notifyRunModeLocationServerStateUpdated(RunModeLocationServer$State.STOPPED);
				break;
		}
	}

	@SuppressLint("MissingPermission")
	private void requestLocationUpdates() {
		Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - requestLocationUpdates()");

		// Removes any previous listener, so a second start does not leave two listeners
		// registered.
		stopLocationUpdate();

		// Updates come at most every 100 ms and only after a move of at least 10 m.
		long minimumTime = 100;
		int minimumDistance = 10;

		mLocationListener = new LocationListener() {

			// Previous fix. The first fix only seeds this field, so no distance is written until
			// the second fix arrives.
			private Location mBeforeLocation = null;

			@Override
			public void onLocationChanged(Location location) {
				Log.d(Log$Tag.OTHER, "RunModeLocationServer - onLocationChanged() provider=" + location.getProvider() + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());

				if (mBeforeLocation != null) {
					requestWriteWfsLocationServiceForRunModeRunningDistance(location, mBeforeLocation);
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
				// Unregisters only the framework listener; mLocationListener stays set and the
				// state stays STARTED.
				mLocationManager.removeUpdates(this);
			}
		};
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - requestLocationUpdates() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance);
		// Callbacks run on the service handler's looper, so they are serialized with that
		// handler's work.
		mLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				minimumTime/*[ms]*/,
				minimumDistance/*[m]*/,
				mLocationListener,//LocationListener
				mService.getServiceHandler().getLooper());
	}

	private void requestWriteWfsLocationServiceForRunMode(byte response) {
		Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunMode() command=" + ((int) response));
		// Status replies carry a distance of 0.
		byte[] locationServiceForRunModeValue = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(response, 0);
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(locationServiceForRunModeValue);
	}

	final void requestWriteWfsLocationServiceForRunModeRunningDistance(Location location, Location beforeLocation) {
		LocationAndHeightServer$DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(
				location.getLatitude(), location.getLongitude(), beforeLocation.getLatitude(), beforeLocation.getLongitude());
		Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
		// The int cast truncates toward zero; for example, a distance of 12.9 is sent as 12.
		byte[] locationServiceForRunModeValue = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 5, (int) result.mDistance);
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(locationServiceForRunModeValue);
	}

	private void stopLocationUpdate() {
		if (this.mLocationManager != null && this.mLocationListener != null) {
			Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - stopLocationUpdate()");
			this.mLocationManager.removeUpdates(this.mLocationListener);
			this.mLocationListener = null;
		}
	}

	@Override
	public void close() {
		// Detaching first means no further watch command reaches this object while updates and the
		// schedule are being torn down.
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
		stopLocationUpdate();

		mService.cancel(mScheduleType);
	}

	public RunModeLocationServer$State getState() {
		return mState;
	}

	@Override
	public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindOfConnection) {
		Log.d(Log$Tag.OTHER, "RunModeLocationServer - onFinishedConfiguration() ConnectType=" + connectType + ", KindOfConnection=" + kindOfConnection);
		mIsFinishedConfiguration = true;

		// The held command is not reset after the replay, so another call to this method would
		// replay it again.
		if (mCommandBeforeFinishedConfiguration != -1) {
			onReceiveLocationServiceForRunModeCommand((byte) mCommandBeforeFinishedConfiguration);
		}
	}

	/**
	 * Writes one distance computed from coordinates supplied by the app and reports the write
	 * result through the service. The one-shot listener is added before the write starts, removes
	 * itself on its first onWriteLocationServiceForRunMode call, and maps status 0 to success.
	 */
	public void requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(double latBefore, double lngBefore, double latNow, double lngNow)
	{
		LocationAndHeightServer$DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(
				latBefore, lngBefore, latNow, lngNow);
		Log.d(Log$Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
		byte[] locationServiceForRunModeValue = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 5, (int) result.mDistance);

		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteLocationServiceForRunMode(int status) {
				mWatchFeaturesService.removeListener(this);
				notifyRunModeLocationServerWriteRunningDistance(status == 0);
			}
		});
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(locationServiceForRunModeValue);
	}
}
