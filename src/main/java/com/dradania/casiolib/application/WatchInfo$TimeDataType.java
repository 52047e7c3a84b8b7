package com.dradania.casiolib.application;

/**
 * Times stored per watch.
 */
public enum WatchInfo$TimeDataType {
    /**
     * Last time the app told the user that the watch's log and point memory is nearly full.
     */
    NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP
}
