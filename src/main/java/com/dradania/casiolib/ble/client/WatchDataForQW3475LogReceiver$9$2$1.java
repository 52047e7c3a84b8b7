/*
 * Callback after one activity-log block is received. On success it passes the header parser to
 * onActivityAndGpsLogReceived and runs the iterating task again to take the next header. On
 * failure it finishes with failure.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$9$2$1
  implements WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback
{
  final WatchDataForQW3475LogReceiver$9$2 task;
  final WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser;
  final Runnable receiveOneDataTask;
  
  WatchDataForQW3475LogReceiver$9$2$1(WatchDataForQW3475LogReceiver$9$2 task, WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser, Runnable receiveOneDataTask)
  {
    this.task = task;
    this.actLogHeaderParser = actLogHeaderParser;
    this.receiveOneDataTask = receiveOneDataTask;
  }
  
  @Override
  public void onFinish(int bit, boolean success)
  {
    WatchDataForQW3475LogReceiver receiver = this.task.outer.receiver;
    if (success)
    {
      receiver.onActivityAndGpsLogReceived(this.actLogHeaderParser);
      // This is the iterating task itself, so running it continues the loop.
      this.receiveOneDataTask.run();
    }
    else
    {
      receiver.finish(false);
    }
  }
}
