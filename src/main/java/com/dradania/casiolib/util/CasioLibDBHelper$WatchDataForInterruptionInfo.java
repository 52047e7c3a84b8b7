/*
 * Plain holder of one row of the interruption table; CasioLibDBHelper writes and reads every
 * field, and rows of one mModuleId come back in stored order.
 */
package com.dradania.casiolib.util;

/**
 * One stored piece of an interrupted watch data transfer, kept for resuming.
 */
public class CasioLibDBHelper$WatchDataForInterruptionInfo {
    public String mModuleId;
    /**
     * 1 activity log header, 2 activity log block, 3 activity lap block, 4 GPS log header, 5 GPS
     * log block.
     */
    public int mDataType;
    /**
     * Bit of the header, or index of the block.
     */
    public int mDataNum;
    public byte[] mData;
}
