package com.dradania.casiolib.ble.client;

/**
 * Plain holder of raw byte arrays. Its fields are public and mutable.
 */
public final class WatchDataForQW3475LogReceiver$ActivityAndGpsLogInfo {
   public byte[] mActLapData;
   public byte[] mActLogData;
   public byte[] mActLogHeaderData;
   public byte[] mGpsLogData;
   public byte[] mGpsLogHeaderData;
}
