/*
 * Completion listener for one activity-log header read. It saves the bytes to a file labelled with
 * bit+1 and adds a header parser to the receiver's list on success. It then hands the bit and the
 * outcome to the chained callback.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Locale;

class WatchDataForQW3475LogReceiver$7
  extends WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener
{
  final WatchDataForQW3475LogReceiver receiver;
  final int bit;
  final WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback;
  
  WatchDataForQW3475LogReceiver$7(WatchDataForQW3475LogReceiver receiver, int bit, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback)
  {
    super();
    this.receiver = receiver;
    this.bit = bit;
    this.callback = callback;
  }
  
  @Override
  public void onFinish(boolean success, byte[] data)
  {
    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() finished bit=" + this.bit + ", success=" + success);
    // The label is one-based, so bit 0 is saved as "act_log1header"; Locale.ENGLISH keeps the
    // digits in plain ASCII.
    WatchDataManager.saveNewBinaryData(this.receiver.mGattClientService, data, this.receiver.mDeviceType, this.receiver.mWatchDataType, this.receiver.getFileNamePrefix(), this.receiver.getFileNameSuffix(String.format(Locale.ENGLISH, "act_log%dheader", new Object[] { Integer.valueOf(this.bit + 1) }), success));
    if (success) {
      // A failed read adds nothing to the list.
      this.receiver.mActLogHeaderParserList.add(new WatchDataForQW3475LogReceiver$ActLogHeaderParser(this.bit, data));
    }
    // Called on failure too, so the callback decides whether to continue.
    this.callback.onFinish(this.bit, success);
  }
}
