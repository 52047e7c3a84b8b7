// Stands in for the watch, a device that cannot be had here: a GATT peer (server) behind
// Robolectric's Bluetooth shadows. It answers connectGatt on its BluetoothDevice (through
// ShadowBluetoothDevice's connection interceptor) and every GATT operation of that connection
// (through ShadowWatchGatt, which must be registered with @Config(shadows = ShadowWatchGatt.class)),
// so that the library's BluetoothGattWrapper and GATT callback run unchanged against it.
//
// What it is:
// - a BluetoothDevice of the given address and advertised name (the name gives the library the
//   model), bonded with the phone;
// - the GATT table of the model, built from the library's own definitions (BleConstants$GattUuid,
//   the all-features class map of RemoteCasioAllFeaturesServer, the model's service count in
//   CasioLibUtil$DeviceType): GAP (device name), Tx Power (level) and the watch features service;
//   a model with three services reaches its features through the all-features characteristics,
//   one with more also has Immediate Alert and the current time service and exposes every feature
//   characteristic directly;
// - the values of its characteristics: reads are answered with them, writes replace them and are
//   kept in a log per characteristic; a write or read request through the all-features
//   characteristics counts as one of the feature's characteristic (the layout is
//   RemoteCasioAllFeaturesServer's: [class, value...], answers as notifications of
//   CASIO_ALL_FEATURES), and so does each entry of a multiple all-features write or read request
//   (RemoteCasioMultipleAllFeaturesServer's layouts, answers as one notification of
//   CASIO_MULTIPLE_ALL_FEATURES);
// - the watch's own behaviour the library relies on: a Setting for BLE value with the disconnect
//   request (RemoteCasioWatchFeaturesService.isSettingForBleDisconnectRequest) makes it drop the
//   link.
// Tests drive the rest: sendNotification, stopAnswering, disconnect, refuseConnections, setRssi.
//
// Callbacks: Android delivers GATT callbacks later, on a binder thread. Here every callback is
// posted to the main looper, in the order of the operations, whatever thread asked; under
// Robolectric's paused main looper the test runs them with shadowOf(Looper.getMainLooper()).idle().
// A callback of a BluetoothGatt the app has closed is dropped, as Android drops it.
package com.dradania.casiolib.watch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.ble.client.RemoteCasioAllFeaturesServer;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class FakeWatch {

    /**
     * Status of a link the watch ends (HCI remote user terminated connection).
     */
    public static final int STATUS_TERMINATED_BY_WATCH = 19;
    /**
     * Status of a connection attempt that fails (GATT_ERROR).
     */
    public static final int STATUS_CONNECTION_FAILED = 133;

    private static final BleConstants$GattUuid WFS = BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE;

    private final BluetoothDevice mDevice;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The GATT table, by service.
     */
    private final Map<BleConstants$GattUuid, BluetoothGattService> mServices = new LinkedHashMap<>();
    /**
     * Whether the features are reached through the all-features characteristics.
     */
    private final boolean mHasAllFeatures;

    private final Map<List<BleConstants$GattUuid>, byte[]> mValues = new HashMap<>();
    private final Map<List<BleConstants$GattUuid>, List<byte[]>> mWrites = new HashMap<>();
    /**
     * Characteristics whose notifications the app has turned on (their CCCD).
     */
    private final Set<List<BleConstants$GattUuid>> mNotifying = new HashSet<>();
    /**
     * Characteristics whose reads the watch no longer answers.
     */
    private final Set<List<BleConstants$GattUuid>> mSilent = new HashSet<>();

    /**
     * The BluetoothGatt of the current link, null without a link.
     */
    private BluetoothGatt mLink = null;
    private int mRefusedConnections = 0;
    /**
     * Every RSSI read gets this one value, -60 dBm until setRssi changes it, whereas a real link's
     * RSSI varies from read to read.
     */
    private int mRssi = -60;
    private BiConsumer<BleConstants$GattUuid, byte[]> mWriteListener = null;

    /**
     * Creates the watch with the GATT table of its model and puts it in range.
     *
     * @param address Bluetooth address, e.g. "00:11:22:33:44:55"
     * @param name    advertised device name; it ends with the model name, e.g. "CASIO GBD-100"
     */
    public FakeWatch(String address, String name) {
        mDevice = getBluetoothManager().getAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        CasioLibUtil$DeviceType deviceType = CasioLibUtil$DeviceType.getDeviceType(name);
        mHasAllFeatures = deviceType != null && deviceType.getServiceSize() <= 3;

        addCharacteristic(BleConstants$GattUuid.GAP_SERVICE, BleConstants$GattUuid.DEVICE_NAME, false);
        addCharacteristic(BleConstants$GattUuid.TX_POWER_SERVICE, BleConstants$GattUuid.TX_POWER_LEVEL, false);
        if (mHasAllFeatures) {
            addCharacteristic(WFS, BleConstants$GattUuid.CASIO_ALL_FEATURES, true);
            addCharacteristic(WFS, BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, true);
            addCharacteristic(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES, true);
            addCharacteristic(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES, true);
        } else {
            addService(BleConstants$GattUuid.IMMEDIATE_ALERT_SERVICE);
            addService(WFS);
            for (BleConstants$GattUuid characteristic : BleConstants$GattUuid.values()) {
                BleConstants$GattUuid[] feature = getFeature(characteristic);
                if (feature != null) {
                    addCharacteristic(feature[0], feature[1], true);
                }
            }
        }

        mValues.put(key(BleConstants$GattUuid.GAP_SERVICE, BleConstants$GattUuid.DEVICE_NAME), name.getBytes(StandardCharsets.UTF_8));
        mValues.put(key(BleConstants$GattUuid.TX_POWER_SERVICE, BleConstants$GattUuid.TX_POWER_LEVEL), new byte[]{0});
        // kinds of connection 0, no disconnect request
        mValues.put(key(WFS, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE), new byte[]{0, 0});
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * @return whether the watch has a link with the phone
     */
    public synchronized boolean isConnected() {
        return mLink != null;
    }

    /**
     * Sets the value the watch holds for the characteristic (a feature characteristic also when
     * the model reaches it through the all-features characteristics).
     */
    public synchronized void setValue(BleConstants$GattUuid service, BleConstants$GattUuid characteristic, byte[] value) {
        mValues.put(key(service, characteristic), value.clone());
    }

    /**
     * @return the values written to the characteristic, oldest first; for a feature
     * characteristic also those written through CASIO_ALL_FEATURES (without the class byte) or
     * CASIO_MULTIPLE_ALL_FEATURES (its entry's value)
     */
    public synchronized List<byte[]> getWrites(BleConstants$GattUuid service, BleConstants$GattUuid characteristic) {
        List<byte[]> writes = mWrites.get(key(service, characteristic));
        List<byte[]> copy = new ArrayList<>();
        if (writes != null) {
            for (byte[] value : writes) {
                copy.add(value.clone());
            }
        }
        return copy;
    }

    /**
     * The watch notifies the characteristic with the value (and holds it). A feature the model
     * reaches through the all-features characteristics is notified on CASIO_ALL_FEATURES as
     * [class, value...].
     *
     * @throws IllegalStateException without a link, or if the app has not turned the
     *                               notifications of the characteristic on
     */
    public synchronized void sendNotification(BleConstants$GattUuid service, BleConstants$GattUuid characteristic, byte[] value) {
        if (mLink == null) {
            throw new IllegalStateException("the watch has no link: " + characteristic);
        }
        mValues.put(key(service, characteristic), value.clone());
        if (findCharacteristic(service, characteristic) == null && getFeatureClass(characteristic) >= 0) {
            notifyCharacteristic(WFS, BleConstants$GattUuid.CASIO_ALL_FEATURES, classValue(characteristic, value));
            return;
        }
        notifyCharacteristic(service, characteristic, value);
    }

    /**
     * The watch no longer answers reads of the characteristic (directly or through a read
     * request of the all-features characteristics); the reads are taken and left unanswered.
     */
    public synchronized void stopAnswering(BleConstants$GattUuid service, BleConstants$GattUuid characteristic) {
        mSilent.add(key(service, characteristic));
    }

    /**
     * The watch drops the link; the app hears a disconnection with
     * {@link #STATUS_TERMINATED_BY_WATCH}.
     */
    public synchronized void disconnect() {
        if (mLink != null) {
            BluetoothGatt gatt = mLink;
            linkDown();
            postConnectionStateChange(gatt, STATUS_TERMINATED_BY_WATCH, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * The next connection attempts fail with {@link #STATUS_CONNECTION_FAILED}.
     *
     * @param count number of attempts to refuse
     */
    public synchronized void refuseConnections(int count) {
        mRefusedConnections = count;
    }

    /**
     * @param rssi RSSI (dBm) of the following RSSI reads
     */
    public synchronized void setRssi(int rssi) {
        mRssi = rssi;
    }

    /**
     * Adds behaviour to the watch: the listener hears, on the main looper, each value written to a
     * characteristic (a feature written through the all-features characteristics as its own
     * characteristic); what it sends follows the write's result.
     */
    public synchronized void setWriteListener(BiConsumer<BleConstants$GattUuid, byte[]> listener) {
        mWriteListener = listener;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        Object shadow = Shadow.extract(gatt);
        if (!(shadow instanceof ShadowWatchGatt)) {
            throw new IllegalStateException("FakeWatch needs @Config(shadows = ShadowWatchGatt.class)");
        }
        ((ShadowWatchGatt) shadow).setWatch(this);
        connect(gatt);
    }

    synchronized boolean connect(BluetoothGatt gatt) {
        if (mRefusedConnections > 0) {
            mRefusedConnections--;
            // A refused attempt reports 133 at once, on the next run of the main looper, whereas
            // on Android a failing direct connection reports only after its attempt times out.
            postConnectionStateChange(gatt, STATUS_CONNECTION_FAILED, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }
        if (mLink != null && mLink != gatt) {
            // one link at a time: the new one replaces the old one
            linkDown();
        }
        mLink = gatt;
        // Notifications turned on are forgotten with every new link even though the watch is
        // bonded. Under the Bluetooth Core specification a bonded peer keeps each client
        // characteristic configuration across connections, but here they are off after each
        // reconnection until the app writes the CCCDs again.
        mNotifying.clear();
        setConnectedOnFramework(true);
        postConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    synchronized boolean isLinkOf(BluetoothGatt gatt) {
        return mLink != null && mLink == gatt;
    }

    synchronized void disconnect(BluetoothGatt gatt) {
        if (isLinkOf(gatt)) {
            linkDown();
            postConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    synchronized void close(BluetoothGatt gatt) {
        if (isLinkOf(gatt)) {
            linkDown();
        }
    }

    synchronized boolean discoverServices(final BluetoothGatt gatt) {
        if (!isLinkOf(gatt)) {
            return false;
        }
        final List<BluetoothGattService> services = new ArrayList<>(mServices.values());
        post(gatt, new Runnable() {
            @Override
            public void run() {
                ((ShadowWatchGatt) Shadow.extract(gatt)).setServices(services);
                callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    synchronized boolean readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (!isLinkOf(gatt)) {
            return false;
        }
        List<BleConstants$GattUuid> key = key(characteristic);
        // A silent read is accepted and never answered, and nothing ever ends the wait. On a real
        // link an unanswered ATT request times out after 30 seconds under the Bluetooth
        // specification.
        if (mSilent.contains(key)) {
            return true;
        }
        byte[] held = mValues.get(key);
        final byte[] value = held == null ? new byte[0] : held.clone();
        post(gatt, new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                callback(gatt).onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @SuppressWarnings("deprecation")
    synchronized boolean writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (!isLinkOf(gatt) || characteristic.getValue() == null) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        List<BleConstants$GattUuid> key = key(characteristic);
        received(key, value);
        post(gatt, new Runnable() {
            @Override
            public void run() {
                callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });

        BleConstants$GattUuid written = key.get(1);
        if (written == BleConstants$GattUuid.CASIO_ALL_FEATURES && value.length >= 1) {
            BleConstants$GattUuid[] feature = RemoteCasioAllFeaturesServer.getAllFeaturesCharacteristic(value[0]);
            if (feature != null) {
                key = key(feature[0], feature[1]);
                value = Arrays.copyOfRange(value, 1, value.length);
                received(key, value);
            }
        } else if (written == BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES && value.length >= 1) {
            BleConstants$GattUuid[] feature = RemoteCasioAllFeaturesServer.getAllFeaturesCharacteristic(value[0]);
            List<BleConstants$GattUuid> allFeatures = key(WFS, BleConstants$GattUuid.CASIO_ALL_FEATURES);
            if (feature != null && !mSilent.contains(key(feature[0], feature[1])) && mNotifying.contains(allFeatures)) {
                byte[] held = mValues.get(key(feature[0], feature[1]));
                notifyCharacteristic(WFS, BleConstants$GattUuid.CASIO_ALL_FEATURES,
                        classValue(feature[1], held == null ? new byte[0] : held));
            }
        } else if (written == BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES && value.length >= 1) {
            // count, then per feature: length (2 bytes, little-endian) of class and value, class, value
            for (int i = 0, pos = 1; i < (value[0] & 0xff) && pos + 3 <= value.length; i++) {
                int end = Math.min(value.length, pos + 2 + ((value[pos] & 0xff) | (value[pos + 1] & 0xff) << 8));
                BleConstants$GattUuid[] feature = RemoteCasioAllFeaturesServer.getAllFeaturesCharacteristic(value[pos + 2]);
                if (feature != null) {
                    received(key(feature[0], feature[1]), Arrays.copyOfRange(value, pos + 3, end));
                }
                pos = end;
            }
        } else if (written == BleConstants$GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES && value.length >= 1) {
            // count, then per feature: class, one parameter byte; answered with a notification of
            // CASIO_MULTIPLE_ALL_FEATURES in the layout of its writes
            List<byte[]> answers = new ArrayList<>();
            for (int pos = 1; answers.size() < (value[0] & 0xff) && pos < value.length; pos += 2) {
                BleConstants$GattUuid[] feature = RemoteCasioAllFeaturesServer.getAllFeaturesCharacteristic(value[pos]);
                if (feature != null && !mSilent.contains(key(feature[0], feature[1]))) {
                    byte[] held = mValues.get(key(feature[0], feature[1]));
                    byte[] answer = classValue(feature[1], held == null ? new byte[0] : held);
                    answers.add(new byte[]{(byte) answer.length, (byte) (answer.length >> 8)});
                    answers.add(answer);
                }
            }
            if (!answers.isEmpty() && mNotifying.contains(key(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES))) {
                byte[] answer = {(byte) (answers.size() / 2)};
                for (byte[] part : answers) {
                    answer = Arrays.copyOf(answer, answer.length + part.length);
                    System.arraycopy(part, 0, answer, answer.length - part.length, part.length);
                }
                notifyCharacteristic(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES, answer);
            }
        }
        if (key.get(1) == BleConstants$GattUuid.CASIO_SETTING_FOR_BLE
                && RemoteCasioWatchFeaturesService.isSettingForBleDisconnectRequest(value)) {
            // asked to drop the link: the write is answered first
            disconnect();
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    synchronized boolean writeDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        if (!isLinkOf(gatt) || descriptor.getValue() == null) {
            return false;
        }
        if (BleConstants$GattUuid.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid().equals(descriptor.getUuid())) {
            List<BleConstants$GattUuid> key = key(descriptor.getCharacteristic());
            // Any CCCD value other than the disable value turns notifications on, the indication
            // value included. The values are then sent at once, whereas a real peer with
            // indications on waits for each one to be confirmed before sending the next.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                mNotifying.remove(key);
            } else {
                mNotifying.add(key);
            }
        }
        post(gatt, new Runnable() {
            @Override
            public void run() {
                callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    synchronized boolean readRemoteRssi(final BluetoothGatt gatt) {
        if (!isLinkOf(gatt)) {
            return false;
        }
        final int rssi = mRssi;
        post(gatt, new Runnable() {
            @Override
            public void run() {
                callback(gatt).onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    private void received(List<BleConstants$GattUuid> key, byte[] value) {
        mValues.put(key, value);
        List<byte[]> writes = mWrites.get(key);
        if (writes == null) {
            writes = new ArrayList<>();
            mWrites.put(key, writes);
        }
        writes.add(value);
        final BiConsumer<BleConstants$GattUuid, byte[]> listener = mWriteListener;
        if (listener != null) {
            final BleConstants$GattUuid characteristic = key.get(1);
            final byte[] written = value.clone();
            mMainHandler.post(() -> listener.accept(characteristic, written));
        }
    }

    private void notifyCharacteristic(BleConstants$GattUuid service, BleConstants$GattUuid characteristic, byte[] value) {
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            throw new IllegalStateException("the watch has no characteristic " + service + "/" + characteristic);
        }
        if (!mNotifying.contains(key(service, characteristic))) {
            throw new IllegalStateException("the app has not turned on the notifications of " + characteristic);
        }
        final BluetoothGatt gatt = mLink;
        final byte[] sent = value.clone();
        post(gatt, new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                gattCharacteristic.setValue(sent);
                callback(gatt).onCharacteristicChanged(gatt, gattCharacteristic, sent);
            }
        });
    }

    private void linkDown() {
        mLink = null;
        mNotifying.clear();
        setConnectedOnFramework(false);
    }

    private void postConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        post(gatt, new Runnable() {
            @Override
            public void run() {
                callback(gatt).onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    /**
     * Delivers a callback of the BluetoothGatt later on the main looper, unless the app has
     * closed the BluetoothGatt by then.
     */
    private void post(final BluetoothGatt gatt, final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!((ShadowWatchGatt) Shadow.extract(gatt)).isClosedByApp()) {
                    callback.run();
                }
            }
        });
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowWatchGatt) Shadow.extract(gatt)).getGattCallback();
    }

    /**
     * Keeps the framework's list of GATT-connected devices (BluetoothManager.getConnectedDevices)
     * in step with the link. Robolectric's list only grows, so on a link loss it is rebuilt from
     * the other connected devices.
     */
    private void setConnectedOnFramework(boolean connected) {
        BluetoothManager manager = getBluetoothManager();
        ShadowBluetoothManager shadowManager = Shadow.extract(manager);
        List<BluetoothDevice> devices = new ArrayList<>(manager.getConnectedDevices(BluetoothProfile.GATT));
        if (connected == devices.contains(mDevice)) {
            return;
        }
        if (connected) {
            shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            return;
        }
        devices.remove(mDevice);
        ShadowBluetoothManager.reset();
        for (BluetoothDevice device : devices) {
            shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    private static BluetoothManager getBluetoothManager() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    }

    private void addService(BleConstants$GattUuid service) {
        if (!mServices.containsKey(service)) {
            mServices.put(service, new BluetoothGattService(service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
    }

    /**
     * @param notifiable whether it notifies (it then has a CCCD), else it is read only
     */
    private void addCharacteristic(BleConstants$GattUuid service, BleConstants$GattUuid characteristic, boolean notifiable) {
        addService(service);
        BluetoothGattCharacteristic gattCharacteristic;
        if (notifiable) {
            gattCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    BleConstants$GattUuid.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid(),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        } else {
            gattCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        }
        mServices.get(service).addCharacteristic(gattCharacteristic);
    }

    private BluetoothGattCharacteristic findCharacteristic(BleConstants$GattUuid service, BleConstants$GattUuid characteristic) {
        BluetoothGattService gattService = mServices.get(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic.getUuid());
    }

    /**
     * @return {service, characteristic} of a feature characteristic (one with an all-features
     * class), null for others
     */
    private static BleConstants$GattUuid[] getFeature(BleConstants$GattUuid characteristic) {
        int featureClass = getFeatureClass(characteristic);
        return featureClass < 0 ? null : RemoteCasioAllFeaturesServer.getAllFeaturesCharacteristic((byte) featureClass);
    }

    private static int getFeatureClass(BleConstants$GattUuid characteristic) {
        return RemoteCasioAllFeaturesServer.getAllFeaturesClass(characteristic);
    }

    private static byte[] classValue(BleConstants$GattUuid characteristic, byte[] value) {
        byte[] classValue = new byte[1 + value.length];
        classValue[0] = (byte) getFeatureClass(characteristic);
        System.arraycopy(value, 0, classValue, 1, value.length);
        return classValue;
    }

    private static List<BleConstants$GattUuid> key(BleConstants$GattUuid service, BleConstants$GattUuid characteristic) {
        return Arrays.asList(service, characteristic);
    }

    private static List<BleConstants$GattUuid> key(BluetoothGattCharacteristic characteristic) {
        return key(BleConstants$GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid()),
                BleConstants$GattUuid.getGattUuidFromUuid(characteristic.getUuid()));
    }
}
