/*
 * Passes the close-sequence outcome straight to the receiver's finish; used after closing with
 * NO_DATA.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$9$1
  implements WatchDataForQW3475LogReceiver$IOnFinishListener
{
  final WatchDataForQW3475LogReceiver$9 outer;
  
  WatchDataForQW3475LogReceiver$9$1(WatchDataForQW3475LogReceiver$9 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public void onFinish(boolean success)
  {
    this.outer.receiver.finish(success);
  }
}
