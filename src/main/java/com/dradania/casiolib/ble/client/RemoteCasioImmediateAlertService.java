package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's vendor immediate alert service. The library uses none of its characteristics.
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {

    public RemoteCasioImmediateAlertService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }
}
