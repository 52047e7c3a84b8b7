/*
 * Base for the per-service clients: it routes reads, writes and notification switches for one GATT
 * service either to the all-features server or to the characteristic on the connection wrapper.
 * Every request ends in one of the four event methods, which subclasses override to deliver
 * results. A request that cannot be sent reports its failure through the same method, sometimes
 * synchronously before the request method returns. The all-features server can be replaced at any
 * time, and each request reads it once to choose its route.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

/**
 * Client side of one GATT service of the watch.<br>
 * The GATT callback offers every characteristic event to the services in turn; a service returns
 * true for the events of its own service, which ends the offering.<br>
 * Once an all-features server is set, the characteristics that have an all-features class are read
 * and written through it instead of directly.
 */
public abstract class RemoteGattServiceBase {

    /**
     * The connection wrapper used for every direct read, write and descriptor write.
     */
    final BluetoothGattWrapper mBluetoothGatt;
    /**
     * Compared by identity against each event's service UUID to decide whether the event belongs
     * here.
     */
    final BleConstants$GattUuid mServiceUuid;
    /**
     * Volatile because it can be set while requests run; each method reads it once into a local,
     * so one request sees one server.
     */
    volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;

    RemoteGattServiceBase(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType, BleConstants$GattUuid serviceUuid) {
        mBluetoothGatt = bluetoothGatt;
        mServiceUuid = serviceUuid;
    }

    public void setAllFeaturesServer(RemoteCasioAllFeaturesServer server) {
        mAllFeaturesServer = server;
    }

    /**
     * @return true if handled (the event belongs to this service)
     */
    public boolean onCharacteristicChanged(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, byte[] value) {
        // Default for services without callbacks: it claims this service's events and does nothing
        // else.
        return serviceUuid == mServiceUuid;
    }

    /**
     * @return true if handled (the event belongs to this service)
     */
    public boolean onCharacteristicRead(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, int status, byte[] value) {
        return serviceUuid == mServiceUuid;
    }

    /**
     * @param value the written value, null on failure
     * @return true if handled (the event belongs to this service)
     */
    public boolean onCharacteristicWrite(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, int status, byte[] value) {
        return serviceUuid == mServiceUuid;
    }

    /**
     * @return true if handled (the event belongs to this service)
     */
    public boolean onDescriptorWrite(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, BleConstants$GattUuid descriptorUuid, int status) {
        return serviceUuid == mServiceUuid;
    }

    private BluetoothGattCharacteristic getCharacteristic(BleConstants$GattUuid characteristicUuid) {
        // Looked up on every request, so a missing service or characteristic makes the request
        // fail through its failure action instead of throwing.
        BluetoothGattService service = mBluetoothGatt.getService(mServiceUuid.getUuid());
        return service == null ? null : service.getCharacteristic(characteristicUuid.getUuid());
    }

    /**
     * @return the all-features server if the characteristic goes through it, else null
     */
    private RemoteCasioAllFeaturesServer getAllFeaturesServerFor(BleConstants$GattUuid characteristicUuid) {
        RemoteCasioAllFeaturesServer server = mAllFeaturesServer;
        // A negative class means the characteristic has no all-features class, so it goes directly
        // to the characteristic even when a server is set.
        if (server != null && RemoteCasioAllFeaturesServer.getAllFeaturesClass(characteristicUuid) >= 0) {
            return server;
        }
        return null;
    }

    /**
     * @return whether the characteristic can be used (directly or through the all-features server)
     */
    final boolean hasCharacteristic(BleConstants$GattUuid characteristicUuid) {
        // Checks the server route first, so with a server set this is true even when the GATT
        // service has no such characteristic.
        return getAllFeaturesServerFor(characteristicUuid) != null || getCharacteristic(characteristicUuid) != null;
    }

    /**
     * Reads the characteristic. The result comes to {@link #onCharacteristicRead}, also when the
     * read cannot be sent.
     */
    final void readCharacteristic(final BleConstants$GattUuid characteristicUuid) {
        RemoteCasioAllFeaturesServer server = getAllFeaturesServerFor(characteristicUuid);
        if (server != null) {
            // The class is narrowed to a byte, and the method returns right after handing over the
            // request, so no failure action is made for this route.
            server.readRequest((byte) RemoteCasioAllFeaturesServer.getAllFeaturesClass(characteristicUuid), null);
            return;
        }
        // The failure goes through this object's own onCharacteristicRead, so a subclass override
        // turns it into a listener callback with GATT_FAILURE and a null value.
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                onCharacteristicRead(mServiceUuid, characteristicUuid, BluetoothGatt.GATT_FAILURE, null);
            }
        };
        BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            // Runs synchronously on the caller's thread, before readCharacteristic returns.
            onFailure.run();
            return;
        }
        // The wrapper gets the same failure action to use for a read it cannot send.
        mBluetoothGatt.readCharacteristic(characteristic, onFailure);
    }

    /**
     * Writes the characteristic. The result comes to {@link #onCharacteristicWrite}, also when the
     * write cannot be sent.
     */
    final void writeCharacteristic(final BleConstants$GattUuid characteristicUuid, byte[] value) {
        RemoteCasioAllFeaturesServer server = getAllFeaturesServerFor(characteristicUuid);
        if (server != null) {
            server.writeRequest((byte) RemoteCasioAllFeaturesServer.getAllFeaturesClass(characteristicUuid), value);
            return;
        }
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                // The null value matches the documented failure case of onCharacteristicWrite.
                onCharacteristicWrite(mServiceUuid, characteristicUuid, BluetoothGatt.GATT_FAILURE, null);
            }
        };
        BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            // Runs synchronously, so a subclass that keeps state for pending writes must record it
            // before calling this method.
            onFailure.run();
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic, value, onFailure);
    }

    /**
     * Turns notification of the characteristic on or off (its client characteristic configuration
     * descriptor). The result comes to {@link #onDescriptorWrite}, also when the write cannot be
     * sent. Through the all-features server, notifications come on the all-features
     * characteristic, so the result is success at once.
     */
    final void writeEnabledNotification(final BleConstants$GattUuid characteristicUuid, boolean enabled) {
        if (getAllFeaturesServerFor(characteristicUuid) != null) {
            // Nothing is sent and the enabled flag is not used; the success is reported
            // synchronously on the caller's thread.
            onDescriptorWrite(mServiceUuid, characteristicUuid, BleConstants$GattUuid.CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                onDescriptorWrite(mServiceUuid, characteristicUuid, BleConstants$GattUuid.CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGatt.GATT_FAILURE);
            }
        };
        BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid);
        // A missing characteristic and a missing descriptor fail in the same way.
        BluetoothGattDescriptor descriptor = characteristic == null ? null
                : characteristic.getDescriptor(BleConstants$GattUuid.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid());
        if (descriptor == null) {
            onFailure.run();
            return;
        }
        // The wrapper gets the enabled flag and the failure action to use for a write it cannot
        // send.
        mBluetoothGatt.writeNotificationDescriptor(descriptor, enabled, onFailure);
    }
}
