/*
 * Carries reads and writes of many watch characteristics over two characteristics of the watch
 * features service, each keyed by a one-byte class. writeRequest and readRequest put the class in
 * front of the value, record what is pending and then write. The result callbacks
 * onWriteAllFeatures, onWriteReadRequest and onChangedAllFeatures take that state off in arrival
 * order. They route each result through CLASS_MAP to the client's registered services and store
 * successful values in the client's remote value cache. Three concurrent collections hold the
 * pending state, and close empties them.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reaches the watch's features through the all-features characteristics of the watch features
 * service, one class byte per feature characteristic:
 * <ul>
 * <li>write: CASIO_ALL_FEATURES is written with [class, value...];</li>
 * <li>read: CASIO_READ_REQUEST_FOR_ALL_FEATURES is written with [class, value...] (value mostly
 * empty), and the watch answers with a notification of CASIO_ALL_FEATURES [class, value...];</li>
 * <li>a notification of CASIO_ALL_FEATURES for a class with no read waiting is a change from the
 * watch.</li>
 * </ul>
 * Results go to the service owning the class's characteristic as if it had been used directly.
 */
public class RemoteCasioAllFeaturesServer implements ICasioLibServer {

    /**
     * Class byte to {service, characteristic}. The class is the low byte of the characteristic's
     * 16-bit vendor part.
     */
    private static final Map<Integer, BleConstants$GattUuid[]> CLASS_MAP = new ConcurrentHashMap<>();

    static {
        // Classes 0x10 to 0x1B map to the watch features service, 0x20 to the current time service
        // and 0x30 to the immediate alert service. Each characteristic appears under one class
        // only, so getAllFeaturesClass has a single answer.
        putClass(0x10, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE);
        putClass(0x11, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_WATCH_CONDITION);
        putClass(0x12, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_DST_WATCH_STATE);
        putClass(0x13, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER);
        putClass(0x14, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_LEAP_SECOND_INFORMATION);
        putClass(0x15, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER);
        putClass(0x16, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER);
        putClass(0x17, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_NOTIFICATION);
        putClass(0x18, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE);
        putClass(0x19, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_CONVOY);
        putClass(0x1A, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_DATA_REQUEST_SP);
        putClass(0x1B, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_MISSION_LOG);
        putClass(0x20, BleConstants$GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants$GattUuid.CASIO_CURRENT_TIME);
        putClass(0x30, BleConstants$GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, BleConstants$GattUuid.CASIO_ALERT_LEVEL);
    }

    /**
     * Keys are ints from 0 to 255, so every lookup masks the signed class byte first.
     */
    private static void putClass(int aClass, BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid) {
        CLASS_MAP.put(aClass, new BleConstants$GattUuid[]{serviceUuid, characteristicUuid});
    }

