/*
 * Ties RemoteGattServiceBase to the SIG Link Loss service UUID for the given watch type. The class
 * adds no fields or methods, so all its behaviour comes from the base.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's Link Loss service (0x1803). The library uses none of its characteristics.
 */
public class RemoteLinkLossService extends RemoteGattServiceBase {

    public RemoteLinkLossService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.LINK_LOSS_SERVICE);
    }
}
