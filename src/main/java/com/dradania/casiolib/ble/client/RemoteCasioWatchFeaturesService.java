/*
 * Drives the watch features service: each public request picks one characteristic and hands it to
 * the base class, which sends it directly or through the all-features server. Results come back
 * through the four overridden event methods. These claim only this service's events, pass
 * all-features events straight to the server, and post everything else to the handler, where each
 * listener gets the callback that matches the characteristic. Values of multiple all-features
 * writes wait in a FIFO queue until their write result arrives. The static methods build and parse
 * the byte layouts of the characteristic values, with multi-byte numbers stored low byte first.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client of the watch features service. Each request uses one characteristic (or its class
 * through the all-features server) and ends in one result callback of the listeners, also when it
 * cannot be sent. Listener callbacks run on the service handler.<br>
 * The byte layouts of the characteristics are the static codecs of this class (multi-byte numbers
 * little-endian).
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * Turning setting of the notification manager.
     */
    public enum NotificationManagerTurningSetting {
        /**
         * Each constant holds the byte kept at index 1 of the notification manager value, and
         * lookups compare that byte directly.
         */
        DISABLE(0),
        ENABLE(1),
        DISABLE_DURING_ACTIVITY(2);

        final byte mValue;

        NotificationManagerTurningSetting(int value) {
            mValue = (byte) value;
        }
    }

    /**
     * Text direction of notifications.
     */
    public enum NotificationManagerLanguageSetting1 {
        /**
         * The byte is kept at index 2 of the notification manager value.
         */
        NOT_ARABIC(0),
        ARABIC_FROM_THE_RIGHT(1);

        final byte mValue;

        NotificationManagerLanguageSetting1(int value) {
            mValue = (byte) value;
        }
    }

    /**
     * Chinese character glyphs; a list of them gives the priority.
     */
    public enum NotificationManagerLanguageSetting2 {
        /**
         * Codes are kept at indices 3 to 6 of the notification manager value, one for each
         * priority slot.
         */
        JIS_CHINESE_CHARACTERS(0),
        TRADITIONAL_CHINESE_CHARACTERS(1),
        SIMPLIFIED_CHINESE_CHARACTERS(2),
        KS_CHINESE_CHARACTERS(3);

        final byte mValue;

        NotificationManagerLanguageSetting2(int value) {
            mValue = (byte) value;
        }
    }

    /**
     * Text fields of a notification.
     */
    public enum NotificationManagerNotificationItem {
        /**
         * Each offset is the first of two little-endian bytes that hold the field's maximum size,
         * matching the notification manager layout.
         */
        APP_NAME(7),
        TITLE(9),
        MASSAGE(11);

        /**
         * Offset of the field's maximum size in the notification manager value.
         */
        final int mMaxSizeOffset;

        NotificationManagerNotificationItem(int maxSizeOffset) {
            mMaxSizeOffset = maxSizeOffset;
        }
    }

    /**
     * Every listener callback is posted to this handler, so listeners run on its thread in posting
     * order and not on the thread that delivered the GATT event.
     */
    private final Handler mHandler;
    /**
     * The copy-on-write set lets a listener add or remove listeners while a callback loop runs,
     * without an exception. The running loop keeps the snapshot it started with, and adding the
     * same listener twice has no effect.
     */
    private final Set<RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Values of the multiple all-features writes waiting for their result, in order.
     */
    private final Queue<byte[]> mWritingMultipleAllFeaturesValues = new ConcurrentLinkedQueue<>();

    /**
     * The handler given here receives all listener callbacks for the whole life of this object.
     */
    public RemoteCasioWatchFeaturesService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType, GattClientService gattClientService, Handler handler) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mHandler = handler;
    }

    public void addListener(RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase listener) {
        // A listener added now also gets events that were already posted but whose task has not
        // run yet, because each task reads the set only when it runs.
        mListeners.add(listener);
    }

    public void removeListener(RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase listener) {
        mListeners.remove(listener);
    }

    public void readCasioSettingForBLE() {
        // Listeners get onReadSettingForBLE, with the disconnect flag already decoded from byte 1.
        readCharacteristic(BleConstants$GattUuid.CASIO_SETTING_FOR_BLE);
    }

    /**
     * Writes the current Setting for BLE value with the disconnect request set, so the watch drops
     * the link.
     *
     * @param current the current value
     */
    public void writeCasioSettingForBLEForDisconnect(byte[] current) {
        // The copy leaves the caller's array unchanged, and zero padding to at least two bytes
        // makes index 1 exist. After the next line {0x02} becomes {0x02, 0x01} and {0x02, 0x10}
        // becomes {0x02, 0x11}.
        byte[] value = Arrays.copyOf(current, Math.max(current.length, 2));
        value[1] |= 0x01;
        // The write result decodes the flag again from the written value, and that value is null
        // on failure, so a failed write reports false.
        writeCharacteristic(BleConstants$GattUuid.CASIO_SETTING_FOR_BLE, value);
    }

    public void writeMultipleAllFeatures(byte[] value) {
        // The value is queued before the write because, when the characteristic is missing,
        // writeCharacteristic reports the failure synchronously and that result polls this queue.
        // Queuing afterwards would give that result a null value, and this value would then be
        // paired with the next write's result.
        mWritingMultipleAllFeaturesValues.add(value);
        writeCharacteristic(BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES, value);
    }

    /**
     * The answer comes as a notification of CASIO_MULTIPLE_ALL_FEATURES.
     */
    public void writeMultipleReadRequestForAllFeatures(byte[] value) {
        writeCharacteristic(BleConstants$GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES, value);
    }

    public void readCasioWatchCondition() {
        // Listeners get onReadWatchCondition; the static getters below decode the MTU and the flag
        // bits.
        readCharacteristic(BleConstants$GattUuid.CASIO_WATCH_CONDITION);
    }

    public void readCasioDstWatchState() {
        readCharacteristic(BleConstants$GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * @param value value built by {@link #getDstWatchStateValue}
     */
    final void writeCasioDstWatchState(byte[] value) {
        // Package-private, so only code in this package writes the DST state.
        writeCharacteristic(BleConstants$GattUuid.CASIO_DST_WATCH_STATE, value);
    }

    /**
     * @param command command to the watch
     */
    public void writeCasioCurrentTimeManager(byte command) {
        // The command is sent as a one-byte value.
        writeCharacteristic(BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{command});
    }

    public void writeLeapSecondInformation(int currentLeapSecond, int nextLeapSecond, int year, int month, int day) {
        // The arguments are packed into the six-byte layout of getLeapSecondInformationValue
        // before sending.
        writeCharacteristic(BleConstants$GattUuid.CASIO_LEAP_SECOND_INFORMATION,
                getLeapSecondInformationValue(currentLeapSecond, nextLeapSecond, year, month, day));
    }

    /**
     * @param type      0 watch's request, 1 after a time update, 2 calendar change
     * @param no        schedule number (1-5)
     * @param startTime start (UTC ms), 0 for an empty schedule
     * @param endTime   end (UTC ms), 0 for an empty schedule
     */
    public void writeCasioSettingForScheduleTimer(byte type, int no, long startTime, long endTime) {
        // The millisecond times become whole seconds in the ten-byte schedule layout before
        // sending.
        writeCharacteristic(BleConstants$GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER,
                getSettingForScheduleTimerValue(type, no, startTime, endTime));
    }

    public void readCasioNotificationManager() {
        readCharacteristic(BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER);
    }

    public void writeCasioNotificationManager(byte[] value) {
        // The value is sent as given. The static setters below edit a value in place, so a value
        // that was read can be changed and written back.
        writeCharacteristic(BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER, value);
    }

    /**
     * @param value one chunk of notification records
     */
    public void writeCasioNotification(byte[] value) {
        writeCharacteristic(BleConstants$GattUuid.CASIO_NOTIFICATION, value);
    }

    /**
     * @param value value built by {@link #getLocationServiceForRumModeValue}
     */
    public void writeCasioLocationServiceForRunMode(byte[] value) {
        writeCharacteristic(BleConstants$GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE, value);
    }

    /**
     * @param value a {@link RemoteCasioWatchFeaturesService$ConvoyData} value
     */
    public void writeCasioConvoy(byte[] value) {
        writeCharacteristic(BleConstants$GattUuid.CASIO_CONVOY, value);
    }

    public void writeEnabledCasioConvoyNotification(boolean enabled) {
        // Switches the convoy characteristic's notification descriptor; listeners get the result
        // as onWriteConvoyCcc through onDescriptorWrite.
        writeEnabledNotification(BleConstants$GattUuid.CASIO_CONVOY, enabled);
    }

    public void writeCasioDataRequestSP(byte command, byte category, int address, int size) {
        // Command, category, address and size are packed into ten bytes, the same layout the
        // watch's notifications use.
        writeCharacteristic(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP, getDataRequestSPValue(command, category, address, size));
    }

    public void writeEnabledCasioDataRequestSPNotification(boolean enabled) {
        writeEnabledNotification(BleConstants$GattUuid.CASIO_DATA_REQUEST_SP, enabled);
    }

    @Override
    public boolean onCharacteristicChanged(BleConstants$GattUuid serviceUuid, final BleConstants$GattUuid characteristicUuid, final byte[] value) {
        // Enum constants are compared by identity. Returning false lets the caller offer the event
        // to the next service.
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        // All-features notifications go straight to the server on the calling thread and never
        // reach listeners. The event is consumed even when no server is set.
        if (characteristicUuid == BleConstants$GattUuid.CASIO_ALL_FEATURES) {
            // The volatile field is read once, so the null check and the call use the same server.
            RemoteCasioAllFeaturesServer server = mAllFeaturesServer;
            if (server != null) {
                server.onChangedAllFeatures(value);
            }
            return true;
        }
        // One posted task serves all listeners, and they all get the same array, so a listener
        // that changes it changes what later listeners see.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase l : mListeners) {
                    switch (characteristicUuid) {
                        case CASIO_MULTIPLE_ALL_FEATURES:
                            l.onChangedMultipleAllFeatures(value);
                            break;
                        case CASIO_WATCH_CONDITION:
                            l.onChangedWatchCondition(value);
                            break;
                        case CASIO_CURRENT_TIME_MANAGER:
                            // A null or empty value reaches no listener, since there is no command
                            // byte to pass.
                            if (value != null && value.length >= 1) {
                                l.onChangedCurrentTimeManager(value[0]);
                            }
                            break;
                        case CASIO_SETTING_FOR_SCHEDULE_TIMER:
                            l.onChangedSettingForScheduleTimer(value);
                            break;
                        case CASIO_NOTIFICATION_MANAGER:
                            l.onChangedNotificationManager(value);
                            break;
                        case CASIO_LOCATION_SERVICE_FOR_RUN_MODE:
                            l.onChangedLocationServiceForRunMode(value);
                            break;
                        case CASIO_CONVOY:
                            l.onChangedConvoy(value);
                            break;
                        case CASIO_DATA_REQUEST_SP:
                            // Shorter values are dropped. For example, the bytes 01 02 00 10 00 00
                            // 20 00 00 00 give command 1, category 2, address 4096 and size 32.
                            if (value != null && value.length >= 10) {
                                l.onChangedDataRequestSP(value[0], value[1], getInt(value, 2), getInt(value, 6));
                            }
                            break;
                        // Notifications of other characteristics of this service reach no listener
                        // but are still claimed by the return below.
                        default:
                            break;
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onCharacteristicRead(BleConstants$GattUuid serviceUuid, final BleConstants$GattUuid characteristicUuid, final int status, final byte[] value) {
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase l : mListeners) {
                    switch (characteristicUuid) {
                        case CASIO_SETTING_FOR_BLE:
                            // When the value is null or shorter than two bytes, for example after
                            // a read that could not be sent, the flag is false.
                            l.onReadSettingForBLE(status, value, isSettingForBleDisconnectRequest(value));
                            break;
                        case CASIO_WATCH_CONDITION:
                            l.onReadWatchCondition(status, value);
                            break;
                        case CASIO_DST_WATCH_STATE:
                            l.onReadDstWatchState(status, value);
                            break;
                        case CASIO_CURRENT_TIME_MANAGER:
                            // A missing value gives command 0, which is also what a failed read
                            // produces, so listeners must check the status first.
                            l.onReadCurrentTimeManager(status, (value != null && value.length >= 1) ? value[0] : 0);
                            break;
                        case CASIO_NOTIFICATION_MANAGER:
                            l.onReadNotificationManager(status, value);
                            break;
                        case CASIO_MISSION_LOG:
                            l.onReadMissionLog(status, value);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onCharacteristicWrite(BleConstants$GattUuid serviceUuid, final BleConstants$GattUuid characteristicUuid, final int status, final byte[] value) {
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        // Read once, so both all-features branches below use the same server.
        RemoteCasioAllFeaturesServer server = mAllFeaturesServer;
        if (characteristicUuid == BleConstants$GattUuid.CASIO_ALL_FEATURES) {
            if (server != null) {
                server.onWriteAllFeatures(status);
            }
            return true;
        }
        if (characteristicUuid == BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
            if (server != null) {
                server.onWriteReadRequest(status);
            }
            return true;
        }
        // The poll runs here, once per event and before posting, so each result takes exactly one
        // queued value in event order. Polling inside the listener loop would take one value per
        // listener. Results for other characteristics leave the queue alone.
        final byte[] written = characteristicUuid == BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES ? mWritingMultipleAllFeaturesValues.poll() : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase l : mListeners) {
                    switch (characteristicUuid) {
                        case CASIO_MULTIPLE_ALL_FEATURES:
                            l.onWriteMultipleAllFeatures(status, written);
                            break;
                        case CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES:
                            l.onWriteMultipleReadRequestForAllFeatures(status);
                            break;
                        case CASIO_SETTING_FOR_BLE:
                            // Decoded from the written value, which is null on failure, so a
                            // failed write reports no disconnect request.
                            l.onWriteSettingForBLE(status, isSettingForBleDisconnectRequest(value));
                            break;
                        case CASIO_DST_WATCH_STATE:
                            l.onWriteDstWatchState(status);
                            break;
                        case CASIO_CURRENT_TIME_MANAGER:
                            l.onWriteCurrentTimeManager(status);
                            break;
                        case CASIO_LEAP_SECOND_INFORMATION:
                            l.onWriteLeapSecondInformation(status);
                            break;
                        case CASIO_SETTING_FOR_SCHEDULE_TIMER:
                            l.onWriteSettingForScheduleTimer(status);
                            break;
                        case CASIO_NOTIFICATION:
                            l.onWriteNotification(status);
                            break;
                        case CASIO_LOCATION_SERVICE_FOR_RUN_MODE:
                            l.onWriteLocationServiceForRunMode(status);
                            break;
                        case CASIO_CONVOY:
                            l.onWriteConvoy(status);
                            break;
                        case CASIO_DATA_REQUEST_SP:
                            l.onWriteDataRequestSP(status);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onDescriptorWrite(BleConstants$GattUuid serviceUuid, final BleConstants$GattUuid characteristicUuid, BleConstants$GattUuid descriptorUuid, final int status) {
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        // Descriptor results are posted like the other events, so even a success that
        // writeEnabledNotification reports synchronously reaches listeners only after the request
        // method has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase l : mListeners) {
                    switch (characteristicUuid) {
                        case CASIO_MULTIPLE_ALL_FEATURES:
                            l.onWriteMultipleAllFeaturesCcc(status);
                            break;
                        case CASIO_CONVOY:
                            l.onWriteConvoyCcc(status);
                            break;
                        case CASIO_DATA_REQUEST_SP:
                            l.onWriteDataRequestSPCcc(status);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        return true;
    }

    /**
     * Reads four bytes with the low byte first; for example, 00 10 00 00 gives 4096. A top byte of
     * 0x80 or more makes the int negative.
     */
    private static int getInt(byte[] value, int offset) {
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8
                | (value[offset + 2] & 0xff) << 16 | (value[offset + 3] & 0xff) << 24;
    }

    private static void setInt(byte[] value, int offset, int number) {
        // Writes the low byte first, the reverse of getInt, so 4096 becomes 00 10 00 00.
        value[offset] = (byte) number;
        value[offset + 1] = (byte) (number >> 8);
        value[offset + 2] = (byte) (number >> 16);
        value[offset + 3] = (byte) (number >> 24);
    }

    /**
     * Setting for BLE: [0] kinds of connection, [1] bit 0 disconnect request.
     *
     * @return kinds of connection, -1 if missing
     */
    public static int getSettingForBleKindsOfConnection(byte[] value) {
        // Masking gives a number from 0 to 255, so -1 cannot be confused with a stored value.
        return (value == null || value.length < 1) ? -1 : value[0] & 0xff;
    }

    /**
     * @return whether the Setting for BLE value asks the watch to drop the link (null: false)
     */
    public static boolean isSettingForBleDisconnectRequest(byte[] value) {
        return value != null && value.length >= 2 && (value[1] & 0x01) != 0;
    }

    /**
     * Watch condition: [0-1] MTU size, [2] bit 0 base time modified on the watch, bit 1 home time
     * city or DST modified on the watch, bit 2 watch status does not permit automatic update.
     *
     * @return MTU size, -1 if missing
     */
    public static int getWatchConditionMtuSize(byte[] value) {
        if (value == null || value.length < 2) {
            return -1;
        }
        // The two bytes are read low byte first; for example, 0x00 0x02 gives 512.
        return (value[0] & 0xff) | (value[1] & 0xff) << 8;
    }

    private static boolean isWatchConditionBit(byte[] value, int bit) {
        // The bit argument is a mask, not a bit index. A value shorter than three bytes reads as
        // all flags clear.
        return value != null && value.length >= 3 && (value[2] & bit) != 0;
    }

    public static boolean isWatchConditionModifiedBt(byte[] value) {
        return isWatchConditionBit(value, 0x01);
    }

    public static boolean isWatchConditionModifiedHtCityDst(byte[] value) {
        return isWatchConditionBit(value, 0x02);
    }

    public static boolean isWatchConditionModifiedWatchStatusNotPermitted(byte[] value) {
        return isWatchConditionBit(value, 0x04);
    }

    /**
     * DST watch state: [0] home time city: bit 0 DST on, bit 1 DST automatic; [1-] the home time
     * city's time zone id (ASCII, e.g. "Asia/Tokyo").
     */
    public static byte[] getDstWatchStateValue(boolean isDstAuto, boolean isDstOn, String timeZoneId) {
        // US-ASCII encoding turns each character it cannot encode into a question mark byte, so
        // the id never makes the value fail.
        byte[] id = timeZoneId.getBytes(StandardCharsets.US_ASCII);
        byte[] value = new byte[1 + id.length];
        // Bit 0 is DST on and bit 1 is DST automatic, so with both true this byte is 0x03.
        value[0] = (byte) ((isDstOn ? 0x01 : 0) | (isDstAuto ? 0x02 : 0));
        System.arraycopy(id, 0, value, 1, id.length);
        return value;
    }

    public static boolean isDstWatchStateHTDstOn(byte[] value) {
        return value != null && value.length >= 1 && (value[0] & 0x01) != 0;
    }

    public static boolean isDstWatchStateHTDstAuto(byte[] value) {
        return value != null && value.length >= 1 && (value[0] & 0x02) != 0;
    }

    /**
     * @return the home time city's time zone id, null if missing
     */
    public static String getDstWatchStateHTTimeZoneId(byte[] value) {
        // A one-byte value holds only the flags, so it counts as missing and gives null.
        if (value == null || value.length < 2) {
            return null;
        }
        return new String(value, 1, value.length - 1, StandardCharsets.US_ASCII);
    }

    /**
     * Leap second information: [0] current leap second, [1] next leap second, [2-3] year, [4] month,
     * [5] day of the next update.
     */
    public static byte[] getLeapSecondInformationValue(int currentLeapSecond, int nextLeapSecond, int year, int month, int day) {
        // Every field keeps only its low byte, except the year, which is stored as low byte then
        // high byte.
        return new byte[]{(byte) currentLeapSecond, (byte) nextLeapSecond, (byte) year, (byte) (year >> 8), (byte) month, (byte) day};
    }

    /**
     * Setting for schedule timer: [0] type, [1] schedule number, [2-5] start, [6-9] end (UTC
     * seconds since 1970; 0 for an empty schedule).
     */
    public static byte[] getSettingForScheduleTimerValue(byte type, int no, long startTime, long endTime) {
        byte[] value = new byte[10];
        value[0] = type;
        value[1] = (byte) no;
        // Integer division drops the milliseconds, so 1500 ms becomes 1 second, and 0 stays 0 for
        // an empty schedule.
        setInt(value, 2, (int) (startTime / 1000));
        setInt(value, 6, (int) (endTime / 1000));
        return value;
    }

    /**
     * Data request SP, both directions: [0] command, [1] category, [2-5] address, [6-9] size.
     */
    public static byte[] getDataRequestSPValue(byte command, byte category, int address, int size) {
        byte[] value = new byte[10];
        value[0] = command;
        value[1] = category;
        // These are the same little-endian ints that onCharacteristicChanged decodes from the
        // watch's notifications.
        setInt(value, 2, address);
        setInt(value, 6, size);
        return value;
    }

    /**
     * Notification manager: [0] command, [1] turning setting, [2] language setting 1, [3-6] language
     * setting 2 (glyphs in priority order), [7-8] [9-10] [11-12] maximum size of app name, title
     * and message (0: no limit).
     *
     * @return command, -1 if missing
     */
    public static byte getNotificationManagerCommand(byte[] value) {
        return (value == null || value.length < 1) ? -1 : value[0];
    }

    /**
     * Sets the command in place.
     */
    public static void setNotificationManagerCommand(byte[] value, byte command) {
        // A null or empty value is left alone without an error.
        if (value != null && value.length >= 1) {
            value[0] = command;
        }
    }

    /**
     * @return turning setting, null if missing or unknown
     */
    public static NotificationManagerTurningSetting getNotificationManagerTurningSetting(byte[] value) {
        if (value == null || value.length < 2) {
            return null;
        }
        // A linear scan over the three constants; an unknown byte falls through to null.
        for (NotificationManagerTurningSetting setting : NotificationManagerTurningSetting.values()) {
            if (setting.mValue == value[1]) {
                return setting;
            }
        }
        return null;
    }

    /**
     * @return language setting 1, null if missing or unknown
     */
    public static NotificationManagerLanguageSetting1 getNotificationManagerLanguageSetting1(byte[] value) {
        if (value == null || value.length < 3) {
            return null;
        }
        for (NotificationManagerLanguageSetting1 setting : NotificationManagerLanguageSetting1.values()) {
            if (setting.mValue == value[2]) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Sets language setting 1 in place; a null setting changes nothing.
     */
    public static void setNotificationManagerLanguageSetting1(byte[] value, NotificationManagerLanguageSetting1 setting) {
        if (value != null && value.length >= 3 && setting != null) {
            value[2] = setting.mValue;
        }
    }

    /**
     * @return language setting 2 in priority order (unknown codes left out), empty if missing
     */
    public static List<NotificationManagerLanguageSetting2> getNotificationManagerLanguageSetting2List(byte[] value) {
        List<NotificationManagerLanguageSetting2> list = new ArrayList<>();
        // All four priority slots must be present, so a shorter value gives an empty list rather
        // than a partial one.
        if (value == null || value.length < 7) {
            return list;
        }
        // Unknown codes are skipped and repeated codes are kept, so the bytes 2, 0, 9, 1 at
        // indices 3 to 6 give SIMPLIFIED, JIS, TRADITIONAL.
        for (int i = 3; i < 7; i++) {
            for (NotificationManagerLanguageSetting2 setting : NotificationManagerLanguageSetting2.values()) {
                if (setting.mValue == value[i]) {
                    list.add(setting);
                }
            }
        }
        return list;
    }

    /**
     * Sets language setting 2 in place, at most 4 entries; an empty list changes nothing.
     */
    public static void setNotificationManagerLanguageSetting2List(byte[] value, List<NotificationManagerLanguageSetting2> list) {
        // A null list changes nothing, the same as an empty one.
        if (value == null || value.length < 7 || list == null) {
            return;
        }
        // Only the first min(size, 4) slots are written. With two entries, indices 3 and 4 change
        // and indices 5 and 6 keep their old codes.
        for (int i = 0; i < list.size() && i < 4; i++) {
            value[3 + i] = list.get(i).mValue;
        }
    }

    /**
     * @return maximum size in bytes of the field, -1 for no limit or missing
     */
    public static int getNotificationManagerNotificationMaxSize(byte[] value, NotificationManagerNotificationItem item) {
        // For TITLE the offset is 9, so the value needs at least 11 bytes; the bytes 0x20 0x00
        // there give 32.
        int offset = item.mMaxSizeOffset;
        if (value == null || value.length < offset + 2) {
            return -1;
        }
        int size = (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8;
        // Zero means no limit and is reported as -1, the same as a missing value.
        return size == 0 ? -1 : size;
    }

    /**
     * Location service for run mode: [0] command (watch: 0 start, 1 stop) or response (app: 3
     * started, 4 cannot start, 5 distance), [1-4] distance (m).
     *
     * @return command, -1 if missing
     */
    public static byte getLocationServiceForRunModeCommand(byte[] value) {
        return (value == null || value.length < 1) ? -1 : value[0];
    }

    public static byte[] getLocationServiceForRumModeValue(byte response, int distance) {
        // Five bytes: the response, then the distance in meters low byte first, so 100 m becomes
        // 64 00 00 00 after the response byte.
        byte[] value = new byte[5];
        value[0] = response;
        setInt(value, 1, distance);
        return value;
    }
}
