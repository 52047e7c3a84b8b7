/*
 * Encodes a Calendar into the watch's ten-byte current time value and writes it through the
 * service base. Write results for that characteristic go to the registered listeners, together
 * with the DST flag that was sent. The flag waits in a volatile field between writeCurrentTime and
 * onCharacteristicWrite.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client of the watch's current time service (its current time characteristic).
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {

    /**
     * Results of the current time service's writes (status 0 = success).
     */
    public interface IRemoteCasioCurrentTimeServiceListener {
        /**
         * @param isEnableDst the DST flag that was written
         */
        void onWriteCurrentTime(int status, boolean isEnableDst);

        void onWriteLocalTimeInformation(int status);
    }

    private final Set<IRemoteCasioCurrentTimeServiceListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Holds the flag from the most recent writeCurrentTime; a result reports whatever is stored
     * here when it arrives.
     */
    private volatile boolean mWritingDst = false;

    public RemoteCasioCurrentTimeService(BluetoothGattWrapper bluetoothGatt, CasioLibUtil$DeviceType deviceType, GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        super(bluetoothGatt, deviceType, BleConstants$GattUuid.CASIO_CURRENT_TIME_SERVICE);
    }

    public void addListener(IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Current time: [0-1] year (little-endian), [2] month (1-12), [3] day, [4] hours, [5] minutes,
     * [6] seconds, [7] day of week (1 Monday - 7 Sunday), [8] 1/256 seconds, [9] DST flag (0/1).
     * The time is the local wall time of the calendar's zone.
     */
    public static byte[] getCurrentTimeValue(Calendar calendar, boolean isDst) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar: SUNDAY 1 ... SATURDAY 7
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The year goes low byte first, and Calendar's zero-based month is raised by one.
        // Milliseconds scale to 1/256 s: 500 ms gives 500*256/1000 = 128, and 999 ms gives 255.
        return new byte[]{
                (byte) year,
                (byte) (year >> 8),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) dayOfWeek,
                (byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000),
                (byte) (isDst ? 1 : 0)};
    }

    /**
     * Writes the current time. The result comes to the listeners' onWriteCurrentTime.
     */
    final void writeCurrentTime(Calendar calendar, boolean isDst) {
        // Stored before the write, so the result handler can report this flag even when the result
        // arrives on another thread.
        mWritingDst = isDst;
        writeCharacteristic(BleConstants$GattUuid.CASIO_CURRENT_TIME, getCurrentTimeValue(calendar, isDst));
    }

    @Override
    public boolean onCharacteristicWrite(BleConstants$GattUuid serviceUuid, BleConstants$GattUuid characteristicUuid, int status, byte[] value) {
        // Results of other services return false and pass on. Every characteristic of this service
        // returns true and stops the dispatch, even when no listener is called.
        if (serviceUuid != mServiceUuid) {
            return false;
        }
        if (characteristicUuid == BleConstants$GattUuid.CASIO_CURRENT_TIME) {
            boolean isDst = mWritingDst;
            for (IRemoteCasioCurrentTimeServiceListener listener : mListeners) {
                listener.onWriteCurrentTime(status, isDst);
            }
        }
        return true;
    }
}
