/*
 * Runs the close sequence of a log transfer as a message-driven state machine on the given Looper.
 * Message 16 starts it: after an optional 3-second pause it either writes a "not change"
 * connection parameter through convoy or goes straight to message 55. Message 55 either writes the
 * data request SP with a success or failure code, or validates a convoy reply and writes the
 * finish-transfer connection parameters. Message 2 reports the outcome to the receiver and the
 * listener, 98 and 99 end with failure, and 4, 6 and 7 write CCC values of false. The mClose and
 * mWriteConvoyConnectionParameterNotChange flags carry state between messages.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$24
  extends Handler
{
  /**
   * Set by messages 2, 98 and 99, which are the only places the listener is called, so onFinish
   * runs at most once through this handler.
   */
  private boolean mClose = false;
  // True while the "not change" connection parameter write is awaiting its reply
  private boolean mWriteConvoyConnectionParameterNotChange;
  final WatchDataForQW3475LogReceiver receiver;
  final boolean writeFailReason;
  final WatchDataForQW3475LogReceiver$CloseType closeType;
  final WatchDataForQW3475LogReceiver$IOnFinishListener callback;
  
  WatchDataForQW3475LogReceiver$24(WatchDataForQW3475LogReceiver receiver, Looper looper, boolean writeFailReason, WatchDataForQW3475LogReceiver$CloseType closeType, WatchDataForQW3475LogReceiver$IOnFinishListener callback)
  {
    super(looper);
    this.receiver = receiver;
    this.writeFailReason = writeFailReason;
    this.closeType = closeType;
    this.callback = callback;
  }
  
  @Override
  public void handleMessage(Message message)
  {
    // After closing, every later message, including late replies, is dropped.
    if (this.mClose) {
      return;
    }
    Object obj = message.obj;
    switch (message.what)
    {
    case 2:
      this.mClose = true;
      if (this.closeType == WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL)
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
        this.receiver.notifyWatchDataTransmitCompleted(false, true, -1);
      }
      else if (this.closeType == WatchDataForQW3475LogReceiver$CloseType.NO_DATA)
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() no data.");
        this.receiver.notifyWatchDataTransmitCompleted(false, true, -3);
      }
      else if ((this.receiver.mTransDataLength < this.receiver.mTotalDataLength) && (this.receiver.mUserCanceled))
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
        this.receiver.notifyWatchDataTransmitProgress(this.receiver.mLastNotifyProgress, true);
        this.receiver.notifyWatchDataTransmitCompleted(false, false, -2);
      }
      else if (this.receiver.mTotalDataLength <= this.receiver.mTransDataLength)
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
        this.receiver.notifyWatchDataTransmitCompleted(true, true, -1);
      }
      // The listener gets true only for the SUCCESS close type, whichever branch above ran.
      this.callback.onFinish(this.closeType == WatchDataForQW3475LogReceiver$CloseType.SUCCESS);
      return;
    case 4:
      this.receiver.requestWriteDataRequestSPCcc(false);
      return;
    case 6:
    case 7:
      this.receiver.requestWriteConvoyCcc(false);
      return;
    case 16:
      if (this.writeFailReason)
      {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
        // Blocks this handler's Looper thread for 3 seconds; queued messages wait until it
        // returns.
        SystemClock.sleep(3000L);
      }
      // With no parameter change needed, the flag is cleared so message 55 takes the data request
      // branch at once.
      if (!this.receiver.mIsNeedChangeConnectionParameterOnCloseSequence)
      {
        this.mWriteConvoyConnectionParameterNotChange = false;
        sendEmptyMessage(55);
        return;
      }
      // Set before the write so the next message 55 is handled as the reply to this convoy write.
      this.mWriteConvoyConnectionParameterNotChange = true;
      this.receiver.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromConnectionParameterForNotChange());
      return;
    case 55:
      if (!this.mWriteConvoyConnectionParameterNotChange)
      {
        // The first byte is 4 for SUCCESS and 3 for every other close type; the second is 28 in
        // both cases.
        if (this.closeType == WatchDataForQW3475LogReceiver$CloseType.SUCCESS) {
          this.receiver.requestWriteDataRequestSP((byte)4, (byte)28);
        } else {
          this.receiver.requestWriteDataRequestSP((byte)3, (byte)28);
        }
        return;
      }
      RemoteCasioWatchFeaturesService$ConvoyData data = null;
      if ((obj instanceof RemoteCasioWatchFeaturesService$ConvoyData)) {
        data = (RemoteCasioWatchFeaturesService$ConvoyData)obj;
      }
      // A reply that is not ConvoyData of kind 4, including a null obj, aborts through message 99.
      if ((data == null) || (data.getKindOfData() != 4))
      {
        Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() invalid connection parameter data.");
        sendEmptyMessage(99);
        return;
      }
      // Clearing the flag makes the next message 55 write the data request SP.
      this.mWriteConvoyConnectionParameterNotChange = false;
      this.receiver.requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
      return;
    case 98:
      Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt normal.");
      this.mClose = true;
      this.callback.onFinish(false);
      return;
    case 99:
      Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt abnormal.");
      this.mClose = true;
      this.callback.onFinish(false);
      return;
    default: 
      return;
    }
  }
}
