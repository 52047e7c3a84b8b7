/*
 * Runs one data-receive transaction as a message-driven state machine on the given Looper. Message
 * 6 requests the start, 50 creates the ReceiveData buffer, 57 feeds incoming air data into it, and
 * 51 and 53 close sectors and confirm completeness. Then 9 either finishes because the callback
 * reports another block, or asks the watch to end the transaction. Validation failures and a
 * second mismatch of any kind go to 99, while user cancel and the confirmation timeout go to 98.
 * Both start the receiver's close sequence with a $22$N listener that reports through callback.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$22 extends Handler {
    /**
     * Set before every finish or close path. Once true, handleMessage drops every message, so late
     * watch notifications or a still-pending delayed 98 do nothing.
     */
    private boolean mClose = false;
    /**
     * Buffer for the current transaction. It stays null until message 50 and is reset to null by
     * 6. Most messages treat null as a protocol error and send 99. It is package-private because
     * the $22$N close listeners read it.
     */
    WatchDataForQW3475LogReceiver$ReceiveData mReceiveData = null;
    /**
     * Mismatch counters are pre-incremented before the check against 2. The first mismatch of a
     * kind triggers one retry request and the second aborts via 99: 0 becomes 1 and retries, 1
     * becomes 2 and aborts.
     */
    private int mMismatchCrcCount = 0;
    private int mMismatchSectorSizeCount = 0;
    private int mMismatchDataSizeCount = 0;
    /**
     * While true, incoming air data (57) is discarded. It is set after a CRC mismatch and cleared
     * by 50 or by restart-sector message 52, so only data sent after the restart is buffered.
     */
    private boolean mCancelReceiveDataForWaitRestart = false;
    final WatchDataForQW3475LogReceiver receiver;
    final int address;
    final byte categories;
    final WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener callback;
    final int decodeOneDataSize;
    final int length;
    final boolean useSector;

    WatchDataForQW3475LogReceiver$22(WatchDataForQW3475LogReceiver receiver, Looper looper, boolean useSector, int length, int decodeOneDataSize, byte categories, WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener callback, int address) {
        super(looper);
        this.receiver = receiver;
        this.useSector = useSector;
        this.length = length;
        this.decodeOneDataSize = decodeOneDataSize;
        this.categories = categories;
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void handleMessage(Message message) {
        if (mClose) {
            return;
        }
        Object obj = message.obj;
        switch (message.what) {
            // Drops any earlier buffer and issues request 0 with the address and length fixed at
            // construction.
            case 6:
                mReceiveData = null;
                receiver.requestWriteDataRequestSP((byte) 0, categories, address, length);
                return;
            // Success is judged only by whether a buffer exists. SUCCESS is recorded in the result
            // info before the callback runs.
            case 7:
                mClose = true;
                if (mReceiveData != null) {
                    receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.SUCCESS);
                }
                callback.onFinish(mReceiveData != null, mReceiveData != null ? mReceiveData.getAllData() : null);
                return;
            // The callback decides from the collected data whether another block follows. If so,
            // this handler finishes exactly as in 7; otherwise request 4 ends the transaction.
            case 9:
                if (callback.hasNextBlock(mReceiveData == null ? null : mReceiveData.getAllData())) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. has next block.");
                    mClose = true;
                    if (mReceiveData != null) {
                        receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.SUCCESS);
                    }
                    callback.onFinish(mReceiveData != null, mReceiveData != null ? mReceiveData.getAllData() : null);
                    return;
                }
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. end transaction.");
                receiver.requestWriteDataRequestSP((byte) 4, categories);
                return;
            case 10:
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                // The log shows the count before the increment. A first sector-size mismatch
                // re-requests with 6, and the second aborts.
                if (++mMismatchSectorSizeCount >= 2) {
                    sendEmptyMessage(99);
                    return;
                }
                receiver.requestWriteDataRequestSP((byte) 6, categories, 0, 0);
                return;
            case 11:
                receiver.requestWriteDataRequestSP((byte) 4, categories);
                return;
            case 50:
                mCancelReceiveDataForWaitRestart = false;
                // With useSector, the buffer also gets the current sector size from the receiver's
                // parameter data. Clearing the wait-restart flag lets the new transaction accept
                // data.
                mReceiveData = useSector ? new WatchDataForQW3475LogReceiver$ReceiveData(receiver, length, (int) receiver.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector(), decodeOneDataSize) : new WatchDataForQW3475LogReceiver$ReceiveData(receiver, length, decodeOneDataSize);
                return;
            case 51:
                // Cancels the confirmation timeout that 57 scheduled once all data arrived.
                removeMessages(98);
                if (mReceiveData == null) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on sector end.");
                    sendEmptyMessage(99);
                    return;
                }
                // The result of onSectorEnd selects request 7, which also resets the CRC and
                // sector-size counters, or request 8. The data-size counter is not reset here.
                if (mReceiveData.onSectorEnd()) {
                    mMismatchCrcCount = 0;
                    mMismatchSectorSizeCount = 0;
                    receiver.requestWriteDataRequestSP((byte) 7, categories, 0, 0);
                    return;
                }
                receiver.requestWriteDataRequestSP((byte) 8, categories, 0, 0);
                return;
            case 52:
                if (mReceiveData == null) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on restart sector.");
                    sendEmptyMessage(99);
                    return;
                }
                // Counts the restart in the result info and re-enables buffering that a CRC
                // mismatch paused.
                receiver.mResultInfo.incrementRestartSectorCount();
                mCancelReceiveDataForWaitRestart = false;
                mReceiveData.onRestartSector();
                return;
            case 53:
                // Confirmation arrived, so the timeout 98 scheduled in 57 is no longer needed.
                removeMessages(98);
                if (mReceiveData == null) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not receive data.");
                    sendEmptyMessage(99);
                    return;
                }
                // Closes any open sector first so that isReceivedAllData accounts for everything
                // buffered.
                if (!mReceiveData.isSectorEnd()) {
                    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() end sector on confirmation all data.");
                    mReceiveData.onSectorEnd();
                }
                // Complete data is acknowledged with request 9. Otherwise a non-sector transfer
                // gets one retry via request 3.
                if (mReceiveData.isReceivedAllData()) {
                    receiver.requestWriteDataRequestSP((byte) 9, categories, 0, 0);
                    return;
                }
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch data size count: " + mMismatchDataSizeCount);
                // Sector transfers are not retried on a size mismatch
                if (useSector || ++mMismatchDataSizeCount >= 2) {
                    sendEmptyMessage(99);
                    return;
                }
                receiver.requestWriteDataRequestSP((byte) 3, categories, 0, 0);
                return;
            case 57: {
                RemoteCasioWatchFeaturesService$ConvoyData convoyData = null;
                // Only ConvoyData of kind 5 counts as air data. Anything else, or data arriving
                // before 50 created a buffer, aborts.
                if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService$ConvoyData) obj;
                }
                if (convoyData == null || convoyData.getKindOfData() != 5) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() invalid air data.");
                    sendEmptyMessage(99);
                    return;
                }
                if (mReceiveData == null) {
                    Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on receive air data.");
                    sendEmptyMessage(99);
                    return;
                }
                // User cancel is checked on each packet and routed to the normal interrupt 98
                // rather than 99.
                if (receiver.mUserCanceled) {
                    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() canceled from user.");
                    sendEmptyMessage(98);
                    return;
                }
                // Packets are dropped until a restart-sector message 52 or a new start 50 clears
                // the flag.
                if (mCancelReceiveDataForWaitRestart) {
                    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() cancel receive data for wait restart.");
                    return;
                }
                // A false return from onReceive is handled as a CRC mismatch. After the last
                // packet, 98 is scheduled after WAIT_WATCH_TIMEOUT_TIME and acts as a timeout
                // unless 51 or 53 removes it first.
                if (mReceiveData.onReceive(convoyData.getAirData())) {
                    if (mReceiveData.isReceivedAllData()) {
                        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                        sendEmptyMessageDelayed(98, WatchDataForQW3475LogReceiver.WAIT_WATCH_TIMEOUT_TIME);
                    }
                    return;
                }
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                // Pauses buffering so that packets arriving before the watch restarts are not
                // appended.
                mCancelReceiveDataForWaitRestart = true;
                if (++mMismatchCrcCount >= 2) {
                    sendEmptyMessage(99);
                    return;
                }
                // Sector transfers retry with request 6; plain transfers retry with request 3.
                if (useSector) {
                    receiver.requestWriteDataRequestSP((byte) 6, categories, 0, 0);
                } else {
                    receiver.requestWriteDataRequestSP((byte) 3, categories, 0, 0);
                }
                return;
            }
            case 59: {
                RemoteCasioWatchFeaturesService$ConvoyData convoyData = null;
                if (obj instanceof RemoteCasioWatchFeaturesService$ConvoyData) {
                    convoyData = (RemoteCasioWatchFeaturesService$ConvoyData) obj;
                }
                // A kind-3 ConvoyData carries the watch's fail reason. Its no-issue flag chooses
                // between ABORT with a normal interrupt and an abnormal interrupt. The close
                // starts with false, unlike 98 and 99. Any other payload aborts via 99.
                if (convoyData != null && convoyData.getKindOfData() == 3) {
                    mClose = true;
                    if (convoyData.isFailReasonNoIssue()) {
                        receiver.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo$SequenceResult.ABORT);
                    }
                    receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$22$1(this), convoyData.isFailReasonNoIssue() ? WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL : WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, false);
                    return;
                }
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                sendEmptyMessage(99);
                return;
            }
            // Normal interrupt, reached on user cancel or the confirmation timeout. mClose is set
            // before the close starts, so no other message runs meanwhile.
            case 98:
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                mClose = true;
                receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$22$2(this), WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL, true);
                return;
            // Abnormal interrupt for every validation failure and retry-limit failure; $22$3 then
            // reports failure with any partial data.
            case 99:
                Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                mClose = true;
                receiver.startCloseSequence(new WatchDataForQW3475LogReceiver$22$3(this), WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_ABNORMAL, true);
                return;
            default:
                return;
        }
    }
}
