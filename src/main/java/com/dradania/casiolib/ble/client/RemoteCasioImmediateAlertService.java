/*
 * Turns changes of the alert level characteristic into listener calls that carry the level byte.
 * Changes arrive through onCharacteristicChanged, for example from RemoteCasioAllFeaturesServer
 * when a [0x30, level] notification has no read waiting. Listeners sit in a copy-on-write set, so
 * duplicates are ignored and a callback may add or remove listeners while delivery is under way.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client of the watch's vendor immediate alert service: the watch notifies its alert level
 * (CASIO_ALERT_LEVEL, one byte) to find the phone. The configuration turns the notifications on.
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {

    /**
     * Alert levels the watch notifies.
     */
    public interface IRemoteCasioImmediateAlertServiceListener {
        void onChangedAlertLevel(byte alertLevel);
    }

    private final Set<IRemoteCasioImmediateAlertServiceListener> mListeners = new CopyOnWriteArraySet<>();

    public RemoteCasioImmediateAlertService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public void addListener(IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean onCharacteristicChanged(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, byte[] value) {
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        // Null or empty values are ignored, and only the first byte is passed on.
        if (characteristicUuid == BleConstants$GattUuid.CASIO_ALERT_LEVEL && value != null && value.length >= 1) {
            for (IRemoteCasioImmediateAlertServiceListener listener : mListeners) {
                listener.onChangedAlertLevel(value[0]);
            }
        }
        // Claims every change of its own service, which stops the dispatch loop even when no
        // listener was called.
        return true;
    }
}
