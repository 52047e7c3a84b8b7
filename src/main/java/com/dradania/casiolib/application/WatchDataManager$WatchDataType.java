/*
 * Kinds of watch data; each one selects its own debug mode for raw dumps.
 */
package com.dradania.casiolib.application;

/**
 * Kinds of data a watch sends.
 */
public enum WatchDataManager$WatchDataType {
    ACTIVITY_AND_GPS_LOG_QW3475,
    ACTIVITY_AND_GPS_LOG_QW3481
}
