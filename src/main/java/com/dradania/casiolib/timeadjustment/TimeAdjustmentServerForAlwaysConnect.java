/*
 * Keeps an always-connected watch's time in step with the phone over BLE and reports each outcome
 * to registered IOnUpdateTimeListener objects. Commands arriving on the watch's
 * current-time-manager characteristic drive it. postRunUpdateTime takes a connection-process
 * token, starts a no-response timeout and answers with command 3, 5 or 7, and a later command 2 or
 * 4 can start RunUpdateTimeHandler. That handler runs on the main looper and chains writes of
 * leap-second info, DST watch state and current time, then reads the watch condition; each result
 * becomes the next message, and any phone-side failure becomes command 5. After
 * onFinishedConfiguration, clock and time-zone broadcasts post checks that compare the watch's
 * home city with the phone's and restart the cycle on a change; close removes the watch listener
 * and the receiver.
 */
package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.DSTCityInfo.DSTSetting;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReader;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener;
import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TimeAdjustmentServerForAlwaysConnect implements ICasioLibServer {

    /**
     * Supplies stored watch info, scheduling and cancelling of the timeout task, and broadcast
     * receiver registration.
     */
    final GattClientService mService;

    /**
     * Connection to one watch; supplies the device key, the GATT service wrappers and the remote
     * value cache.
     */
    final ConnectWatchClient mConnectWatchClient;

    /**
     * Captured once in the constructor; the permanent listener and the outer class's one-shot
     * listeners are all registered on this instance, while the handler fetches its service again
     * from mConnectWatchClient on each request.
     */
    final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * Device type of the watch, passed to every time-zone and summer-time query on CityInfo.
     */
    private final CasioLibUtil$DeviceType mDeviceType;

    /**
     * 20 × 1000 = 20000, the delay handed to mService.schedule before the no-response task fires
     * and reports CANNOT_UPDATE.
     */
    private static final long NO_RESPONSE_TIMEOUT = 20 * 1000;

    /**
     * Key for the no-response task, built from a fixed name plus the connected device so each
     * watch has its own entry; postRunUpdateTime schedules under it, and notifyOnUpdateTime and
     * command 2 cancel it.
     */
    final String getTimeoutTaskType() {
        return ScheduledTaskService.getType("private/time_adjustment_always_connect_timeout", mConnectWatchClient.getDevice());
    }

    /**
     * Reads the watch's home-time city from the live client first, then falls back to the watch
     * info stored for the device; returns null when neither has one, which callers treat as no
     * change.
     */
    private DSTCityInfo getWatchHTDSTCityInfo() {
        DSTCityInfo dstCity = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (dstCity == null) {
            dstCity = CityReaderWriter.getHTCity(mService.getWatchInfo(mConnectWatchClient.getDevice()));
        }
        return dstCity;
    }

    /**
     * Summer-time state of the home city as last seen; seeded in onFinishedConfiguration from the
     * watch's city and replaced on each isChangedTimeZoneOrDst call with the phone's current
     * state.
     */
    private boolean mIsDaylightTime;
    /**
     * Guards mIsDaylightTime so that reading, comparing and storing it happen as one step for both
     * methods that touch it.
     */
    private final Object mIsDaylightTimeLock = new Object();
    /**
     * Set in onFinishedConfiguration and cleared by close; null means no receiver is registered.
     */
    private BroadcastReceiver mTzDstBroadcastReceiver = null;

    /**
     * Compares the watch's home city with the phone's and reports a change for a different time
     * zone, for two non-null city names that differ, or, when the watch's DST setting is AUTO, for
     * a summer-time state that differs from the stored one. Returns false without touching the
     * stored flag when the watch city is unknown.
     */
    final boolean isChangedTimeZoneOrDst() {
        synchronized (mIsDaylightTimeLock) {
            DSTCityInfo dstWatchCity = getWatchHTDSTCityInfo();
            if (dstWatchCity == null) {
                return false;
            }

            CityInfo watchCity = dstWatchCity.getCityInfo();
            CityInfo localCity = DstWatchStateValuesCreator.getHTCityInfo(mService);

            long currentMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            boolean currentIsDaylightTime = localCity.isSummerTime(currentMillis, mDeviceType);

            // && binds tighter than ||, so these are three separate alternatives. Example: same
            // zone and city, setting AUTO, stored flag false and the clock now inside summer time
            // gives true; the flag is then stored as true, so the next tick with the same inputs
            // gives false.
            boolean isChanged = watchCity.getTimeZone(mDeviceType) != localCity.getTimeZone(mDeviceType)
                    || dstWatchCity.getDSTSetting() == DSTSetting.AUTO && mIsDaylightTime != currentIsDaylightTime
                    || watchCity.getCity() != null && localCity.getCity() != null
                    && !watchCity.getCity().equals(localCity.getCity());
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect isChangedTimeZoneOrDst()"
                    + " isDaylightTime=" + mIsDaylightTime
                    + ", currentIsDaylightTime=" + currentIsDaylightTime
                    + ", changed=" + isChanged);

            // Stored even when nothing changed, so each summer-time switch is reported only once.
            mIsDaylightTime = currentIsDaylightTime;

            return isChanged;
        }
    }

    /**
     * Gates forwarding of condition reads in the permanent listener; set true by
     * onFinishedConfiguration or by command 2 or 4 and never set back to false in this class.
     * volatile makes a write visible to the listener on any thread.
     */
    volatile boolean mIsEnableNotifyModifiedWatchStatusOnRead = false;

    /**
     * Permanent listener added in the constructor and removed in close; it receives this service's
     * events alongside any one-shot listeners registered for the same write or read.
     */
    private final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onWriteCurrentTimeManager(int status) {
            // A non-zero status on a current-time-manager write is reported as FAIL here, in
            // addition to whatever that write's one-shot listener does.
            if (status != 0) {
                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
            }
        }

        @Override
        public void onChangedCurrentTimeManager(byte command) {
            // Pushed commands and successful reads both go to onReceiveCurrentTimeManagerCommand;
            // failed reads are dropped.
            onReceiveCurrentTimeManagerCommand(command);
        }

        @Override
        public void onReadCurrentTimeManager(int status, byte command) {
            if (status == 0) {
                onReceiveCurrentTimeManagerCommand(command);
            }
        }

        @Override
        public void onReadWatchCondition(int status, byte[] values) {
            // Until configuration has finished or command 2 or 4 has arrived, read results are not
            // forwarded.
            if (!mIsEnableNotifyModifiedWatchStatusOnRead) {
                return;
            }

            boolean isModifiedBtOfTheWatch =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(values);
            boolean isModifiedHtCityDst =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(values);
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReadWatchCondition()"
                    + " isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                    + ", isModifiedHtCityDst=" + isModifiedHtCityDst);
            // Unlike onChangedWatchCondition, this notifies even when both flags are false.
            notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
        }

        @Override
        public void onChangedWatchCondition(byte[] values) {
            boolean isModifiedBtOfTheWatch =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(values);
            boolean isModifiedHtCityDst =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(values);
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onChangedWatchCondition()"
                    + " isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                    + ", isModifiedHtCityDst=" + isModifiedHtCityDst);

            // Change notifications are forwarded only when at least one flag is set.
            if (isModifiedBtOfTheWatch || isModifiedHtCityDst) {
                notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
            }
        }
    };

    /**
     * Runs the full update as a chain of messages on the main looper. MSG_START writes leap-second
     * info, its completion reads the DST watch state, the values built from it are written back,
     * then current time is written and the watch condition read. Each GATT callback posts the next
     * message, so every step and both run flags are handled on one thread.
     */
    final class RunUpdateTimeHandler extends Handler {

        /** Handler start message. */
        private static final int MSG_START = 1;

        /** First request is finished message. */
        private static final int MSG_FINISH_WRITE_CWFS_LSI = 2;

        /** Second request is finished message. */
        private static final int MSG_FINISH_READ_CWFS_DWS = 3;

        /** Second request (multiple) is finished message. */
        private static final int MSG_FINISH_READ_CWFS_DWSR = 4;

        /** Third request is finished message. */
        private static final int MSG_FINISH_WRITE_CWFS_DWSV = 5;

        /** Fourth request is finished message. */
        private static final int MSG_FINISH_WRITE_CTS_CT = 6;

        /** Fifth request is finished message. */
        private static final int MSG_FINISH_READ_CWFS_WC = 7;

        /** Update time is failed message. */
        private static final int MSG_FINISH_WRITE_CWFS_CTM_FAIL = 8;

        /** Update time is failed message. */
        private static final int MSG_FAILED = 999;

        /** Update time is failed message. */
        private static final int MSG_FAILED_FROM_APP = 998;

        /** Check updating task message. */
        private static final int MSG_CHECK_TASK = 1000;

        /** Watch condition read after checking task message. */
        private static final int MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK = 1001;

        /**
         * True from MSG_START until a finish or fail message; while it is false, handleMessage
         * drops every message except MSG_START, MSG_CHECK_TASK and
         * MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK.
         */
        private boolean mRunning = false;

        /**
         * Set when MSG_CHECK_TASK arrives during a run; the finish and fail branches then repost
         * MSG_CHECK_TASK so the check is not lost.
         */
        private boolean mNeedCheckOnFinish = false;

        final TimeAdjustmentServerForAlwaysConnect server;

        RunUpdateTimeHandler(TimeAdjustmentServerForAlwaysConnect server, Looper looper) {
            super(looper);
            this.server = server;
        }

        /**
         * Single-read path for the DST watch state, used when the multiple-features server is
         * absent or not enabled; the one-shot listener removes itself on its first callback.
         */
        private void requestReadCwfsDstWatchState() {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler" +
                    " requestReadCwfsDstWatchState()");
            final RemoteCasioWatchFeaturesService cwfs
                    = server.mConnectWatchClient.getCasioWatchFeaturesService();
            if (cwfs == null) {
                Log.d(Log$Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            cwfs.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onReadDstWatchState(int status, byte[] value) {
                    Log.d(Log$Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(value));
                    cwfs.removeListener(this);

                    if (status == 0) {
                        // Copied so the message carries its own array, independent of the buffer
                        // handed to the callback.
                        Message msg = obtainMessage(MSG_FINISH_READ_CWFS_DWS,
                                Arrays.copyOf(value, value.length));
                        sendMessage(msg);
                    } else {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestReadCwfsDstWatchState()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
            cwfs.readCasioDstWatchState();
        }

        /**
         * Multiple-read path; the reader itself is sent with MSG_FINISH_READ_CWFS_DWSR so
         * handleMessage can build the values from what it gathered.
         */
        private void requestReadCwfsDstWatchStateReader() {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " requestReadCwfsDstWatchStateReader()");
            final DstWatchStateValuesReader reader =
                    new DstWatchStateValuesReader(server.mConnectWatchClient);
            reader.requestReadWfs(new IOnReadDstWatchStateValuesListener() {

                @Override
                public void onReadDstWatchStateValues(int status) {
                    Log.d(Log$Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + status);

                    if (status == 0) {
                        Message msg = obtainMessage(MSG_FINISH_READ_CWFS_DWSR, reader);
                        sendMessage(msg);
                    } else {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestReadCwfsDstWatchStateReader()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }

        /**
         * finishMsg picks the handleMessage branch that receives the bytes:
         * MSG_FINISH_READ_CWFS_WC at the end of a run, or MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK
         * after a check. A failure posts MSG_FAILED_FROM_APP, which the stopped-handler check
         * drops when no run is active, as in the check case.
         */
        private void requestReadCwfsWatchCondition(final int finishMsg) {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " requestReadCwfsWatchCondition()");

            server.requestReadCwfsWatchCondition(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadWatchCondition(int status, byte[] value) {
                    if (status == 0) {
                        Message msg = obtainMessage(finishMsg, Arrays.copyOf(value, value.length));
                        sendMessage(msg);
                    } else {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestReadCwfsWatchCondition()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }

        /**
         * Current-time step: the listener goes on the current-time service, but the write itself
         * is issued through the configuration server. A missing service or server counts as a
         * phone-side failure.
         */
        private void requestWriteCctsCt() {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " requestWriteCctsCt()");
            final RemoteCasioCurrentTimeService cts
                    = server.mConnectWatchClient.getCasioCurrentTimeService();
            if (cts == null) {
                Log.d(Log$Tag.BLUETOOTH, "not found CASIO Current Time Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            final BleConfigurationServer configurationServer
                    = server.mConnectWatchClient.getBleConfigurationServer();
            if (configurationServer == null) {
                Log.d(Log$Tag.BLUETOOTH, "not found BleConfigurationServer.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            //~ CT
            cts.addListener(new IRemoteCasioCurrentTimeServiceListener() {

                @Override
                public void onWriteCurrentTime(int status, boolean isEnableDst) {
                    cts.removeListener(this);

                    int msg = MSG_FINISH_WRITE_CTS_CT;
                    if (status != 0) {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestWriteCctsCt()");
                        msg = MSG_FAILED_FROM_APP;
                    }
                    sendEmptyMessage(msg);
                }

                @Override
                public void onWriteLocalTimeInformation(int status) {
                }
            });
            configurationServer.requestWriteCctsCt();
        }

        /**
         * Reports a phone-side failure to the watch as command 5. Its own failures post MSG_FAILED
         * rather than MSG_FAILED_FROM_APP, which would route straight back here and repeat the
         * write.
         */
        private void requestWriteCwfsCurrentTimeManagerFail() {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " requestWriteCwfsCurrentTimeManagerFail()");
            final RemoteCasioWatchFeaturesService cwfs
                    = server.mConnectWatchClient.getCasioWatchFeaturesService();
            if (cwfs == null) {
                Log.d(Log$Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED);
                return;
            }
            //~ fail 時に CTM
            cwfs.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteCurrentTimeManager(int status) {
                    cwfs.removeListener(this);

                    int msg = MSG_FINISH_WRITE_CWFS_CTM_FAIL;
                    if (status != 0) {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestWriteCwfsCurrentTimeManagerFail()");
                        msg = MSG_FAILED;
                    }
                    sendEmptyMessage(msg);
                }
            });
            cwfs.writeCasioCurrentTimeManager((byte) 5);
        }

        /**
         * Writes the values built from the DST watch-state read; a null value set counts as a
         * phone-side failure.
         */
        private void requestWriteCwfsDstWatchStateValues(final DstWatchStateValues dswsv) {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " - requestWriteCwfsDstWatchStateValues()");

            if (dswsv == null) {
                Log.w(Log$Tag.BLUETOOTH, "DstWatchStateValues is null.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // When the home-time DST state is not AUTO, its on/off value goes to the configuration
            // server before the current-time write that requestWriteCctsCt later issues through
            // that same server.
            if (!dswsv.isDstStateHTAuto()) {
                BleConfigurationServer configurationServer =
                        server.mConnectWatchClient.getBleConfigurationServer();
                if (configurationServer != null) {
                    configurationServer.setCurrentTimeDst(dswsv.isDstStateHTDstOn());
                }
            }

            dswsv.requestWriteWfs(
                    server.mConnectWatchClient, new IOnWriteDstWatchStateValuesListener() {

                @Override
                public void onWriteDstWatchStateValues(int status) {

                    int msg = MSG_FINISH_WRITE_CWFS_DWSV;
                    if (status != 0) {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestWriteCwfsDstWatchStateValues()");
                        msg = MSG_FAILED_FROM_APP;
                    }
                    sendEmptyMessage(msg);
                }
            });
        }

        /**
         * First step of a run: sends the current and next leap second, with the next update date,
         * taken from the library's DST air data.
         */
        private void requestWriteCwfsLeapSecondInformation() {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " requestWriteCwfsLeapSecondInformation()");
            final RemoteCasioWatchFeaturesService cwfs
                    = server.mConnectWatchClient.getCasioWatchFeaturesService();
            if (cwfs == null) {
                Log.d(Log$Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            final LeapSecond ls = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();
            cwfs.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteLeapSecondInformation(int status) {
                    cwfs.removeListener(this);

                    int msg = MSG_FINISH_WRITE_CWFS_LSI;
                    if (status != 0) {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed."
                                + " in requestWriteCwfsLeapSecondInformation()");
                        msg = MSG_FAILED_FROM_APP;
                    }
                    sendEmptyMessage(msg);
                }
            });
            cwfs.writeLeapSecondInformation(
                    ls.getCurrentLeapSecond(), ls.getNextLeapSecond(), ls.getNextUpdateYear(),
                    ls.getNextUpdateMonth(), ls.getNextUpdateDay());
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                    + " handleMessage() what=" + msg.what);

            // Completions that arrive after a run has ended, such as a late callback or command 5
            // from the watch, are ignored here.
            if (!mRunning && msg.what != MSG_START
                    && msg.what != MSG_CHECK_TASK && msg.what != MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK) {
                Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                        + " handler is stopping. cancel request what=" + msg.what);
                return;
            }

            switch(msg.what) {
                case MSG_START:
                    // A second MSG_START during a run is dropped, so only one chain runs at a
                    // time.
                    if (mRunning) {
                        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                                + " cancel second start request.");
                        return;
                    }
                    mRunning = true;
                    //~ fist request
                    requestWriteCwfsLeapSecondInformation();
                    break;

                case MSG_FINISH_WRITE_CWFS_LSI:
                    Object obj = msg.obj;
                    //~ second request
                    RemoteCasioMultipleAllFeaturesServer mafs =
                            server.mConnectWatchClient.getCasioMultipleAllFeaturesServer();
                    // The multiple-read path is used only when the multiple-features server exists
                    // and reports multiple enabled.
                    if (mafs != null && mafs.isEnableMultiple()) {
                        requestReadCwfsDstWatchStateReader();
                    } else {
                        requestReadCwfsDstWatchState();
                    }
                    break;

                case MSG_FINISH_READ_CWFS_DWS:
                    obj = msg.obj;
                    if (obj instanceof byte[]) {
                        byte[] data = (byte[]) obj;
                        // Builds the values from the raw bytes together with the phone's data; a
                        // null result is handled by requestWriteCwfsDstWatchStateValues.
                        DstWatchStateValues values =
                                DstWatchStateValuesCreator.getDstWatchStateValues(
                                        server.mService, server.mConnectWatchClient, data);
                        //~ third request
                        requestWriteCwfsDstWatchStateValues(values);
                    } else {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                    break;

                case MSG_FINISH_READ_CWFS_DWSR:
                    obj = msg.obj;
                    if (obj instanceof DstWatchStateValuesReader) {
                        DstWatchStateValuesReader reader = (DstWatchStateValuesReader) obj;
                        DstWatchStateValues values =
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                        server.mService, server.mConnectWatchClient, reader);
                        //~ third request
                        requestWriteCwfsDstWatchStateValues(values);
                    } else {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_DWSV:
                    //~ forth request
                    requestWriteCctsCt();
                    break;

                case MSG_FINISH_WRITE_CTS_CT:
                    // Copies the client's remote value cache into the device's stored watch info,
                    // so that stored info holds the values of this connection.
                    server.mService.getWatchInfo(server.mConnectWatchClient.getDevice()).setRemoteValueCache(
                            server.mConnectWatchClient.getRemoteValueCache());

                    // Because canAutoUpdate is false, this releases the connection-process token
                    // and cancels the no-response task before the final condition read.
                    server.notifyOnUpdateTime(false, UpdateTimeResult.SUCCESS);

                    //~ fifth request
                    requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC);
                    break;

                case MSG_FINISH_READ_CWFS_WC:
                    // Run complete. mIsUpdateTimeAtOnce becomes true here and is never reset, so
                    // it stays true for the life of this object.
                    mRunning = false;

                    server.mIsUpdateTimeAtOnce = true;
                    server.notifyOnReadWatchConditionAfterUpdateTime();

                    // A check deferred during the run is replayed now that mRunning is false.
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;

                case MSG_FINISH_WRITE_CWFS_CTM_FAIL:
                case MSG_FAILED:
                    // Both fail messages end the run and report FAIL, which also releases the
                    // token and cancels the timeout.
                    mRunning = false;
                    server.notifyOnUpdateTime(false, UpdateTimeResult.FAIL);

                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;

                // A failure found on the phone side is first sent to the watch as command 5. FAIL
                // is reported when that write completes, through MSG_FINISH_WRITE_CWFS_CTM_FAIL,
                // or through MSG_FAILED when it cannot be written.
                case MSG_FAILED_FROM_APP:
                    requestWriteCwfsCurrentTimeManagerFail();
                    break;

                case MSG_CHECK_TASK:
                    // Checks are deferred while a run is active rather than dropped.
                    if (mRunning) {
                        mNeedCheckOnFinish = true;
                        return;
                    }
                    mNeedCheckOnFinish = false;

                    // Nothing happens while the phone's zone, city and summer-time state still
                    // match the watch.
                    if (server.isChangedTimeZoneOrDst()) {
                        requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK);
                    }
                    break;

                case MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK:
                    obj = msg.obj;
                    // Other object types end the check silently.
                    if (obj instanceof byte[]) {
                        byte[] values = (byte[]) obj;
                        boolean isModifiedWatchStatus =
                                RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(values);
                        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler"
                                + " isModifiedWatchStatus=" + isModifiedWatchStatus);
                        // A not-permitted watch status gets command 7 with no one-shot listener;
                        // otherwise a full cycle starts with the Trigger_OS token name.
                        if (isModifiedWatchStatus) {
                            server.writeRequestCurrentTimeManager((byte) 7, null);
                        } else {
                            server.postRunUpdateTime(true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Created in the constructor on the main looper; every RunUpdateTimeHandler step runs there.
     */
    final RunUpdateTimeHandler mRunUpdateTimeHandler;

    /**
     * Calls every registered listener; then, when canAutoUpdate is false, releases and clears the
     * held token and cancels the no-response task. With true, used when command 3 is chosen, both
     * stay in place until a later report with false or the timeout.
     */
    final void notifyOnUpdateTime(boolean canAutoUpdate, UpdateTimeResult result) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onUpdateTime(canAutoUpdate, result);
        }

        if (!canAutoUpdate && mConnectionProcessTokenForTimeUpdated != null) {
            mConnectionProcessTokenForTimeUpdated.releaseToken();
            mConnectionProcessTokenForTimeUpdated = null;
        }

        if (!canAutoUpdate) {
            mService.cancel(getTimeoutTaskType());
        }
    }

    /**
     * Called once per completed run, after mRunning has been cleared.
     */
    final void notifyOnReadWatchConditionAfterUpdateTime() {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onReadWatchConditionAfterUpdateTime();
        }
    }

    final void notifyOnModifiedWatchStatus(boolean isModifiedBt, boolean isModifiedHtCityDst) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onModifiedWatchStatus(isModifiedBt, isModifiedHtCityDst);
        }
    }

    /**
     * Concurrent set: listeners may be added or removed while a notify loop iterates without a
     * ConcurrentModificationException, and adding the same listener twice keeps one entry.
     */
    private final Set<IOnUpdateTimeListener> mOnUpdateTimeListenerSet = Collections.newSetFromMap(
            new ConcurrentHashMap<IOnUpdateTimeListener, Boolean>());

    /**
     * Callbacks run on whichever thread calls the notify methods; those coming from the handler
     * arrive on the main looper. The first argument of onUpdateTime receives canAutoUpdate.
     */
    public static interface IOnUpdateTimeListener {

        /**
         * Called with the result of a time update.
         */
        void onUpdateTime(boolean isUpdated, UpdateTimeResult updateTimeResult);

        /**
         * Received watch condition after time update.
         */
        void onReadWatchConditionAfterUpdateTime();

        /**
         * Received modified watch status.
         * @param isModifiedBtOfTheWatch true:base time of the wristwatch has been changed.
         * @param isModifiedHtCityDst true:home time city or DST info has been changed.
         */
        void onModifiedWatchStatus(boolean isModifiedBtOfTheWatch, boolean isModifiedHtCityDst);
    }

    /**
     * Token granted in postRunUpdateTime; held until notifyOnUpdateTime reports with canAutoUpdate
     * false, which releases it and sets this field back to null.
     */
    ConnectWatchClient$ConnectionProcessToken mConnectionProcessTokenForTimeUpdated = null;

    /**
     * Registers the permanent listener at once; the broadcast receiver and the forwarding of
     * condition reads wait for onFinishedConfiguration.
     */
    public TimeAdjustmentServerForAlwaysConnect(GattClientService service,
            ConnectWatchClient connectWatchClient) {
        mRunUpdateTimeHandler = new RunUpdateTimeHandler(this, Looper.getMainLooper());

        mService = service;
        mConnectWatchClient = connectWatchClient;

        mDeviceType = connectWatchClient.getDeviceType();
        // The client must already have its watch-features service here, because addListener is
        // called on it straight away.
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
    }

    /**
     * Writes command 6 and starts a cycle only if that write succeeds; a failed write reaches
     * listeners as FAIL through the permanent listener.
     */
    public void runUpdateTimeForced() {
        writeRequestCurrentTimeManager(
                (byte) 6, new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteCurrentTimeManager(int status) {
                if (status == 0) {
                    postRunUpdateTime(false);
                }
            }
        });
    }

    /**
     * Queues a cycle behind a connection-process token of this server's type. The name Trigger_OS
     * marks cycles started by a phone time-zone or DST change; other cycles pass null. Once the
     * token is granted, it is stored and the no-response task is scheduled before the watch
     * condition is read.
     */
    final void postRunUpdateTime(final boolean isTriggeredFromTimeZoneChanged) {
        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                + " post triggerOs=" + isTriggeredFromTimeZoneChanged);
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient$ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
                isTriggeredFromTimeZoneChanged ? TOKEN_NAME_TRIGGER_OS : null,
                new ConnectWatchClient$ConnectionProcessTokenTask() {

            @Override
            public void run(ConnectWatchClient$ConnectionProcessToken token) {
                Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                        + " run triggerOs=" + isTriggeredFromTimeZoneChanged);
                mConnectionProcessTokenForTimeUpdated = token;

                // Reset for the new cycle; only the timeout task below sets it true.
                mCanceledCurrentTimeAdjust = false;
                mService.schedule(getTimeoutTaskType(), new Runnable() {

                    @Override
                    public void run() {
                        Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                                + " on canceled.");
                        // Marks the cycle canceled so a late condition read or command 2 is
                        // ignored; the CANNOT_UPDATE report also releases the token.
                        mCanceledCurrentTimeAdjust = true;
                        notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                    }
                }, NO_RESPONSE_TIMEOUT);

                //~ request read
                requestReadCwfsWatchCondition(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                    @Override
                    public void onReadWatchCondition(int status, byte[] value) {
                        if (mCanceledCurrentTimeAdjust) {
                            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                                    + " read watch condition after canceled.");
                            return;
                        }

                        if (status == 0) {
                            boolean isModifiedWatchStatus =
                                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(value);
                            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                                    + " isModifiedWatchStatus=" + isModifiedWatchStatus);

                            int command;
                            RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase listener = null;
                            // A not-permitted status gives 7 for a Trigger_OS cycle, whose
                            // listener reports CANNOT_UPDATE only after a successful write, or 5
                            // otherwise, whose listener reports CANNOT_UPDATE whatever the status.
                            // A permitted status gives 3 with no listener and reports SUCCESS with
                            // canAutoUpdate true, so the token and no-response task stay until a
                            // handler result or the timeout.
                            if (isModifiedWatchStatus) {
                                command = isTriggeredFromTimeZoneChanged ? 7 : 5;
                                if (isTriggeredFromTimeZoneChanged) {
                                    listener = new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                                        @Override
                                        public void onWriteCurrentTimeManager(int status) {
                                            if (status == 0) {
                                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                            }
                                        }
                                    };
                                } else {
                                    listener = new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                                        @Override
                                        public void onWriteCurrentTimeManager(int status) {
                                            notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                        }
                                    };
                                }
                            } else {
                                command = 3;
                                notifyOnUpdateTime(true, UpdateTimeResult.SUCCESS);
                            }

                            //~ request write
                            writeRequestCurrentTimeManager((byte)command, listener);
                        } else {
                            Log.w(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime()"
                                    + " read watch condition is failed.");
                            // A failed condition read ends the cycle with FAIL, releasing the
                            // token.
                            notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                        }
                    }
                });
            }
        });
    }

    public void addOnUpdateTimeListener(IOnUpdateTimeListener listener) {
        mOnUpdateTimeListenerSet.add(listener);
    }

    public void removeOnUpdateTimeListener(IOnUpdateTimeListener listener) {
        mOnUpdateTimeListenerSet.remove(listener);
    }

    /**
     * Removes the listener added by the constructor and, if onFinishedConfiguration ran,
     * unregisters the broadcast receiver.
     */
    @Override
    public void close() {
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        if (mTzDstBroadcastReceiver != null) {
            mService.unregisterReceiver(mTzDstBroadcastReceiver);
            mTzDstBroadcastReceiver = null;
        }
    }

    /**
     * Set by the no-response task and reset when a new token task starts; checked by the
     * condition-read callback and by command 2.
     */
    boolean mCanceledCurrentTimeAdjust = false;

    /**
     * Dispatches commands read from or pushed by the watch. 0 starts a token cycle; 2 ends the
     * wait and starts the handler chain unless the timeout already fired; 5 fails the active run;
     * 4 rechecks the phone's city before deciding. Other values are ignored.
     */
    final void onReceiveCurrentTimeManagerCommand(byte command) {
        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand()"
                + " command=" + command);
        if (command == 0) {
            postRunUpdateTime(false);
        } else if (command == 2) {
            mIsEnableNotifyModifiedWatchStatusOnRead = true;

            // The no-response task is cancelled before the canceled check, so it cannot fire after
            // command 2 on either branch.
            mService.cancel(getTimeoutTaskType());
            //~ When already canceled this process
            if (mCanceledCurrentTimeAdjust) {
                Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand()"
                        + " receive write command after canceled.");
                return;
            }
            requestRunUpdateTime();
        } else if (command == 5) {
            mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_FAILED);
        } else if (command == 4) {
            mIsEnableNotifyModifiedWatchStatusOnRead = true;

            // Called for its result, and it also updates the stored summer-time flag.
            boolean isChangedTimeZoneOrDst = isChangedTimeZoneOrDst();

            // Uses the cached watch-condition value rather than a fresh read.
            byte[] values = mConnectWatchClient.getRemoteValueCache().get(
                    BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_WATCH_CONDITION);

            boolean isModifiedWatchStatus =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(values);
            boolean isModifiedBtOfTheWatch =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(values);
            boolean isModifiedHtCityDst =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(values);
            Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand()"
                    + " not need change. isChangedTimeZoneOrDst=" + isChangedTimeZoneOrDst
                    + ", isModifiedWatchStatus=" + isModifiedWatchStatus
                    + ", isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                    + ", isModifiedHtCityDst=" + isModifiedHtCityDst);

            // No change on the phone: report any modified flags, write 4, and after a successful
            // write report CANNOT_UPDATE, which releases the token.
            if (!isChangedTimeZoneOrDst) {
                if (isModifiedBtOfTheWatch || isModifiedHtCityDst) {
                    notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                }
                writeRequestCurrentTimeManager((byte) 4, new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                    @Override
                    public void onWriteCurrentTimeManager(int status) {
                        if (status == 0) {
                            notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                        }
                    }
                });
                return;
            } else {
                // A change with a not-permitted watch status is reported the same way but answered
                // with 7; only a change with a permitted status reaches requestRunUpdateTime.
                if (isModifiedWatchStatus) {
                    if (isModifiedBtOfTheWatch || isModifiedHtCityDst) {
                        notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                    }
                    writeRequestCurrentTimeManager(
                            (byte) 7, new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
                        @Override
                        public void onWriteCurrentTimeManager(int status) {
                            if (status == 0) {
                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                            }
                        }
                    });
                    return;
                }
            }
            requestRunUpdateTime();
        }
    }

    /**
     * One-shot read: the wrapper is added before the read is issued, removes itself on its first
     * onReadWatchCondition and forwards status and value to the caller's listener.
     */
    final void requestReadCwfsWatchCondition(final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase listener) {
        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestReadCwfsWatchCondition()");
        mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onReadWatchCondition(int status, byte[] value) {
                Log.d(Log$Tag.BLUETOOTH, "onReadWatchCondition value=" + Arrays.toString(value));
                mWatchFeaturesService.removeListener(this);

                listener.onReadWatchCondition(status, value);
            }
        });
        mWatchFeaturesService.readCasioWatchCondition();
    }

    /**
     * Token name passed only for cycles started from MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK.
     */
    private static final String TOKEN_NAME_TRIGGER_OS = "Trigger_OS";

    /**
     * Posts MSG_START; the handler drops it if a run is already active.
     */
    private void requestRunUpdateTime() {
        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestRunUpdateTime()");
        mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_START);
    }

    /**
     * Writes a current-time-manager command, adding a one-shot wrapper first when listener is
     * non-null. With null, only the permanent listener sees the result, and it reports FAIL on a
     * non-zero status.
     */
    final void writeRequestCurrentTimeManager(byte command, final RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase listener) {
        Log.d(Log$Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect writeRequestCurrentTimeManager()"
                + " command=" + command);
        if (listener != null) {
            mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteCurrentTimeManager(int status) {
                    Log.d(Log$Tag.BLUETOOTH, "onWriteCurrentTimeManager status=" + status);
                    mWatchFeaturesService.removeListener(this);

                    listener.onWriteCurrentTimeManager(status);
                }
            });
        }
        mWatchFeaturesService.writeCasioCurrentTimeManager(command);
    }

    /**
     * Get flag of different watch status base time.
     * @return True:Modified base time.
     */
    public boolean isDifferentWatchStatusBaseTime() {
        // Reads the cached watch-condition value; no GATT read is issued.
        return RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(mConnectWatchClient.getRemoteValueCache().get(
                BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_WATCH_CONDITION));
    }

    /**
     * Set true when a handler run completes its final condition read; never reset to false in this
     * class.
     */
    boolean mIsUpdateTimeAtOnce = false;

    /**
     * Get flag of execution update time at once.
     * @return True:Has already update all.
     */
    public boolean isUpdateTimeAtOnce() {
        return mIsUpdateTimeAtOnce;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient$ConnectType connectType, int kindsOfConnection) {
        synchronized (mIsDaylightTimeLock) {
            DSTCityInfo dstWatchCity = getWatchHTDSTCityInfo();
            if (dstWatchCity != null) {
                long currentMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                mIsDaylightTime = dstWatchCity.getCityInfo().isSummerTime(currentMillis, mDeviceType);
            }
        }

        IntentFilter tzDstIntentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        tzDstIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        tzDstIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTzDstBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(Log$Tag.OTHER, "TimeAdjustmentServerForAlwaysConnect TzDstBroadcastReceiver onReceive()");
                // Posts a check instead of running it, so the comparison happens on the main
                // looper and waits while a run is active.
                mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_CHECK_TASK);
            }
        };
        mService.registerReceiver(mTzDstBroadcastReceiver, tzDstIntentFilter);

        // From here on, condition reads are forwarded to listeners.
        mIsEnableNotifyModifiedWatchStatusOnRead = true;
    }

    /**
     * Result passed to onUpdateTime. SUCCESS comes after the handler's current-time write, or with
     * canAutoUpdate true when command 3 is chosen. FAIL covers write, read and phone-side
     * failures. CANNOT_UPDATE covers the timeout and the replies 4, 5 or 7 sent by
     * postRunUpdateTime or the command-4 handling.
     */
    public enum UpdateTimeResult {

        /** Update time is success. */
        SUCCESS,

        /** Update time is failed. */
        FAIL,

        /** Cannot update time by auto. */
        CANNOT_UPDATE,
    }
}
