/*
 * Reads bit flags for up to 100 logs from a group header byte array. Bit n sits in byte n/8 at
 * position n%8, and a cleared bit means set: the first bytes mark logs as enabled, and the bytes
 * from 138 on mark them as transferred to the app. The methods build a 13-byte transferred mask,
 * check for enabled logs not yet transferred, and clear a transferred flag in place.
 */
package com.dradania.casiolib.ble.client;

import java.util.Arrays;

class WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser
{
  private static final int HEADER_ADDRESS = 4628480;
  private static final int HEADER_LENGTH = 256;
  private final byte[] mData;
  
  public WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser(byte[] data)
  {
    this.mData = data;
  }
  
  public byte[] getAppTransValues()
  {
    // 13 bytes hold 100 bits (13 × 8 = 104), and the top 4 bits of the last byte stay 1. For
    // example, bit 10 clears mask 0x04 in byte 1.
    byte[] values = new byte[13];
    Arrays.fill(values, (byte)-1);
    for (int i = 0; i < 100; i++) {
      if (isFinishedForAppTrans(i))
      {
        int index = i / 8;
        // A cleared bit marks the log as already transferred
        values[index] = ((byte)(~(1 << i % 8) & values[index]));
      }
    }
    return values;
  }
  
  public boolean hasNeedTransData()
  {
    for (int i = 0; i < 100; i++) {
      if ((isEnableLog(i)) && (!isFinishedForAppTrans(i))) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isEnableLog(int bit)
  {
    int index = bit / 8;
    int shift = bit % 8;
    // Null or too-short data counts as not enabled.
    return (this.mData != null) && (this.mData.length > index) && ((1 << shift & this.mData[index]) == 0);
  }
  
  public boolean isFinishedForAppTrans(int bit)
  {
    int index = bit / 8 + 138;
    int shift = bit % 8;
    return (this.mData != null) && (this.mData.length > index) && ((1 << shift & this.mData[index]) == 0);
  }
  
  public void setFinishedForAppTrans(int bit)
  {
    int index = bit / 8 + 138;
    int shift = bit % 8;
    if ((this.mData != null) && (this.mData.length > index)) {
      // Writes into the array given to the constructor, so the change is visible to anyone holding
      // that array.
      this.mData[index] = ((byte)(~(1 << shift) & this.mData[index]));
    }
  }
}
