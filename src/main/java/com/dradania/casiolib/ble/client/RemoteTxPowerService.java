/*
 * Ties RemoteGattServiceBase to the SIG Tx Power service UUID for the given watch type. The class
 * adds no fields or methods of its own, so all its behaviour comes from the base class.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client of the watch's Tx Power service (0x1804). ConnectWatchClient reads the Tx Power
 * Level itself; the service uses none of its characteristics.
 */
public class RemoteTxPowerService extends RemoteGattServiceBase {

    public RemoteTxPowerService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.TX_POWER_SERVICE);
    }
}
