/*
 * Binds the service base to the vendor virtual server service UUID and overrides nothing, so
 * results for that service get only the base class's handling.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's vendor virtual server service. The library uses none of its characteristics.
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {

    public RemoteCasioVirtualServerService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }
}
