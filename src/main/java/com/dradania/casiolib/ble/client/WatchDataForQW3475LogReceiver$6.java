/*
 * Chains activity-log header reads one bit at a time. After each successful read it requests the
 * next bit, starts the data reads once bit reaches 100, and finishes on any failure.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$6
  implements WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$6(WatchDataForQW3475LogReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public void onFinish(int bit, boolean success)
  {
    if (success)
    {
      // For example, bit 99 requests bit 100, and bit 100 moves on to data. Passing this reuses
      // the same callback for every step.
      if (bit < 100) {
        this.receiver.startReceiveActLogHeader(bit + 1, this);
      } else {
        this.receiver.startReceiveActLogData();
      }
    }
    else
    {
      this.receiver.finish(false);
    }
  }
}
