/*
 * Ties RemoteGattServiceBase to the vendor more alert notification service UUID for the given
 * watch type. The class adds no fields or methods, so all its behaviour comes from the base class.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's more alert notification service. The library uses none of its characteristics.
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {

    public RemoteMoreAlertNotificationService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }
}
