/*
 * Collects the figures of one watch data transfer in volatile fields that different threads may
 * set. toString writes them all to the debug log when setSequenceResult is called. Any field whose
 * setter has not run appears in that log line with its default: -1, 0 or null.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.os.SystemClock;

import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Record of one watch data sequence for the analytics: what was transferred, with which MTU, how
 * often a sector restarted and how it ended. The record is logged when its result is set.
 */
public class WatchDataSequenceResultInfo {

    private final CasioLibUtil$DeviceType mDeviceType;
    private volatile byte mAirDataType = -1;
    private volatile long mStartTime = 0;
    private volatile long mTransferTime = 0;
    private volatile int mMtuSize = -1;
    private volatile byte mStartStateReason = -1;
    private volatile int mRestartSectorCount = 0;
    private volatile WatchDataSequenceResultInfo$SequenceResult mSequenceResult = null;

    public WatchDataSequenceResultInfo(Context context, CasioLibUtil$DeviceType deviceType) {
        // Only the device type is kept; the context is not stored.
        mDeviceType = deviceType;
    }

    /**
     * @param airDataType data request category of the transfer
     */
    public void startWriteAirData(byte airDataType) {
        mAirDataType = airDataType;
        // elapsedRealtime is monotonic, so a change of the wall clock during the transfer does not
        // skew the measured time.
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void finishWriteAirData() {
        // Example: a start at 10000 ms and a finish at 12500 ms give 2500 ms. If startWriteAirData
        // has not run, mStartTime is 0 and the result is the whole elapsedRealtime.
        mTransferTime = SystemClock.elapsedRealtime() - mStartTime;
    }

    public void setMtuSize(int mtuSize) {
        mMtuSize = mtuSize;
    }

    public void setStartStateReason(byte startStateReason) {
        mStartStateReason = startStateReason;
    }

    public void incrementRestartSectorCount() {
        mRestartSectorCount++;
    }

    public void setSequenceResult(WatchDataSequenceResultInfo$SequenceResult sequenceResult) {
        mSequenceResult = sequenceResult;
        // The log is written after the result is stored, so the line includes it; each further
        // call logs again.
        Log.d(Log$Tag.OTHER, "WatchDataSequenceResultInfo " + this);
    }

    @Override
    public String toString() {
        return "{deviceType=" + mDeviceType + ", airDataType=" + mAirDataType + ", transferTime=" + mTransferTime
                + ", mtuSize=" + mMtuSize + ", startStateReason=" + mStartStateReason
                + ", restartSectorCount=" + mRestartSectorCount + ", result=" + mSequenceResult + "}";
    }
}
