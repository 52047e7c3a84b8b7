/*
 * Binds the base service client to the GAP service UUID and adds no behavior, so the base class
 * defaults claim this service's events and do nothing with them.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's GAP service (0x1800). ConnectWatchClient reads the device name
 * itself; the service uses none of its characteristics.
 */
public class RemoteGAPService extends RemoteGattServiceBase {

    public RemoteGAPService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.GAP_SERVICE);
    }
}
