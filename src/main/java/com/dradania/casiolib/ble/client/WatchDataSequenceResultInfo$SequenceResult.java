/*
 * The final state that setSequenceResult stores and then writes to the log.
 */
package com.dradania.casiolib.ble.client;

/**
 * How a watch data sequence ended.
 */
public enum WatchDataSequenceResultInfo$SequenceResult {
    SUCCESS,
    ABORT,
    USER_CANCEL,
    USER_STOP
}
