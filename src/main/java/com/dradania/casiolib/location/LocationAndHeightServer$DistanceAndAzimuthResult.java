package com.dradania.casiolib.location;

/**
 * Great-circle distance and initial bearing between two points.
 */
public class LocationAndHeightServer$DistanceAndAzimuthResult {
    /**
     * Distance in metres.
     */
    public double mDistance;
    /**
     * Initial bearing from the first point to the second, in degrees clockwise from north
     * [0, 360).
     */
    public double mAzimuth;
}
