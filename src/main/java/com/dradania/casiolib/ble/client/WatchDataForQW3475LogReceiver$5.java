/*
 * Receives the activity-log group header bytes. It saves them as a binary file, marks the air-data
 * write finished, and on success wraps them in a group header parser before starting the
 * individual activity-log header reads. Any failure finishes the receiver with failure.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$5
  extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$5(WatchDataForQW3475LogReceiver receiver)
  {
    super();
    this.receiver = receiver;
  }
  
  @Override
  public void onFinish(boolean success, byte[] data)
  {
    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData() finished success=" + success);
    // The bytes are saved even on failure; the file suffix is built from "act_groupheader" and the
    // success flag.
    WatchDataManager.saveNewBinaryData(this.receiver.mGattClientService, data, this.receiver.mDeviceType, this.receiver.mWatchDataType, this.receiver.getFileNamePrefix(), this.receiver.getFileNameSuffix("act_groupheader", success));
    this.receiver.mResultInfo.finishWriteAirData();
    if (success)
    {
      // The parser keeps a reference to this array, and the receiver holds the parser for the
      // later steps.
      this.receiver.mActLogGroupHeaderParser = new WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser(data);
      this.receiver.startReceiveActLogHeader();
      return;
    }
    this.receiver.finish(false);
  }
}
