/*
 * Walks the header parsers one at a time. Each run deletes the stored interruption record for the
 * module and takes the next header, skipping the one whose bit equals interruptedBit. It then
 * clears the per-log parser state, stores the header as the new interruption record and starts the
 * data read. The completion callback runs this task again, and when the iterator is exhausted a
 * SUCCESS close sequence starts.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper$WatchDataForInterruptionInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Iterator;

class WatchDataForQW3475LogReceiver$9$2
  implements Runnable
{
  final WatchDataForQW3475LogReceiver$9 outer;
  final Iterator iterator;
  final int interruptedBit;
  
  WatchDataForQW3475LogReceiver$9$2(WatchDataForQW3475LogReceiver$9 outer, Iterator iterator, int interruptedBit)
  {
    this.outer = outer;
    this.iterator = iterator;
    this.interruptedBit = interruptedBit;
  }
  
  @Override
  public void run()
  {
    CasioLibDBHelper helper = this.outer.receiver.getDBHelper();
    // Deleted on every run, so the record holds only the block in progress; after the last block
    // the next run removes it before closing.
    helper.deleteWatchDataForInterruptionInfo(this.outer.receiver.mModuleId);
    if (this.iterator.hasNext())
    {
      WatchDataForQW3475LogReceiver$ActLogHeaderParser parser = (WatchDataForQW3475LogReceiver$ActLogHeaderParser)this.iterator.next();
      Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() data bit=" + parser.getBit() + ", start=" + parser.getStartCalendar());
      // Skipped by calling run again; e.g. with interruptedBit 5 and headers 3, 5, 7, the data for
      // 3 and then 7 is read.
      if (parser.getBit() == this.interruptedBit)
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() skip this data for interrupted data.");
        run();
        return;
      }
      // Reset before each block so block, lap and GPS data from the previous log do not mix with
      // the next.
      this.outer.receiver.mCurrentActLogBlockDataParserList.clear();
      this.outer.receiver.mCurrentActLapBlockDataParserList.clear();
      this.outer.receiver.mCurrentGpsLogHeaderParser = null;
      this.outer.receiver.mCurrentGpsLogBlockDataParserList.clear();
      // Remember the block being received so an interrupted transfer can be detected later
      CasioLibDBHelper$WatchDataForInterruptionInfo info = new CasioLibDBHelper$WatchDataForInterruptionInfo();
      info.mModuleId = this.outer.receiver.mModuleId;
      info.mDataType = 1;
      // The record stores the header's bit and raw bytes.
      info.mDataNum = parser.getBit();
      info.mData = parser.getData();
      helper.insertWatchDataForInterruptionInfo(info);
      // Reading starts at the header's first log data address, and the callback re-runs this task
      // when done.
      this.outer.receiver.startReceiveActLogData(parser, new WatchDataForQW3475LogReceiver$9$2$1(this, parser, this), parser.getFirstLogDataAddress());
      return;
    }
    this.outer.receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$9$2$2(this), WatchDataForQW3475LogReceiver$CloseType.SUCCESS, false);
  }
}
