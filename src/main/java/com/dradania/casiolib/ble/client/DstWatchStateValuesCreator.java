/*
 * Prepares the DST watch state and sends it to the watch. A DstWatchStateValuesReader reads the
 * current state through the multiple all-features server and keeps the bytes.
 * getDstWatchStateValuesOnMultiple merges them with the phone's default zone into a
 * DstWatchStateValues, whose requestWriteWfs encodes and writes them, batched if possible and
 * direct otherwise. Reader and writer each add a one-shot listener to the watch features service
 * before sending; the listener removes itself on its first matching callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.TimeZone;

/**
 * Makes the DST watch state the watch gets (see
 * {@link RemoteCasioWatchFeaturesService#getDstWatchStateValue}): the phone's home city becomes the
 * watch's home time city; its DST setting (automatic or fixed) stays the watch's, and an automatic
 * setting takes the DST state of the phone's rules.
 */
public class DstWatchStateValuesCreator {

    /**
     * Result of {@link DstWatchStateValuesReader#requestReadWfs} (status 0 = success).
     */
    public interface IOnReadDstWatchStateValuesListener {
        void onReadDstWatchStateValues(int status);
    }

    /**
     * Result of {@link DstWatchStateValues#requestWriteWfs} (status 0 = success).
     */
    public interface IOnWriteDstWatchStateValuesListener {
        void onWriteDstWatchStateValues(int status);
    }

    private DstWatchStateValuesCreator() {
    }

    /**
     * @return the phone's home city: the phone's time zone, named by its id
     */
    public static CityInfo getHTCityInfo(GattClientService service) {
        // TimeZone.getDefault is read on every call, so a zone change on the phone shows up on the
        // next call.
        TimeZone timeZone = TimeZone.getDefault();
        return new CityInfo(timeZone.getID(), timeZone);
    }

    /**
     * @param value DST watch state read from the watch
     * @return the values to write, null if the value is missing
     */
    public static DstWatchStateValues getDstWatchStateValues(GattClientService service, ConnectWatchClient connectWatchClient, byte[] value) {
        // A zero-length array counts as missing too, so an empty read gives null instead of values
        // built from absent flags.
        if (value == null || value.length < 1) {
            Log.w(Log$Tag.BLUETOOTH, "DstWatchStateValuesCreator - no DST watch state.");
            return null;
        }
        CityInfo city = getHTCityInfo(service);
        boolean isDstAuto = RemoteCasioWatchFeaturesService.isDstWatchStateHTDstAuto(value);
        // Only an automatic setting consults the phone's rules at the corrected current time.
        // Example: auto with the phone in a zone now on summer time gives on=true whatever the
        // watch sent. With auto off, the watch's own on flag is kept unchanged.
        boolean isDstOn = isDstAuto
                ? city.isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), connectWatchClient.getDeviceType())
                : RemoteCasioWatchFeaturesService.isDstWatchStateHTDstOn(value);
        // The phone city's getCity() fills the zone id field that requestWriteWfs later encodes.
        return new DstWatchStateValues(isDstAuto, isDstOn, city.getCity());
    }

    /**
     * @param reader reader that has read the DST watch state
     * @return the values to write, null if nothing was read
     */
    public static DstWatchStateValues getDstWatchStateValuesOnMultiple(GattClientService service, ConnectWatchClient connectWatchClient, DstWatchStateValuesReader reader) {
        // Reads the bytes the reader stored; before a read has completed they are null, so the
        // result is null too.
        return getDstWatchStateValues(service, connectWatchClient, reader.mDstWatchState);
    }

    /**
     * DST watch state to write to the watch.
     */
    public static class DstWatchStateValues {
        /**
         * Immutable: all three fields are final and set only by the package-private constructor.
         */
        private final boolean mIsDstAuto;
        private final boolean mIsDstOn;
        private final String mTimeZoneId;

        DstWatchStateValues(boolean isDstAuto, boolean isDstOn, String timeZoneId) {
            mIsDstAuto = isDstAuto;
            mIsDstOn = isDstOn;
            mTimeZoneId = timeZoneId;
        }

        public boolean isDstStateHTAuto() {
            return mIsDstAuto;
        }

        public boolean isDstStateHTDstOn() {
            return mIsDstOn;
        }

        /**
         * Writes the values to the DST watch state, in one multiple all-features request when the
         * watch takes them. The listener gets one result.
         */
        public void requestWriteWfs(ConnectWatchClient connectWatchClient, final IOnWriteDstWatchStateValuesListener listener) {
            final RemoteCasioWatchFeaturesService service = connectWatchClient.getCasioWatchFeaturesService();
            // With no features service the listener gets GATT_FAILURE at once, and no listener is
            // added and nothing is sent.
            if (service == null) {
                listener.onWriteDstWatchStateValues(BluetoothGatt.GATT_FAILURE);
                return;
            }
            byte[] value = RemoteCasioWatchFeaturesService.getDstWatchStateValue(mIsDstAuto, mIsDstOn, mTimeZoneId);
            Log.d(Log$Tag.BLUETOOTH, "DstWatchStateValues - requestWriteWfs() auto=" + mIsDstAuto + ", on=" + mIsDstOn + ", city=" + mTimeZoneId);
            // The listener is added before the request goes out, so a reply on another thread
            // still finds it. It removes itself on its first write callback, so later writes by
            // others do not reach this caller.
            service.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteDstWatchState(int status) {
                    service.removeListener(this);
                    listener.onWriteDstWatchStateValues(status);
                }
            });
            RemoteCasioMultipleAllFeaturesServer server = connectWatchClient.getCasioMultipleAllFeaturesServer();
            // The batched write is used only when the multiple server exists and reports itself
            // enabled; otherwise the single characteristic write is sent. Either way the result is
            // awaited through the listener added above.
            if (server != null && server.isEnableMultiple()) {
                server.writeRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                        .add(getDstWatchStateClass(), value));
            } else {
                service.writeCasioDstWatchState(value);
            }
        }
    }

    /**
     * Class byte of the DST watch state in the all-features scheme; the int from
     * getAllFeaturesClass is cut to its low eight bits by the cast.
     */
    private static byte getDstWatchStateClass() {
        return (byte) RemoteCasioAllFeaturesServer.getAllFeaturesClass(BleConstants$GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * Reads the DST watch state through the multiple all-features server.
     */
    public static class DstWatchStateValuesReader {
        private final ConnectWatchClient mConnectWatchClient;
        /**
         * Last value read, written on the callback's thread and read later by the creator, hence
         * volatile; null until a read completes.
         */
        volatile byte[] mDstWatchState = null;

        public DstWatchStateValuesReader(ConnectWatchClient connectWatchClient) {
            mConnectWatchClient = connectWatchClient;
        }

        /**
         * The listener gets one result.
         */
        public void requestReadWfs(final IOnReadDstWatchStateValuesListener listener) {
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            RemoteCasioMultipleAllFeaturesServer server = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            // Unlike the write path, reading needs the multiple server and has no direct fallback.
            // A missing service or server gives GATT_FAILURE at once.
            if (service == null || server == null) {
                listener.onReadDstWatchStateValues(BluetoothGatt.GATT_FAILURE);
                return;
            }
            service.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstWatchState(int status, byte[] value) {
                    service.removeListener(this);
                    // The value is stored before the listener is told, so a listener that calls
                    // getDstWatchStateValuesOnMultiple already sees it. It is stored whatever the
                    // status, so a failed read may leave null or partial bytes.
                    mDstWatchState = value;
                    listener.onReadDstWatchStateValues(status);
                }
            });
            server.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                    .add(getDstWatchStateClass()));
        }
    }
}
