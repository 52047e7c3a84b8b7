/*
 * Listens for watch-data transmit events from the GATT client service and acts only on those whose
 * data type and device match the receiver. An ask result becomes a message to the receiver's
 * current handler, while a cancel request only sets the receiver's user-canceled flag.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchDataManager$WatchDataType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

class WatchDataForQW3475LogReceiver$1 extends GattClientService$WatchDataUserInterfaceBase {
    final WatchDataForQW3475LogReceiver receiver;

    WatchDataForQW3475LogReceiver$1(final WatchDataForQW3475LogReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onWatchDataTransmitAskResult(
            BluetoothDevice srcDevice, WatchDataManager$WatchDataType watchDataType, boolean transmit) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() "
                + "device=" + srcDevice
                + ", type=" + watchDataType
                + ", transmit=" + transmit);
        if (watchDataType != receiver.mWatchDataType) {
            return;
        }
        // equals is called on the stored device, so mDevice must be set before events arrive; a
        // null srcDevice simply fails the match.
        if (receiver.mDevice.equals(srcDevice)) {
            // With no current handler the answer is dropped, not queued.
            if (receiver.mCurrentHandler != null) {
                // 91: transmit accepted, 92: transmit declined
                receiver.mCurrentHandler.sendEmptyMessage((transmit) ?
                        91 : 92);
            }
        }
    }

    @Override
    public void onWatchDataTransmitCancelRequest(
            BluetoothDevice srcDevice, WatchDataManager$WatchDataType watchDataType) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest()"
                + " device=" + srcDevice
                + ", type=" + watchDataType);
        if (watchDataType != receiver.mWatchDataType) {
            return;
        }
        if (receiver.mDevice.equals(srcDevice)) {
            // No message is sent here; the cancel takes effect only where the receiver later reads
            // this flag.
            receiver.mUserCanceled = true;
        }
    }
}
