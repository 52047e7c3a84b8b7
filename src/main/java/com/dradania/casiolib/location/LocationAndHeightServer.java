/*
 * Holds the device of one connection and only logs on configuration and on close. Its static
 * calcDistanceAndAzimuth gives the great-circle distance and the initial bearing between two
 * latitude and longitude points on a sphere of radius EARTH_RADIUS.
 */
package com.dradania.casiolib.location;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Location and height server of a watch, and the distance calculation of the location servers.
 */
public class LocationAndHeightServer implements ICasioLibServer {

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final BluetoothDevice mDevice;

    public LocationAndHeightServer(GattClientService service, ConnectWatchClient connectWatchClient, BluetoothDevice device) {
        // Only the device is kept; the service and client are not stored.
        mDevice = device;
    }

    /**
     * Great-circle distance (haversine) and initial bearing from point 1 to point 2.
     *
     * @param lat1 latitude of point 1 in degrees
     * @param lng1 longitude of point 1 in degrees
     * @param lat2 latitude of point 2 in degrees
     * @param lng2 longitude of point 2 in degrees
     * @return distance in metres and bearing in degrees
     */
    public static LocationAndHeightServer$DistanceAndAzimuthResult calcDistanceAndAzimuth(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaPhi = Math.toRadians(lat2 - lat1);
        double deltaLambda = Math.toRadians(lng2 - lng1);

        // a is the square of half the chord between the points and lies in [0, 1]; c is the
        // central angle in radians. Example: from (0, 0) to (0, 1), a ≈ 7.615e-5 and c ≈ 0.017453,
        // so the distance is about 6371000 × 0.017453 ≈ 111195 m.
        double a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // y and x are the east and north parts of the starting direction. For the same example y ≈
        // 0.017452 and x = 0, so atan2 gives 90°, due east.
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);

        LocationAndHeightServer$DistanceAndAzimuthResult result = new LocationAndHeightServer$DistanceAndAzimuthResult();
        result.mDistance = EARTH_RADIUS * c;
        // atan2 returns degrees in (-180, 180]. Adding 360 and taking the remainder maps -90 to
        // 270 and leaves 90 at 90. Equal points give y = x = 0, so the distance is 0 and the
        // bearing is 0.
        result.mAzimuth = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        return result;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        Log.d(Log$Tag.OTHER, "LocationAndHeightServer onFinishedConfiguration() device=" + mDevice + ", connectType=" + connectType);
    }

    @Override
    public void close() {
        Log.d(Log$Tag.OTHER, "LocationAndHeightServer close() device=" + mDevice);
    }
}
