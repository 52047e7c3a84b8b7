/*
 * Holds the in-memory state of one watch: its identity, taken once from its BluetoothDevice, plus
 * the last advertising and connection records and per-watch times that other threads update. Every
 * field written after construction is volatile or sits in a ConcurrentHashMap, so readers on other
 * threads see the latest value without locking. Each field is updated on its own rather than as a
 * group. Pairing is not stored; it is read from the device's bond state on each call.
 */
package com.dradania.casiolib.application;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Information on one watch. It lives in memory, held by GattClientService; the pairing state is
 * the bond state of the device.
 */
public class WatchInfo {

    private final BluetoothDevice mDevice;
    private final String mName;
    private final CasioLibUtil$DeviceType mDeviceType;
    /**
     * ConcurrentHashMap rejects null keys, so setTime and getTime need a non-null type.
     */
    private final Map<WatchInfo$TimeDataType, Long> mTimes = new ConcurrentHashMap<>();
    private volatile ConnectWatchClient$ConnectType mConnectType = null;
    /**
     * 0 until the first updateAdvertiseTime; after that, the TimeCorrectInfo time of the latest
     * advertising.
     */
    private volatile long mAdvertiseTime = 0;
    private volatile long mConnectedTime = 0;
    /**
     * -1 until saveConnectionHistory runs, the same -1 that BleConfiguration reports when the
     * kinds of connection were not read.
     */
    private volatile int mKindsOfConnection = -1;
    private volatile RemoteValueCache mRemoteValueCache = null;

    /**
     * The name and the model are taken from the device name.
     *
     * @param device the watch
     */
    public WatchInfo(BluetoothDevice device) {
        mDevice = device;
        // The name is read once, so a later rename of the device changes neither mName nor the
        // model.
        mName = device.getName();
        mDeviceType = CasioLibUtil$DeviceType.getDeviceType(mName);
    }

    /**
     * @return watch model, or null if the name is not of a known model
     */
    public CasioLibUtil$DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * @return device name, nullable
     */
    public String getName() {
        return mName;
    }

    /**
     * @return module id of the model, or null if not known
     */
    public String getModuleId() {
        return mDeviceType == null ? null : mDeviceType.getModuleId();
    }

    /**
     * @return connect type of the watch's last advertising, or null if none
     */
    public ConnectWatchClient$ConnectType getConnectType() {
        return mConnectType;
    }

    /**
     * @return whether the watch is bonded
     */
    public boolean isPaired() {
        // Asked each time it is called, so it follows bonding and unbonding without any update
        // call.
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Part-time link watches start their connections by advertising.
     *
     * @return whether the watch connects from its advertising
     */
    public boolean isAdvertising() {
        return mDeviceType != null && mDeviceType.isPartTimeLink();
    }

    /**
     * Records that the watch advertised now for the given connect type.
     */
    public void updateAdvertiseTime(ConnectWatchClient$ConnectType connectType) {
        // Each call overwrites both the time and the connect type, so only the latest advertising
        // is kept.
        mAdvertiseTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        mConnectType = connectType;
    }

    /**
     * Records a finished connection with its kinds of connection.
     */
    public void saveConnectionHistory(int kindsOfConnection) {
        mConnectedTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        mKindsOfConnection = kindsOfConnection;
    }

    /**
     * Keeps the remote values of the watch's connection.
     */
    public void setRemoteValueCache(RemoteValueCache remoteValueCache) {
        mRemoteValueCache = remoteValueCache;
    }

    /**
     * @return the kept remote values, or null if none
     */
    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    /**
     * @return stored time (milliseconds), 0 if never set
     */
    public long getTime(WatchInfo$TimeDataType type) {
        Long time = mTimes.get(type);
        // A missing entry reads as 0, so a time that was never set looks like the epoch.
        return time == null ? 0 : time;
    }

    public void setTime(WatchInfo$TimeDataType type, long time) {
        mTimes.put(type, time);
    }

    @Override
    public String toString() {
        // Leaves out the device and the remote value cache.
        return "WatchInfo{name=" + mName + ", type=" + mDeviceType + ", connectType=" + mConnectType
                + ", advertiseTime=" + mAdvertiseTime + ", connectedTime=" + mConnectedTime
                + ", kinds=" + mKindsOfConnection + "}";
    }
}
