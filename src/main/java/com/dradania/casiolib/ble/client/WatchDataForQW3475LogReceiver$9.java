/*
 * Callback run once header reading ends. On failure it finishes with failure, with no headers it
 * closes with NO_DATA, and otherwise it starts iterating the header list. The bit it receives is
 * the one skipped during the data reads.
 */
package com.dradania.casiolib.ble.client;

import java.util.Iterator;

class WatchDataForQW3475LogReceiver$9
  implements WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$9(WatchDataForQW3475LogReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public void onFinish(int interruptedBit, boolean success)
  {
    if (!success)
    {
      this.receiver.finish(false);
      return;
    }
    if (this.receiver.mActLogHeaderParserList.isEmpty())
    {
      this.receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$9$1(this), WatchDataForQW3475LogReceiver$CloseType.NO_DATA, false);
    }
    else
    {
      Iterator iterator = this.receiver.mActLogHeaderParserList.iterator();
      new WatchDataForQW3475LogReceiver$9$2(this, iterator, interruptedBit).run();
    }
  }
}
