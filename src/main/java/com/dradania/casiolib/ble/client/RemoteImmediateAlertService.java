/*
 * Ties RemoteGattServiceBase to the SIG Immediate Alert service UUID for the given watch type. The
 * class adds no fields or methods, so all its behaviour comes from the base.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's Immediate Alert service (0x1802). The library uses none of its characteristics.
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase {

    public RemoteImmediateAlertService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.IMMEDIATE_ALERT_SERVICE);
    }
}
