/*
 * Passes the outcome of the final SUCCESS close sequence straight to the receiver's finish.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$9$2$2
  implements WatchDataForQW3475LogReceiver$IOnFinishListener
{
  final WatchDataForQW3475LogReceiver$9$2 task;
  
  WatchDataForQW3475LogReceiver$9$2$2(WatchDataForQW3475LogReceiver$9$2 task)
  {
    this.task = task;
  }
  
  @Override
  public void onFinish(boolean success)
  {
    this.task.outer.receiver.finish(success);
  }
}
