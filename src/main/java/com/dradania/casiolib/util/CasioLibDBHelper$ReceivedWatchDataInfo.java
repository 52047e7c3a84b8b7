/*
 * Plain holder of one received watch data row; CasioLibDBHelper stores a whole chain of these by
 * following mLinkedDataInfo and writes each row's number back into mDataNo.
 */
package com.dradania.casiolib.util;

import com.dradania.casiolib.application.WatchDataManager$WatchDataType;

/**
 * One link of received watch data. The head of a chain carries the data type; each link points to
 * the next one.
 */
public class CasioLibDBHelper$ReceivedWatchDataInfo {
    public String mDeviceAddress;
    public WatchDataManager$WatchDataType mDataType;
    public byte[] mData;
    public CasioLibDBHelper$ReceivedWatchDataInfo mLinkedDataInfo;
    /**
     * Row number, set when stored.
     */
    public long mDataNo;
}
