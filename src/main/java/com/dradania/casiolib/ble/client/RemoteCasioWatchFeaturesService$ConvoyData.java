/*
 * Wraps one byte array of the Convoy characteristic and reads it by position. Getters pick the
 * fields for the kind in byte 0 and return -1 when the array is too short, while static factories
 * build the values the phone sends. Multi-byte fields go through the little-endian helpers.
 * Getters do not check the kind byte, so each returns the bytes at its position whatever kind the
 * value holds.
 */
package com.dradania.casiolib.ble.client;

/**
 * One value of the Convoy characteristic. Byte 0 is the kind of data; the rest depends on the kind
 * (multi-byte numbers little-endian):
 * <ul>
 * <li>0 start state: request [0]; watch [0, start state (0 ready), start reason]</li>
 * <li>3 fail reason: [3, reason (0 no issue)]</li>
 * <li>4 connection parameter: [4, mode, min interval ms (2), max interval ms (2), supervision
 * timeout ms (2)]; mode 0 keep the current parameter, 1 the watch's parameter for Android with the
 * given timeout, 2 the given parameter. The watch answers with a kind 4 value.</li>
 * <li>5 air data: watch [5, data...]</li>
 * <li>6 current parameter 2: [6, MTU size (2), data size of one sector (4)]; the request has all
 * parameters 0</li>
 * <li>7 log status manager: [7, has data to transfer (0/1), 13 bytes of the app's transfer
 * values]</li>
 * </ul>
 */
public class RemoteCasioWatchFeaturesService$ConvoyData {

    private static final byte KIND_START_STATE = 0;
    private static final byte KIND_FAIL_REASON = 3;
    private static final byte KIND_CONNECTION_PARAMETER = 4;
    private static final byte KIND_CURRENT_PARAMETER_2 = 6;
    private static final byte KIND_LOG_STATUS_MANAGER = 7;

    /**
     * Mode byte values for the connection parameter kind, written at index 1.
     */
    private static final byte CONNECTION_PARAMETER_NOT_CHANGE = 0;
    private static final byte CONNECTION_PARAMETER_ANDROID = 1;
    private static final byte CONNECTION_PARAMETER_SPECIFIED = 2;

    private static final int LOG_STATUS_MANAGER_VALUES_SIZE = 13;

    private final byte[] mData;

    public RemoteCasioWatchFeaturesService$ConvoyData(byte[] data) {
        // A null array becomes empty, so every getter returns -1 instead of throwing. The given
        // array is kept as it is, so getData returns that same array and later changes to it show
        // here.
        mData = data == null ? new byte[0] : data;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * @return kind of data, -1 if empty
     */
    public byte getKindOfData() {
        return getByte(0);
    }

    private byte getByte(int index) {
        // The bounds check keeps short values from throwing. For [3], getByte(1) is -1, so
        // isFailReasonNoIssue is false.
        return index < mData.length ? mData[index] : -1;
    }

    private long getLittleEndian(int offset, int size) {
        if (mData.length < offset + size) {
            return -1;
        }
        long value = 0;
        // Reads from the highest byte down, shifting the running result up. [6, 0xF4, 0x01] gives
        // 0x01, then 0x01F4 = 500 as the MTU size. Four bytes at most still fit unsigned in the
        // long.
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (mData[offset + i] & 0xff);
        }
        return value;
    }

