// Stands in for the phone's Bluetooth stack on the GATT client side: a Robolectric shadow of
// android.bluetooth.BluetoothGatt that hands every operation of a connection to the watch at the
// other end (FakeWatch) instead of a radio. Robolectric's own ShadowBluetoothGatt answers every
// operation at once with a fixed status and keeps only the latest written bytes; this one lets the
// watch hold the values, keep every write, answer late or not at all, and drop the link.
// Register it with @Config(shadows = ShadowWatchGatt.class) (or the shadows key of
// robolectric.properties). It extends ShadowBluetoothGatt, so ShadowBluetoothDevice.connectGatt
// still creates the BluetoothGatt and FakeWatch attaches itself there.
package com.dradania.casiolib.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowWatchGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mRealGatt;

    private volatile FakeWatch mWatch;
    private volatile boolean mClosed = false;
    /**
     * Services found by the last service discovery.
     */
    private volatile List<BluetoothGattService> mServices = new ArrayList<>();

    void setWatch(FakeWatch watch) {
        mWatch = watch;
    }

    void setServices(List<BluetoothGattService> services) {
        mServices = new ArrayList<>(services);
    }

    /**
     * @return whether the app has closed this BluetoothGatt; a closed one gets no more callbacks
     */
    boolean isClosedByApp() {
        return mClosed;
    }

    @Implementation
    @Override
    protected boolean connect() {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.connect(mRealGatt);
    }

    @Implementation
    @Override
    protected void disconnect() {
        FakeWatch watch = mWatch;
        if (watch != null && !mClosed) {
            watch.disconnect(mRealGatt);
        }
    }

    @Implementation
    @Override
    protected void close() {
        mClosed = true;
        super.close();
        FakeWatch watch = mWatch;
        if (watch != null) {
            watch.close(mRealGatt);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.discoverServices(mRealGatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(mServices);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.readCharacteristic(mRealGatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.writeCharacteristic(mRealGatt, characteristic);
    }

    /**
     * Turns the local delivery of the characteristic's notifications on or off; the watch sends
     * them once its client characteristic configuration descriptor is written.
     */
    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        FakeWatch watch = mWatch;
        // Returns false for a characteristic without PROPERTY_NOTIFY, so an indicate-only one is
        // refused here, unlike Android, which checks no properties in
        // setCharacteristicNotification; enable is ignored, where Android registers or unregisters
        // the notification with the Bluetooth stack.
        return watch != null && !mClosed && watch.isLinkOf(mRealGatt)
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.writeDescriptor(mRealGatt, descriptor);
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        FakeWatch watch = mWatch;
        return watch != null && !mClosed && watch.readRemoteRssi(mRealGatt);
    }
}
