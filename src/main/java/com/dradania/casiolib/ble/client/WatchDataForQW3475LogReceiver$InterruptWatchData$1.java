package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;

import java.util.Comparator;

class WatchDataForQW3475LogReceiver$InterruptWatchData$1 implements Comparator {
   final WatchDataForQW3475LogReceiver$InterruptWatchData this$0;

   WatchDataForQW3475LogReceiver$InterruptWatchData$1(WatchDataForQW3475LogReceiver$InterruptWatchData data) {
      this.this$0 = data;
   }

   // Orders by data type first, then by data number
   public int compare(CasioLibDBHelper$WatchDataForInterruptionInfo info, CasioLibDBHelper$WatchDataForInterruptionInfo other) {
      // Subtraction orders correctly only while type and number differences stay within int range.
      return info.mDataType != other.mDataType?info.mDataType - other.mDataType:info.mDataNum - other.mDataNum;
   }

   @Override
   public int compare(Object o, Object other) {
      return compare((CasioLibDBHelper$WatchDataForInterruptionInfo)o, (CasioLibDBHelper$WatchDataForInterruptionInfo)other);
   }
}
