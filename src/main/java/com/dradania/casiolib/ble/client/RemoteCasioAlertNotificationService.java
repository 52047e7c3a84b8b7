/*
 * Binds the service base to the vendor alert notification service UUID and overrides nothing, so
 * results for that service get only whatever the base class does with them.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's vendor alert notification service. The library uses none of its characteristics.
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {

    public RemoteCasioAlertNotificationService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }
}
