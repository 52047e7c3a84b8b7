/*
 * Rebuilds header and block parsers from stored interruption records. The records are sorted in
 * place by data type and then by data number, then sent to a target by type: 1 gives the activity
 * header, 2 activity log blocks, 3 activity lap blocks, 4 the GPS header and 5 GPS log blocks.
 * Other types are ignored. The sort makes each block list's position match its data number. A gap,
 * a duplicate or a second header only logs a warning; the block is still appended, and a later
 * header replaces an earlier one.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class WatchDataForQW3475LogReceiver$InterruptWatchData {
   /**
    * Stays null when no type-1 record exists; the GPS header likewise stays null without a type-4
    * record.
    */
   WatchDataForQW3475LogReceiver$ActLogHeaderParser mActLogHeaderParser = null;
   /**
    * Filled in ascending data-number order, so position n is expected to hold block n.
    */
   final List<WatchDataForQW3475LogReceiver$BlockDataParser> mActLogBlockDataParserList = new ArrayList();
   final List<WatchDataForQW3475LogReceiver$BlockDataParser> mActLapBlockDataParserList = new ArrayList();
   WatchDataForQW3475LogReceiver$GpsLogHeaderParser mGpsLogHeaderParser = null;
   final List<WatchDataForQW3475LogReceiver$BlockDataParser> mGpsLogBlockDataParserList = new ArrayList();

   public WatchDataForQW3475LogReceiver$InterruptWatchData(List<CasioLibDBHelper$WatchDataForInterruptionInfo> infoList) {
      Collections.sort(infoList, new Comparator<CasioLibDBHelper$WatchDataForInterruptionInfo>() {
         // Orders by data type first, then by data number
         @Override
         public int compare(CasioLibDBHelper$WatchDataForInterruptionInfo info, CasioLibDBHelper$WatchDataForInterruptionInfo other) {
            // For example, (type 2, num 1) sorts after (type 2, num 0) and before (type 3, num 0).
            return info.mDataType != other.mDataType?info.mDataType - other.mDataType:info.mDataNum - other.mDataNum;
         }
      });
      Iterator iterator = infoList.iterator();

      while(iterator.hasNext()) {
         CasioLibDBHelper$WatchDataForInterruptionInfo info = (CasioLibDBHelper$WatchDataForInterruptionInfo)iterator.next();
         if(info.mDataType == 1) {
            if(this.mActLogHeaderParser != null) {
               Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() ActLogHeaderParser is not null.");
            }

            // The header's data number becomes its bit value.
            this.mActLogHeaderParser = new WatchDataForQW3475LogReceiver$ActLogHeaderParser(info.mDataNum, info.mData);
         } else {
            WatchDataForQW3475LogReceiver$BlockDataParser parser;
            if(info.mDataType == 2) {
               // Each list starts empty and grows by one per record, so its size equals the next
               // expected number. Records numbered 0, 1 and 3 log a mismatch at 3, and that block
               // is still stored at position 2.
               if(this.mActLogBlockDataParserList.size() != info.mDataNum) {
                  Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Log Block Data list size and data num. list=" + this.mActLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
               }

               parser = new WatchDataForQW3475LogReceiver$BlockDataParser(info.mData, false);
               this.mActLogBlockDataParserList.add(parser);
            } else if(info.mDataType == 3) {
               if(this.mActLapBlockDataParserList.size() != info.mDataNum) {
                  Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Lap Block Data list size and data num. list=" + this.mActLapBlockDataParserList.size() + ", data-num=" + info.mDataNum);
               }

               parser = new WatchDataForQW3475LogReceiver$BlockDataParser(info.mData, false);
               this.mActLapBlockDataParserList.add(parser);
            } else if(info.mDataType == 4) {
               if(this.mGpsLogHeaderParser != null) {
                  Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() GpsLogHeaderParser is not null.");
               }

               this.mGpsLogHeaderParser = new WatchDataForQW3475LogReceiver$GpsLogHeaderParser(info.mDataNum, info.mData);
            } else if(info.mDataType == 5) {
               if(this.mGpsLogBlockDataParserList.size() != info.mDataNum) {
                  Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch GPS Log Block Data list size and data num. list=" + this.mGpsLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
               }

               // Type 5 blocks use the GPS field offsets; types 2 and 3 use the activity offsets.
               parser = new WatchDataForQW3475LogReceiver$BlockDataParser(info.mData, true);
               this.mGpsLogBlockDataParserList.add(parser);
            }
         }
      }

   }
}
