/*
 * Wraps a BluetoothGatt so that reads, writes and RSSI reads go out one at a time. Each request
 * becomes an Operation in a FIFO queue; sendNext sends the head only when no operation is
 * outstanding, and the on* completion methods free the slot and send the next one. The GATT
 * callback must call the matching on* method for every sent operation, or the queue stalls. close
 * marks the wrapper closed, drops what is queued and closes the GATT, after which new requests
 * fail at once. Connection, discovery and priority calls pass straight through without queueing.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Wraps {@link BluetoothGatt}. Reads, writes and RSSI reads are queued and sent one at a time: the
 * next one is sent when the GATT callback reports the completion of the current one.
 */
public class BluetoothGattWrapper {

    /**
     * One queued GATT operation. {@link #start()} sends it; {@link #fail()} runs when the stack
     * refuses it.
     */
    private abstract static class Operation {
        /**
         * Nullable; run once when the operation is refused, either at enqueue or at send.
         */
        private final Runnable mOnFailure;

        Operation(Runnable onFailure) {
            mOnFailure = onFailure;
        }

        abstract boolean start();

        final void fail() {
            if (mOnFailure != null) {
                mOnFailure.run();
            }
        }
    }

    private final BluetoothGatt mBluetoothGatt;

    private final Queue<Operation> mOperationQueue = new ArrayDeque<>();
    private final Object mOperationLock = new Object();
    /**
     * True while a sent operation waits for its completion. Guarded by mOperationLock.
     */
    private boolean mBusy = false;
    /**
     * Guarded by mOperationLock; once true it is never reset, so the wrapper cannot be reused
     * after close.
     */
    private boolean mClosed = false;

    private BluetoothGattWrapper(BluetoothGatt bluetoothGatt) {
        mBluetoothGatt = bluetoothGatt;
    }

    /**
     * @param bluetoothGatt BluetoothGatt, nullable
     * @return the wrapper, or null for null
     */
    public static BluetoothGattWrapper newInstance(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return null;
        }
        return new BluetoothGattWrapper(bluetoothGatt);
    }

    /**
     * Queues the operation. A closed wrapper refuses it.
     */
    private boolean enqueue(Operation operation) {
        synchronized (mOperationLock) {
            if (!mClosed) {
                mOperationQueue.add(operation);
                // Nulling the local marks the operation as queued, so the failure branch below
                // runs only for a refused one, and outside the lock.
                operation = null;
            }
        }
        if (operation != null) {
            // The failure callback runs without holding mOperationLock, so a callback that calls
            // back into the wrapper does not do so under the lock.
            operation.fail();
            return false;
        }
        // sendNext does nothing while another operation is outstanding; this one then waits for a
        // completion callback.
        sendNext();
        return true;
    }

    /**
     * Sends the next queued operation when none is outstanding. A refused one is failed and the
     * one after it is sent.
     */
    private void sendNext() {
        while (true) {
            Operation operation;
            synchronized (mOperationLock) {
                if (mBusy || mClosed || mOperationQueue.isEmpty()) {
                    return;
                }
                operation = mOperationQueue.poll();
                // Busy is set under the lock before start, so a concurrent sendNext cannot send a
                // second operation while this one starts.
                mBusy = true;
            }
            // start runs outside the lock; a true return leaves mBusy set until an on* callback
            // clears it.
            if (operation.start()) {
                return;
            }
            Log.w(Log$Tag.BLUETOOTH, "BluetoothGattWrapper - operation is refused.");
            synchronized (mOperationLock) {
                mBusy = false;
            }
            // A refused operation frees the slot and is failed, then the loop tries the next one,
            // so several refusals in a row are each failed in turn.
            operation.fail();
        }
    }

    /**
     * The outstanding operation has completed: sends the next one.
     */
    private void onOperationCompleted() {
        synchronized (mOperationLock) {
            mBusy = false;
        }
        sendNext();
    }

    public void close() {
        synchronized (mOperationLock) {
            mClosed = true;
            // Queued operations are dropped without running their failure callbacks, and an
            // outstanding one gets none either.
            mOperationQueue.clear();
        }
        mBluetoothGatt.close();
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public boolean connect() {
        return mBluetoothGatt.connect();
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    public BluetoothGattService getService(UUID uuid) {
        return mBluetoothGatt.getService(uuid);
    }

    public boolean discoverServices() {
        return mBluetoothGatt.discoverServices();
    }

    public boolean requestConnectionPriority(int connectionPriority) {
        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * Clears the stack's service cache of the device (hidden API).
     *
     * @return whether it was cleared
     */
    public boolean refresh() {
        try {
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            // A missing method, a non-Boolean result or a null result all end in the catch and
            // give false.
            return (Boolean) refresh.invoke(mBluetoothGatt);
        } catch (Exception e) {
            Log.w(Log$Tag.BLUETOOTH, "cannot refresh BluetoothGatt.", e);
            return false;
        }
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return readCharacteristic(characteristic, null);
    }

    /**
     * Queues a read.
     *
     * @param onFailure run when the stack refuses the read, nullable
     * @return false if the wrapper is closed
     */
    boolean readCharacteristic(final BluetoothGattCharacteristic characteristic, Runnable onFailure) {
        return enqueue(new Operation(onFailure) {
            @Override
            boolean start() {
                return mBluetoothGatt.readCharacteristic(characteristic);
            }
        });
    }

    /**
     * Queues a write. The value is set on the characteristic when the write is sent, so the write
     * callback sees the written value.
     *
     * @param onFailure run when the stack refuses the write, nullable
     * @return false if the wrapper is closed
     */
    @SuppressWarnings("deprecation")
    boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value, Runnable onFailure) {
        return enqueue(new Operation(onFailure) {
            @Override
            boolean start() {
                // Setting the value at send time matters when writes to one characteristic are
                // queued: for writes A then B, setting it at queue time would make the first send
                // carry B.
                characteristic.setValue(value);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            }
        });
    }

    /**
     * Queues a write of the client characteristic configuration descriptor, turning notification
     * of its characteristic on or off.
     *
     * @param onFailure run when the stack refuses the write, nullable
     * @return false if the wrapper is closed
     */
    @SuppressWarnings("deprecation")
    boolean writeNotificationDescriptor(final BluetoothGattDescriptor descriptor, final boolean enabled, Runnable onFailure) {
        return enqueue(new Operation(onFailure) {
            @Override
            boolean start() {
                // Local delivery is enabled first; if the stack refuses, the descriptor is not
                // written and the operation fails like a refused write.
                if (!mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), enabled)) {
                    return false;
                }
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    public boolean readRemoteRssi() {
        // There is no failure callback, so a refused RSSI read is only logged.
        return enqueue(new Operation(null) {
            @Override
            boolean start() {
                return mBluetoothGatt.readRemoteRssi();
            }
        });
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Any completion frees the single outstanding slot, whatever the characteristic.
        onOperationCompleted();
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        onOperationCompleted();
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        onOperationCompleted();
    }

    public void onReadRemoteRssi() {
        onOperationCompleted();
    }
}