    /**
     * @param characteristicUuid characteristic
     * @return its all-features class (0-255), or -1 if it has none
     */
    public static int getAllFeaturesClass(BleConstants$GattUuid characteristicUuid) {
        // Linear scan that compares the characteristic by reference. For example,
        // CASIO_ALERT_LEVEL returns 0x30, while a characteristic not in the map, such as
        // CASIO_ALL_FEATURES, falls through to -1.
        for (Map.Entry<Integer, BleConstants$GattUuid[]> entry : CLASS_MAP.entrySet()) {
            if (entry.getValue()[1] == characteristicUuid) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * @param aClass all-features class
     * @return {service, characteristic} of the class, or null if unknown
     */
    public static BleConstants$GattUuid[] getAllFeaturesCharacteristic(byte aClass) {
        // The mask turns the signed byte into its 0-255 key: 0x30 looks up 48, and 0x90 (-112 as a
        // Java byte) looks up 144, which has no entry and gives null.
        return CLASS_MAP.get(aClass & 0xff);
    }

    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Written [class, value...] of the writes of CASIO_ALL_FEATURES waiting for their result, in
     * order (the GATT operations complete in order).
     */
    private final Queue<byte[]> mWritingValues = new ConcurrentLinkedQueue<>();
    /**
     * Classes of the read requests waiting for their write result, in order.
     */
    private final Queue<Integer> mReadRequestClasses = new ConcurrentLinkedQueue<>();
    /**
     * Classes whose read answer is awaited on CASIO_ALL_FEATURES.
     */
    private final Set<Integer> mWaitingReadClasses = ConcurrentHashMap.newKeySet();

    public RemoteCasioAllFeaturesServer(ConnectWatchClient connectWatchClient) {
        mConnectWatchClient = connectWatchClient;
    }

    /**
     * Builds [class, value...]. A null or empty value gives the one-byte request [class], which is
     * what read requests usually send.
     */
    private static byte[] createRequestValue(byte aClass, byte[] value) {
        int length = value == null ? 0 : value.length;
        byte[] request = new byte[1 + length];
        request[0] = aClass;
        if (value != null) {
            System.arraycopy(value, 0, request, 1, length);
        }
        return request;
    }

    /**
     * Writes the all-features characteristic of the watch features service.
     *
     * @return whether the write was queued; false also runs onFailure
     */
    private boolean write(BleConstants$GattUuid characteristicUuid, byte[] value, Runnable onFailure) {
        // If any link is missing (no connection, no watch features service, or no such
        // characteristic), the failure path below runs instead of a write.
        BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
        BluetoothGattService service = bluetoothGatt == null ? null
                : bluetoothGatt.getService(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid());
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(characteristicUuid.getUuid());
        if (characteristic == null) {
            // onFailure runs at once on this thread, so callers must record their pending entry
            // before calling write, or the failure handler would have nothing to take.
            onFailure.run();
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic, value, onFailure);
    }

    /**
     * Writes the value of one class. The result goes to the owning service as a write result.
     */
    public void writeRequest(byte aClass, byte[] value) {
        Log.d(Log$Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer - writeRequest() class=" + (aClass & 0xff) + ", value=" + CasioLibUtil.toHaxString(value));
        final byte[] request = createRequestValue(aClass, value);
        // Queued before the write so that an immediate failure, reported through
        // onWriteAllFeatures, finds a request to report as a failed write.
        mWritingValues.add(request);
        write(BleConstants$GattUuid.CASIO_ALL_FEATURES, request, new Runnable() {
            @Override
            public void run() {
                onWriteAllFeatures(BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    /**
     * Reads the value of one class. The result goes to the owning service as a read result.
     *
     * @param value request parameter, nullable
     */
    public void readRequest(byte aClass, byte[] value) {
        Log.d(Log$Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer - readRequest() class=" + (aClass & 0xff));
        // Both records come before the write, for the same reason as in writeRequest.
        // mWaitingReadClasses marks that an answer by notification is expected, while
        // mReadRequestClasses pairs the class with the coming write result.
        mWaitingReadClasses.add(aClass & 0xff);
        mReadRequestClasses.add(aClass & 0xff);
        write(BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, createRequestValue(aClass, value), new Runnable() {
            @Override
            public void run() {
                onWriteReadRequest(BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    /**
     * Result of a write of CASIO_ALL_FEATURES.
     */
    final void onWriteAllFeatures(int status) {
        // Results are matched to requests by order alone: the oldest pending write takes this
        // status. An empty queue, as after close, drops the result.
        byte[] request = mWritingValues.poll();
        if (request == null) {
            return;
        }
        // Splits the stored request back into class and value, so request [0x13, 1, 2] is reported
        // as class 0x13 with value [1, 2].
        notifyReadWriteResult(request[0], status, Arrays.copyOfRange(request, 1, request.length), true);
    }

    /**
     * Result of a write of CASIO_READ_REQUEST_FOR_ALL_FEATURES. On success the answer comes as a
     * notification.
     */
    final void onWriteReadRequest(int status) {
        Integer aClass = mReadRequestClasses.poll();
        // Success only means the watch accepted the request. The class stays marked until the
        // answering notification reaches onChangedAllFeatures.
        if (aClass == null || status == BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        // After a failure no answer will come, so the class is unmarked and a failed read with a
        // null value is reported, which leaves the cache untouched.
        mWaitingReadClasses.remove(aClass);
        notifyReadWriteResult(aClass.byteValue(), status, null, false);
    }

    /**
     * Notification of CASIO_ALL_FEATURES [class, value...]: a read answer, or a change from the
     * watch.
     */
    final void onChangedAllFeatures(byte[] value) {
        if (value == null || value.length < 1) {
            return;
        }
        int aClass = value[0] & 0xff;
        byte[] classValue = Arrays.copyOfRange(value, 1, value.length);
        // A pending read claims the notification first. After readRequest(0x11), the notification
        // [0x11, a, b] reports a successful read of CASIO_WATCH_CONDITION with [a, b] and unmarks
        // the class, so a repeat of that notification counts as a change.
        if (mWaitingReadClasses.remove(aClass)) {
            notifyReadWriteResult(value[0], BluetoothGatt.GATT_SUCCESS, classValue, false);
            return;
        }
        BleConstants$GattUuid[] uuids = getAllFeaturesCharacteristic(value[0]);
        if (uuids == null) {
            Log.w(Log$Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer - unknown class. class=" + aClass);
            return;
        }
        // For a change, the cache is updated before any service is told. For example, [0x30, 2]
        // reaches RemoteCasioImmediateAlertService as a change of CASIO_ALERT_LEVEL with [2].
        mConnectWatchClient.getRemoteValueCache().put(uuids[0], uuids[1], classValue);
        for (RemoteGattServiceBase service : mConnectWatchClient.mRemoteGattServicesMap.values()) {
            if (service.onCharacteristicChanged(uuids[0], uuids[1], classValue)) {
                break;
            }
        }
    }

    /**
     * Passes the result of a class to the service that owns its characteristic.
     *
     * @param value the value read or written, nullable
     */
    public void notifyReadWriteResult(byte aClass, int status, byte[] value, boolean isWrite) {
        Log.d(Log$Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer - notifyReadWriteResult() class=" + (aClass & 0xff)
                + ", status=" + status + ", isWrite=" + isWrite + ", value=" + CasioLibUtil.toHaxString(value));
        BleConstants$GattUuid[] uuids = getAllFeaturesCharacteristic(aClass);
        if (uuids == null) {
            Log.w(Log$Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer - unknown class. class=" + (aClass & 0xff));
            return;
        }
        // Failed reads and failed writes never overwrite a cached value.
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            mConnectWatchClient.getRemoteValueCache().put(uuids[0], uuids[1], value);
        }
        // The first service that returns true stops the loop. The services shown here return false
        // for another service's UUID, so the owner of the class claims the result.
        for (RemoteGattServiceBase service : mConnectWatchClient.mRemoteGattServicesMap.values()) {
            boolean handled = isWrite
                    ? service.onCharacteristicWrite(uuids[0], uuids[1], status, value)
                    : service.onCharacteristicRead(uuids[0], uuids[1], status, value);
            if (handled) {
                break;
            }
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
        // Results that arrive afterwards find empty queues and are dropped. Notifications for
        // classes that were awaited are then treated as changes.
        mWritingValues.clear();
        mReadRequestClasses.clear();
        mWaitingReadClasses.clear();
    }
}
