/*
 * Keeps the last value of each characteristic in a ConcurrentHashMap keyed by the enum names of
 * the service and the characteristic. The same characteristic seen under two services therefore
 * gets two separate entries.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Last value seen for each characteristic of the watch (notified, read or written).
 */
public class RemoteValueCache {

    private final Map<String, byte[]> mValueMap = new ConcurrentHashMap<>();

    public RemoteValueCache() {
    }

    private static String getKey(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid) {
        // Example: CASIO_WATCH_FEATURES_SERVICE with CASIO_SETTING_FOR_BLE gives the key
        // CASIO_WATCH_FEATURES_SERVICE/CASIO_SETTING_FOR_BLE.
        return serviceUuid.name() + "/" + characteristicUuid.name();
    }

    public void clear() {
        mValueMap.clear();
    }

    /**
     * Stores the value. A null value removes the entry.
     */
    public void put(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, byte[] value) {
        // ConcurrentHashMap rejects null values, so null becomes a removal, and get then returns
        // null just as for a value never stored.
        if (value == null) {
            mValueMap.remove(getKey(serviceUuid, characteristicUuid));
        } else {
            // The array is stored as given, not copied, so later changes to it show up in get.
            mValueMap.put(getKey(serviceUuid, characteristicUuid), value);
        }
    }

    /**
     * @return the last value, or null if none
     */
    public byte[] get(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid) {
        return mValueMap.get(getKey(serviceUuid, characteristicUuid));
    }
}
