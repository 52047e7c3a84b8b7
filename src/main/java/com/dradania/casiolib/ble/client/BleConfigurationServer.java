/*
 * Writes the current time to the watch through the current time service, using TimeCorrectInfo's
 * calendar and a DST flag. The flag comes from a one-shot override set by setCurrentTimeDst, or
 * otherwise from the calendar's own time zone.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Calendar;

/**
 * Writes the watch's current time (current time service) from the corrected clock.
 */
public class BleConfigurationServer implements ICasioLibServer {

    private final ConnectWatchClient mConnectWatchClient;

    /**
     * DST flag for the next current time write, null to take the phone's DST state.
     */
    private volatile Boolean mCurrentTimeDst = null;

    public BleConfigurationServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        mConnectWatchClient = connectWatchClient;
    }

    /**
     * Fixes the DST flag of the next current time write (the watch's home time DST is not
     * automatic).
     */
    public void setCurrentTimeDst(boolean isDst) {
        // The field is volatile, so requestWriteCctsCt on any thread sees the latest value.
        mCurrentTimeDst = isDst;
    }

    /**
     * Writes the corrected current time (phone's local time) to the current time characteristic.
     * The result comes to the current time service's listeners.
     */
    public void requestWriteCctsCt() {
        RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.w(Log$Tag.BLUETOOTH, "BleConfigurationServer - requestWriteCctsCt() current time service is null.");
            // Returning before the read keeps a pending DST override for a later write.
            return;
        }
        Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar();
        Boolean currentTimeDst = mCurrentTimeDst;
        // Cleared right after reading, so the override applies to one write only:
        // setCurrentTimeDst(true) followed by two writes sends true, then the DST state of the
        // phone's zone.
        mCurrentTimeDst = null;
        // Without an override, DST is the calendar zone's state at the calendar's time.
        boolean isDst = currentTimeDst != null ? currentTimeDst : calendar.getTimeZone().inDaylightTime(calendar.getTime());
        Log.d(Log$Tag.BLUETOOTH, "BleConfigurationServer - requestWriteCctsCt() time=" + calendar.getTime() + ", dst=" + isDst);
        service.writeCurrentTime(calendar, isDst);
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
    }

    @Override
    public void close() {
    }
}