    private static void setLittleEndian(byte[] data, int offset, int size, long value) {
        for (int i = 0; i < size; i++) {
            // Stores the low byte first and drops any bits beyond size bytes: 1000 in two bytes
            // gives 0xE8, 0x03, and 70000 keeps only its low 16 bits.
            data[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }

    /**
     * @return start state (0 ready), -1 if missing
     */
    public byte getStartState() {
        return getByte(1);
    }

    /**
     * @return start reason, -1 if missing
     */
    public byte getStartReason() {
        return getByte(2);
    }

    public boolean isFailReasonNoIssue() {
        return getByte(1) == 0;
    }

    /**
     * @return MTU size, -1 if missing
     */
    public int getCurrentParameterMtuSize() {
        return (int) getLittleEndian(1, 2);
    }

    /**
     * @return data size of one sector, -1 if missing
     */
    public long getCurrentParameterDataSizeOf1Sector() {
        return getLittleEndian(3, 4);
    }

    /**
     * @return the air data after the kind byte
     */
    public byte[] getAirData() {
        // The max keeps an empty value from giving a negative length. The copy starts at index 1,
        // or at 0 when empty, which yields an empty array.
        byte[] airData = new byte[Math.max(mData.length - 1, 0)];
        System.arraycopy(mData, mData.length - airData.length, airData, 0, airData.length);
        return airData;
    }

    public static RemoteCasioWatchFeaturesService$ConvoyData createFromStartState() {
        return new RemoteCasioWatchFeaturesService$ConvoyData(new byte[]{KIND_START_STATE});
    }

    private static RemoteCasioWatchFeaturesService$ConvoyData createFromConnectionParameter(byte mode, int minInterval, int maxInterval, int supervisionTimeout) {
        // Eight bytes: kind, mode, then min interval, max interval and supervision timeout at
        // offsets 2, 4 and 6, each two bytes long.
        byte[] data = new byte[8];
        data[0] = KIND_CONNECTION_PARAMETER;
        data[1] = mode;
        setLittleEndian(data, 2, 2, minInterval);
        setLittleEndian(data, 4, 2, maxInterval);
        setLittleEndian(data, 6, 2, supervisionTimeout);
        return new RemoteCasioWatchFeaturesService$ConvoyData(data);
    }

    public static RemoteCasioWatchFeaturesService$ConvoyData createFromConnectionParameterForNotChange() {
        // Produces [4, 0, 0, 0, 0, 0, 0, 0].
        return createFromConnectionParameter(CONNECTION_PARAMETER_NOT_CHANGE, 0, 0, 0);
    }

    /**
     * @param supervisionTimeout supervision timeout (ms)
     */
    public static RemoteCasioWatchFeaturesService$ConvoyData createFromConnectionParameterForAndroid(int supervisionTimeout) {
        // The intervals are sent as zero. A timeout of 4000 gives [4, 1, 0, 0, 0, 0, 0xA0, 0x0F].
        return createFromConnectionParameter(CONNECTION_PARAMETER_ANDROID, 0, 0, supervisionTimeout);
    }

    /**
     * @param minInterval        minimum connection interval (ms)
     * @param maxInterval        maximum connection interval (ms)
     * @param supervisionTimeout supervision timeout (ms)
     */
    public static RemoteCasioWatchFeaturesService$ConvoyData createFromConnectionParameterForFinishTransData(int minInterval, int maxInterval, int supervisionTimeout) {
        return createFromConnectionParameter(CONNECTION_PARAMETER_SPECIFIED, minInterval, maxInterval, supervisionTimeout);
    }

    public static RemoteCasioWatchFeaturesService$ConvoyData createFromCurrentParameter2() {
        // Seven bytes: the kind, then the two-byte MTU and the four-byte sector size, all zero.
        return new RemoteCasioWatchFeaturesService$ConvoyData(new byte[]{KIND_CURRENT_PARAMETER_2, 0, 0, 0, 0, 0, 0});
    }

    /**
     * @param hasNeedTransData   whether the watch still holds data to transfer
     * @param appTransValues     the app's transfer values (13 bytes, 0 = received); nullable
     */
    public static RemoteCasioWatchFeaturesService$ConvoyData createFromLogStatusManager(boolean hasNeedTransData, byte[] appTransValues) {
        // Always 15 bytes: a shorter appTransValues leaves the remaining bytes zero, a longer one
        // is cut at 13, and null sends all zeros.
        byte[] data = new byte[2 + LOG_STATUS_MANAGER_VALUES_SIZE];
        data[0] = KIND_LOG_STATUS_MANAGER;
        data[1] = (byte) (hasNeedTransData ? 1 : 0);
        if (appTransValues != null) {
            System.arraycopy(appTransValues, 0, data, 2, Math.min(appTransValues.length, LOG_STATUS_MANAGER_VALUES_SIZE));
        }
        return new RemoteCasioWatchFeaturesService$ConvoyData(data);
    }

    /**
     * @param normal true: no issue (0), false: failed (1)
     */
    public static RemoteCasioWatchFeaturesService$ConvoyData createFromFailReason(boolean normal) {
        // Two bytes; for example, false gives [3, 1].
        return new RemoteCasioWatchFeaturesService$ConvoyData(new byte[]{KIND_FAIL_REASON, (byte) (normal ? 0 : 1)});
    }
}
