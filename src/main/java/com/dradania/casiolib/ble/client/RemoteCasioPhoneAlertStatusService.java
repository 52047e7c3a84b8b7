/*
 * Binds the service base to the vendor phone alert status service UUID and overrides nothing, so
 * results for that service get only the base class's handling.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's vendor phone alert status service. The library uses none of its characteristics.
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase {

    public RemoteCasioPhoneAlertStatusService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }
}
