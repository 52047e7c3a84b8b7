/*
 * Completion listener that marks the air-data write finished and then starts receiving the
 * activity-log group header on success, or finishes with failure.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$4
  implements WatchDataForQW3475LogReceiver$IOnFinishListener
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$4(WatchDataForQW3475LogReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public void onFinish(boolean success)
  {
    this.receiver.mResultInfo.finishWriteAirData();
    if (success)
    {
      this.receiver.startReceiveActLogGroupHeaderData();
      return;
    }
    this.receiver.finish(false);
  }
}
