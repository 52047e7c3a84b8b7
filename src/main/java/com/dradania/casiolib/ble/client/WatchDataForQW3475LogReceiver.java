/*
 * Receives activity logs, lap data and GPS logs from a connected watch over BLE, stores each
 * finished log set in the database as a chain of five linked records, and reports start, progress
 * and completion through the GATT client service. Each step is a request method that registers a
 * one-time completion message with the feature-service listener, writes a characteristic, and arms
 * a 10-second abnormal-interrupt message on the current handler. Each sequence installs a new
 * handler on the shared looper, and its handler's messages move the transfer on: group header,
 * each enabled log header, act log data, lap data, then GPS header and GPS data. Blocks saved by
 * an earlier interrupted transfer are reloaded so a matching log resumes mid-stream. finish()
 * quits the looper, unregisters listeners and releases the connection token.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager$WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper$ReceivedWatchDataInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one transfer session, so one instance serves one load; parser lists and byte
 * counters accumulate across the whole run and are not reset by finish().
 */
public class WatchDataForQW3475LogReceiver {
    private static final int DATA_TYPE_ACT_LAP_DATA = 3;
    private static final int DATA_TYPE_ACT_LOG_DATA = 2;
    private static final int DATA_TYPE_ACT_LOG_HEADER = 1;
    private static final int DATA_TYPE_GPS_LOG_DATA = 5;
    private static final int DATA_TYPE_GPS_LOG_HEADER = 4;
    /**
     * Handler message codes: 1-16 mark completion of a write request, 50-59 mark changed
     * characteristic values, 90-92 user-request events, and 98/99 interrupts.
     */
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 56;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 59;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 58;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    /**
     * Sent at once for an unknown kind or command, and scheduled by every request method as the
     * timeout when no completion arrives.
     */
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_USER_TRANS_NOT_START = 92;
    private static final int MSG_USER_TRANS_START = 91;
    private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
    private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
    private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
    private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
    private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
    private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";
    /**
     * Result words appended by getFileNameSuffix; success takes priority over a user cancel.
     */
    private static final String NAME_STATE_CANCEL = "cancel";
    private static final String NAME_STATE_FAIL = "fail";
    private static final String NAME_STATE_SUCCESS = "success";
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";
    /**
     * 5000 ms, 10000 ms and 30000 ms; the two package-visible values are for use outside this
     * class body, while the 10-second one is the per-write timeout armed by each request method.
     */
    static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);
    /**
     * Every sequence handler is built on this looper, and finish() quits it, so queued timeouts
     * and later messages are dropped after finish; it must be set before any sequence starts or
     * finish runs.
     */
    volatile Looper mHandlerThreadLooper;
    String mStartTimeStr;
    String mWatchName;
    /**
     * Registered with the GATT client service elsewhere and removed in finish().
     */
    final GattClientService$WatchDataUserInterfaceBase mWatchDataUserInterface = new WatchDataForQW3475LogReceiver$1(this);
    /**
     * Replaced by every sequence start so only the newest sequence's handler receives messages;
     * request methods copy it to a local first so the timeout goes to the same handler that was
     * current when the write was issued.
     */
    volatile Handler mCurrentHandler = null;
    WatchDataForQW3475LogReceiver$WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchDataForQW3475LogReceiver$WatchFeatureServiceListener(this);
    /**
     * Source of the MTU size in startReceiveData and startReadyToGpsTransDataSequence, so it must
     * be set before any data receive starts.
     */
    RemoteCasioWatchFeaturesService$ConvoyData mCurrentParameterData = null;
    /**
     * When null, startReceiveActLogHeader reports failure for the requested bit; finish() clears
     * it.
     */
    WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser mActLogGroupHeaderParser = null;
    /**
     * Sorted by startReceiveActLogData with its own comparator before totals are computed.
     */
    final List<WatchDataForQW3475LogReceiver$ActLogHeaderParser> mActLogHeaderParserList = new ArrayList();
    /**
     * These three lists and the GPS header parser collect the current log's pieces;
     * onActivityAndGpsLogReceived reads them, and resumed blocks from the database are appended
     * here first.
     */
    final List<WatchDataForQW3475LogReceiver$BlockDataParser> mCurrentActLogBlockDataParserList = new ArrayList();
    final List<WatchDataForQW3475LogReceiver$BlockDataParser> mCurrentActLapBlockDataParserList = new ArrayList();
    WatchDataForQW3475LogReceiver$GpsLogHeaderParser mCurrentGpsLogHeaderParser = null;
    final List<WatchDataForQW3475LogReceiver$BlockDataParser> mCurrentGpsLogBlockDataParserList = new ArrayList();
    /**
     * Total expected bytes and bytes received so far; their ratio drives the percentage in
     * notifyWatchDataTransmitProgress.
     */
    long mTotalDataLength = 0;
    long mTransDataLength = 0;
    int mLastNotifyProgress = 0;
    volatile boolean mUserCanceled = false;
    /**
     * Makes the completion notice one-shot, so the first caller's result, popup flag and reason
     * win over later calls such as the one in finish().
     */
    private volatile boolean mNotifyCompleteEvent = false;
    boolean mIsNeedChangeConnectionParameterOnCloseSequence = false;
    volatile WatchDataSequenceResultInfo mResultInfo = null;
    /**
     * Held while the transfer runs and released at most once in finish().
     */
    ConnectWatchClient$ConnectionProcessToken mConnectionProcessToken = null;
    final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    final BluetoothDevice mDevice;
    final CasioLibUtil$DeviceType mDeviceType;
    final WatchDataManager$WatchDataType mWatchDataType;
    final String mModuleId;
    private final WatchDataForQW3475LogReceiver$IOnFinishListener mCallback;
    final boolean mOnConfiguration;
    final boolean mDebugMode;

    /**
     * Public entry that always runs outside configuration mode.
     */
    public WatchDataForQW3475LogReceiver(GattClientService gattClientService, ConnectWatchClient connectWatchClient, WatchDataForQW3475LogReceiver$IOnFinishListener callback) {
        this(gattClientService, connectWatchClient, callback, false);
    }

    /**
     * Reads service, device and type from the connect client once; GBD_100 and GBX_100 select the
     * QW3481 data type, every other type QW3475, and debug mode is looked up for that data type.
     * The module id is read here from the watch info, so the service must already know this
     * device.
     */
    WatchDataForQW3475LogReceiver(GattClientService gattClientService, ConnectWatchClient connectWatchClient, WatchDataForQW3475LogReceiver$IOnFinishListener callback, boolean configuration) {
        this.mGattClientService = gattClientService;
        this.mConnectWatchClient = connectWatchClient;
        this.mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        this.mDevice = connectWatchClient.getDevice();
        CasioLibUtil$DeviceType deviceType = connectWatchClient.getDeviceType();
        this.mDeviceType = deviceType;
        this.mWatchDataType = (deviceType == CasioLibUtil$DeviceType.GBD_100 || this.mDeviceType == CasioLibUtil$DeviceType.GBX_100) ? WatchDataManager$WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481 : WatchDataManager$WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475;
        this.mModuleId = this.mGattClientService.getWatchInfo(this.mDevice).getModuleId();
        this.mCallback = callback;
        this.mOnConfiguration = configuration;
        this.mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(this.mGattClientService, this.mWatchDataType);
    }

    // The stored chain is: act log header -> act log -> act lap -> gps log header -> gps log.
    public static WatchDataForQW3475LogReceiver$ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(CasioLibDBHelper$ReceivedWatchDataInfo receivedWatchDataInfo) {
        byte[] gpsLogData;
        // Walks the stored chain one link at a time; a missing link nulls that field and every
        // later one, e.g. a null lap record leaves lap, GPS header and GPS log all null, and a
        // null argument yields an object whose five fields are all null.
        CasioLibDBHelper$ReceivedWatchDataInfo actLogInfo = receivedWatchDataInfo == null ? null : receivedWatchDataInfo.mLinkedDataInfo;
        CasioLibDBHelper$ReceivedWatchDataInfo actLapInfo = actLogInfo == null ? null : actLogInfo.mLinkedDataInfo;
        CasioLibDBHelper$ReceivedWatchDataInfo gpsLogHeaderInfo = actLapInfo == null ? null : actLapInfo.mLinkedDataInfo;
        CasioLibDBHelper$ReceivedWatchDataInfo gpsLogInfo = gpsLogHeaderInfo == null ? null : gpsLogHeaderInfo.mLinkedDataInfo;
        WatchDataForQW3475LogReceiver$ActivityAndGpsLogInfo activityAndGpsLogInfo = new WatchDataForQW3475LogReceiver$ActivityAndGpsLogInfo();
        activityAndGpsLogInfo.mActLogHeaderData = receivedWatchDataInfo == null ? null : receivedWatchDataInfo.mData;
        activityAndGpsLogInfo.mActLogData = actLogInfo == null ? null : actLogInfo.mData;
        activityAndGpsLogInfo.mActLapData = actLapInfo == null ? null : actLapInfo.mData;
        activityAndGpsLogInfo.mGpsLogHeaderData = gpsLogHeaderInfo == null ? null : gpsLogHeaderInfo.mData;
        if (gpsLogInfo == null) {
            gpsLogData = null;
        } else {
            gpsLogData = gpsLogInfo.mData;
        }
        activityAndGpsLogInfo.mGpsLogData = gpsLogData;
        return activityAndGpsLogInfo;
    }

    /**
     * Order matters: completion is notified first, then the looper stops so pending timeouts
     * cannot fire, listeners are removed, the token is released, and the caller's listener is told
     * last once teardown is done.
     */
    final void finish(boolean ret) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - finish() success=" + ret);
        // With showPopup false and reason -1 this notice is ignored if an earlier, more specific
        // notice was already sent.
        notifyWatchDataTransmitCompleted(ret, false, -1);
        this.mActLogGroupHeaderParser = null;
        this.mHandlerThreadLooper.quit();
        this.mGattClientService.removeWatchDataUserInterface(this.mWatchDataUserInterface);
        this.mWatchFeaturesService.removeListener(this.mWatchFeatureServiceListener);
        ConnectWatchClient$ConnectionProcessToken connectionProcessToken = this.mConnectionProcessToken;
        if (connectionProcessToken != null) {
            connectionProcessToken.releaseToken();
            this.mConnectionProcessToken = null;
        }
        this.mCallback.onFinish(ret);
    }

    final CasioLibDBHelper getDBHelper() {
        return CasioLib.getInstance().getDBHelper();
    }

    /**
     * Joins watch name and start-time string with an underscore, e.g. "W" and "T" give "W_T".
     */
    final String getFileNamePrefix() {
        return this.mWatchName + "_" + this.mStartTimeStr;
    }

    /**
     * Example: prefix "W_T" with success false and mUserCanceled true gives "_W_T_cancel"; success
     * true gives "_W_T_success" whatever the cancel flag.
     */
    final String getFileNameSuffix(String fileNamePrefix, boolean success) {
        return "_" + fileNamePrefix + "_" + (success ? NAME_STATE_SUCCESS : this.mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
    }

    final WatchInfo getWatchInfo() {
        return this.mGattClientService.getWatchInfo(this.mDevice);
    }

    /**
     * Logs the header in hex, then forwards all five arrays; any of them may be null.
     */
    private void notifyActivityAndGpsLogReceived(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyActivityAndGpsLogReceived() actLogHeaderData=" + CasioLibUtil.toHaxString(actLogHeaderData));
        this.mGattClientService.notifyActivityAndGpsLogReceived(this.mDevice, actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
    }

    final void notifyWatchDataTransmitCompleted(boolean succeeded, boolean showPopup, int reason) {
        if (this.mNotifyCompleteEvent) {
            return;
        }
        this.mNotifyCompleteEvent = true;
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() success=" + succeeded + ", showPopup=" + showPopup + ", reason=" + reason);
        this.mGattClientService.notifyWatchDataTransmitCompleted(this.mDevice, this.mWatchDataType, succeeded, showPopup, reason, null);
    }

    /**
     * Records the last sent percentage so other code can compare against it before notifying
     * again.
     */
    final void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() progress=" + progress + ", canceled=" + canceled);
        this.mLastNotifyProgress = progress;
        this.mGattClientService.notifyWatchDataTransmitProgressUpdated(this.mDevice, this.mWatchDataType, progress, canceled);
    }

    /**
     * A non-positive total returns with no notice, avoiding division by zero; 100 * now is
     * computed in long before dividing, e.g. 1536 of 6144 gives 25, and the result is clamped to
     * 0..100.
     */
    final void notifyWatchDataTransmitProgress(long nowTransSize, long maxTransSize) {
        if (maxTransSize <= 0) {
            return;
        }
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() write=" + nowTransSize + ", totalSize=" + maxTransSize);
        notifyWatchDataTransmitProgress(Math.min(Math.max(0, (int) ((100 * nowTransSize) / maxTransSize)), 100), false);
    }

    /**
     * Concatenates enabled blocks per list; empty results become null so storage and listeners see
     * an absent part instead of a zero-length array. The GPS header is null when no GPS header
     * parser is set. The set is saved to the database before listeners are notified.
     */
    final void onActivityAndGpsLogReceived(WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser) {
        byte[] actLogHeaderData = actLogHeaderParser.getData();
        byte[] actLogData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(this.mCurrentActLogBlockDataParserList);
        if (actLogData.length == 0) {
            actLogData = null;
        }
        byte[] actLapData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(this.mCurrentActLapBlockDataParserList);
        if (actLapData.length == 0) {
            actLapData = null;
        }
        WatchDataForQW3475LogReceiver$GpsLogHeaderParser gpsLogHeaderParser = this.mCurrentGpsLogHeaderParser;
        byte[] gpsLogHeaderData = gpsLogHeaderParser == null ? null : gpsLogHeaderParser.getData();
        byte[] gpsLogData = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledData(this.mCurrentGpsLogBlockDataParserList);
        if (gpsLogData.length == 0) {
            gpsLogData = null;
        }
        saveReceivedWatchDataInfo(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
        notifyActivityAndGpsLogReceived(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
    }

    /**
     * The listener is added before the live-check request is issued so a reply cannot arrive
     * unobserved.
     */
    final void requestLiveCheck() {
        this.mGattClientService.addOnExtraBleEventListener(new WatchDataForQW3475LogReceiver$3(this));
        this.mGattClientService.notifyOnLiveCheckRequest();
    }

    /**
     * Maps the kind of data to the completion message to wait for: 0 start state, 4 connection
     * parameter, 6 current parameter 2, 7 log status manager, 3 fail reason. Any other kind writes
     * nothing and posts the abnormal interrupt at once.
     */
    final void requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData data) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(data.getData()));
        Handler currentHandler = this.mCurrentHandler;
        byte kindOfData = data.getKindOfData();
        int waitMsgType = MSG_INTERRUPT_ABNORMAL;
        if (kindOfData != 0) {
            if (kindOfData != 4) {
                if (kindOfData != 6) {
                    if (kindOfData != 7) {
                        if (kindOfData != 3) {
                            Log.w(Log$Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                            currentHandler.sendEmptyMessage(waitMsgType);
                            return;
                        }
                        waitMsgType = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                    } else {
                        waitMsgType = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;
                    }
                } else {
                    waitMsgType = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;
                }
            } else {
                waitMsgType = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
            }
        } else {
            waitMsgType = MSG_FINISH_WRITE_CONVOY_START_STATE;
        }
        // The one-time message is registered before the write so a completion delivered during the
        // write call is still routed to this step.
        this.mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(waitMsgType);
        this.mWatchFeaturesService.writeCasioConvoy(data.getData());
        // When the completion message is already queued, no timeout is armed; otherwise the
        // abnormal interrupt fires after 10 seconds.
        if (!currentHandler.hasMessages(waitMsgType)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Enables or disables notifications on the convoy characteristic, waiting for message 3 or 4
     * under the same timeout rule.
     */
    final void requestWriteConvoyCcc(boolean enabled) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoyCcc() enable=" + enabled);
        Handler currentHandler = this.mCurrentHandler;
        int waitMsgType = enabled ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(waitMsgType);
        this.mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
        if (!currentHandler.hasMessages(waitMsgType)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * For commands that take no range, address and size are sent as 0.
     */
    final void requestWriteDataRequestSP(byte commands, byte parameter) {
        requestWriteDataRequestSP(commands, parameter, 0, 0);
    }

    /**
     * Maps the command to the completion message: 0 start (5), 3 abort (6), 4 end (7), 6 restart
     * sector (8), 7 sector end (9), 8 sector fail (10), 9 all data (11). Commands 1, 2, 5 and any
     * others post the abnormal interrupt at once and write nothing. For abort, log data type 31 is
     * rewritten to 28, as are 32, 14 and 16.
     */
    final void requestWriteDataRequestSP(byte commands, byte parameter, int address, int size) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteWFSDataRequestSP() commands=" + commands);
        Handler currentHandler = this.mCurrentHandler;
        int waitMsgType = MSG_INTERRUPT_ABNORMAL;
        if (commands != 0) {
            if (commands != 3) {
                if (commands != 4) {
                    if (commands != 6) {
                        if (commands != 7) {
                            if (commands == 8) {
                                waitMsgType = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
                            } else if (commands != 9) {
                                Log.w(Log$Tag.BLUETOOTH, "unknown commands. commands=" + commands);
                                currentHandler.sendEmptyMessage(waitMsgType);
                                return;
                            } else {
                                waitMsgType = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
                            }
                        } else {
                            waitMsgType = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                        }
                    } else {
                        waitMsgType = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
                    }
                } else {
                    waitMsgType = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                }
            } else {
                waitMsgType = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                // The abort command takes the common data type for these log types
                if (parameter == 31 || parameter == 32 || parameter == 14 || parameter == 16) {
                    parameter = 28;
                }
            }
        } else {
            waitMsgType = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
        }
        // Registered before the write, the same way as for convoy and CCC writes.
        this.mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(waitMsgType);
        this.mWatchFeaturesService.writeCasioDataRequestSP(commands, parameter, address, size);
        if (!currentHandler.hasMessages(waitMsgType)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Notification switch for the data-request characteristic, waiting for message 1 or 2.
     */
    final void requestWriteDataRequestSPCcc(boolean enabled) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteDataRequestSPCcc() enable=" + enabled);
        Handler currentHandler = this.mCurrentHandler;
        int waitMsgType = enabled ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(waitMsgType);
        this.mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);
        if (!currentHandler.hasMessages(waitMsgType)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Builds five records in the same order convertReceivedActivityAndGpsLogInfo reads them; only
     * the head carries the data type, and inserting the head stores the whole chain. Returns the
     * number the insert leaves in the head's mDataNo.
     */
    private long saveReceivedWatchDataInfo(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData, byte[] gpsLogHeaderData, byte[] gpsLogData) {
        String deviceAddress = this.mDevice.getAddress();
        CasioLibDBHelper$ReceivedWatchDataInfo actLogHeaderInfo = new CasioLibDBHelper$ReceivedWatchDataInfo();
        actLogHeaderInfo.mDeviceAddress = deviceAddress;
        actLogHeaderInfo.mDataType = this.mWatchDataType;
        actLogHeaderInfo.mData = actLogHeaderData;
        CasioLibDBHelper$ReceivedWatchDataInfo actLogInfo = new CasioLibDBHelper$ReceivedWatchDataInfo();
        actLogInfo.mDeviceAddress = deviceAddress;
        actLogInfo.mData = actLogData;
        CasioLibDBHelper$ReceivedWatchDataInfo actLapInfo = new CasioLibDBHelper$ReceivedWatchDataInfo();
        actLapInfo.mDeviceAddress = deviceAddress;
        actLapInfo.mData = actLapData;
        CasioLibDBHelper$ReceivedWatchDataInfo gpsLogHeaderInfo = new CasioLibDBHelper$ReceivedWatchDataInfo();
        gpsLogHeaderInfo.mDeviceAddress = deviceAddress;
        gpsLogHeaderInfo.mData = gpsLogHeaderData;
        CasioLibDBHelper$ReceivedWatchDataInfo gpsLogInfo = new CasioLibDBHelper$ReceivedWatchDataInfo();
        gpsLogInfo.mDeviceAddress = deviceAddress;
        gpsLogInfo.mData = gpsLogData;
        actLogHeaderInfo.mLinkedDataInfo = actLogInfo;
        actLogInfo.mLinkedDataInfo = actLapInfo;
        actLapInfo.mLinkedDataInfo = gpsLogHeaderInfo;
        gpsLogHeaderInfo.mLinkedDataInfo = gpsLogInfo;
        CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(actLogHeaderInfo);
        return actLogHeaderInfo.mDataNo;
    }

    /**
     * Tells listeners a transfer has begun before any BLE write, then runs the ready sequence with
     * its continuation.
     */
    final void startActAndGpsLog() {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startActAndGpsLog() debug=" + this.mDebugMode);
        this.mGattClientService.notifyWatchDataTransmitStarted(this.mDevice, this.mWatchDataType);
        startReadyToTransDataSequence(new WatchDataForQW3475LogReceiver$4(this));
    }

    /**
     * For SUCCESS, or when no fail reason is to be written, the fail-reason completion message is
     * posted directly so the new handler proceeds as though that write had finished. Otherwise a
     * fail-reason convoy is written, flagged by whether the close type is INTERRUPT_NORMAL.
     */
    final void startCloseSequence(WatchDataForQW3475LogReceiver$IOnFinishListener listener, WatchDataForQW3475LogReceiver$CloseType closeType, boolean writeFailReason) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence(). type=" + closeType + ", writeFailReason=" + writeFailReason + ", isNeedChangeConnectionParameter=" + this.mIsNeedChangeConnectionParameterOnCloseSequence);
        this.mCurrentHandler = new WatchDataForQW3475LogReceiver$24(this, this.mHandlerThreadLooper, writeFailReason, closeType, listener);
        if (closeType == WatchDataForQW3475LogReceiver$CloseType.SUCCESS || !writeFailReason) {
            this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            requestWriteConvoy(RemoteCasioWatchFeaturesService$ConvoyData.createFromFailReason(closeType == WatchDataForQW3475LogReceiver$CloseType.INTERRUPT_NORMAL));
        }
    }

    /**
     * Ends the current one-log transfer with command 4 and parameter 14; when writing is disabled,
     * the end-transaction completion is posted directly so the handler takes the same path.
     */
    final void startEndOneLogDataCloseSequence(WatchDataForQW3475LogReceiver$IOnFinishListener callback, boolean enableWriteRequest, boolean hasNeedTransData, byte[] appTransValues) {
        this.mCurrentHandler = new WatchDataForQW3475LogReceiver$23(this, this.mHandlerThreadLooper, hasNeedTransData, appTransValues, callback);
        if (enableWriteRequest) {
            requestWriteDataRequestSP((byte) 4, (byte) 14);
        } else {
            this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
        }
    }

    /**
     * Reuses the session result info if present, marks data type 14, and updates the MTU before
     * sending a start-transaction command for type 14.
     */
    private void startReadyToGpsTransDataSequence(WatchDataForQW3475LogReceiver$IOnFinishListener listener) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence().");
        if (this.mResultInfo == null) {
            this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        }
        this.mResultInfo.startWriteAirData((byte) 14);
        this.mResultInfo.setMtuSize(this.mCurrentParameterData.getCurrentParameterMtuSize());
        this.mCurrentHandler = new WatchDataForQW3475LogReceiver$21(this, this.mHandlerThreadLooper, listener);
        requestWriteDataRequestSP((byte) 0, (byte) 14);
    }

    /**
     * Always starts a fresh result info for type 28 and hands it to the analytics server;
     * notifications must be enabled before any data-request command, so the first write is the CCC
     * enable.
     */
    private void startReadyToTransDataSequence(WatchDataForQW3475LogReceiver$IOnFinishListener listener) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence().");
        this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        this.mResultInfo.startWriteAirData((byte) 28);
        this.mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(this.mDevice, this.mResultInfo);
        this.mCurrentHandler = new WatchDataForQW3475LogReceiver$20(this, this.mHandlerThreadLooper, listener);
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * A zero lap size skips straight to the GPS stage; otherwise lap data is type 32, requested
     * from startAddress as 4096 bytes in 512-byte sectors with progress updates.
     */
    final void startReceiveActLapData(WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback, int startAddress) {
        if (actLogHeaderParser.getTotalLapDataSize() == 0) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total lap data size is 0.");
            startReceiveGpsData(actLogHeaderParser, callback);
            return;
        }
        startReceiveData(new WatchDataForQW3475LogReceiver$14(this, actLogHeaderParser, callback), (byte) 32, startAddress, 4096, 512, true);
    }

    /**
     * Orders headers, then sums expected bytes: log size counts three times when the log has GPS
     * data, plus lap size, e.g. log 1000 with GPS and lap 200 add 3200. Counters reset, then any
     * interrupted transfer is resumed before new data.
     */
    final void startReceiveActLogData() {
        Collections.sort(this.mActLogHeaderParserList, new WatchDataForQW3475LogReceiver$8(this));
        this.mTotalDataLength = 0L;
        for (WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser : this.mActLogHeaderParserList) {
            this.mTotalDataLength += actLogHeaderParser.getTotalLogDataSize() * (actLogHeaderParser.hasGpsData() ? 3 : 1);
            this.mTotalDataLength += actLogHeaderParser.getTotalLapDataSize();
        }
        this.mTransDataLength = 0L;
        this.mLastNotifyProgress = 0;
        startReceiveInterruptData(new WatchDataForQW3475LogReceiver$9(this));
    }

    /**
     * A zero log size moves on to lap data from the header's first lap address; otherwise log data
     * is type 31 with the same 4096/512 sizes as lap data.
     */
    final void startReceiveActLogData(WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback, int startAddress) {
        if (actLogHeaderParser.getTotalLogDataSize() == 0) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total log data size is 0.");
            startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
            return;
        }
        startReceiveData(new WatchDataForQW3475LogReceiver$13(this, actLogHeaderParser, callback), (byte) 31, startAddress, 4096, 512, true);
    }

    /**
     * Reads the group header in one 256-byte sector at a fixed address, with no progress updates.
     */
    final void startReceiveActLogGroupHeaderData() {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData()");
        startReceiveData(new WatchDataForQW3475LogReceiver$5(this), (byte) 29, 4628480, 256, 256, false);
    }

    /**
     * Begins the header scan at bit 0; the continuation decides what follows each bit.
     */
    final void startReceiveActLogHeader() {
        startReceiveActLogHeader(0, new WatchDataForQW3475LogReceiver$6(this));
    }

    /**
     * A missing group header reports failure for the bit. An enabled log not yet finished for the
     * app has its 256-byte header read as type 30; any other bit is reported as done without a
     * read.
     */
    final void startReceiveActLogHeader(int bit, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
        if (this.mActLogGroupHeaderParser == null) {
            callback.onFinish(bit, false);
            return;
        }
        boolean enabledLog = this.mActLogGroupHeaderParser.isEnableLog(bit);
        boolean finishedForApp = this.mActLogGroupHeaderParser.isFinishedForAppTrans(bit);
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() bit=" + bit + ", isEnableLog=" + enabledLog + ", isFinishedForAppTrans=" + finishedForApp);
        if (enabledLog && !finishedForApp) {
            int headerAddress = WatchDataForQW3475LogReceiver$ActLogHeaderParser.getHeaderAddress(bit);
            startReceiveData(new WatchDataForQW3475LogReceiver$7(this, bit, callback), (byte) 30, headerAddress, 256, 256, false);
            return;
        }
        callback.onFinish(bit, true);
    }

    /**
     * Shared start for every read: creates result info lazily, records the data type and current
     * MTU, installs a handler that carries the sizes, address, type and listener, then sends
     * start-transaction command 0 with the address and byte count.
     */
    final void startReceiveData(WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener listener, byte dataType, int address, int receiveSize, int sectorSize, boolean notifyProgress) {
        if (this.mResultInfo == null) {
            this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
        }
        this.mResultInfo.startWriteAirData(dataType);
        this.mResultInfo.setMtuSize(this.mCurrentParameterData.getCurrentParameterMtuSize());
        this.mCurrentHandler = new WatchDataForQW3475LogReceiver$22(this, this.mHandlerThreadLooper, notifyProgress, receiveSize, sectorSize, dataType, listener, address);
        requestWriteDataRequestSP((byte) 0, dataType, address, receiveSize);
    }

    /**
     * Without GPS data the log is marked finished in the group header and closed without an
     * end-transaction write, passing along whether more logs need transfer and the app transfer
     * values; with GPS data the GPS ready sequence runs first.
     */
    final void startReceiveGpsData(WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
        if (!actLogHeaderParser.hasGpsData()) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() GPS data is nothing.");
            this.mActLogGroupHeaderParser.setFinishedForAppTrans(actLogHeaderParser.getBit());
            startEndOneLogDataCloseSequence(new WatchDataForQW3475LogReceiver$15(this, callback, actLogHeaderParser), false, this.mActLogGroupHeaderParser.hasNeedTransData(), this.mActLogGroupHeaderParser.getAppTransValues());
            return;
        }
        startReadyToGpsTransDataSequence(new WatchDataForQW3475LogReceiver$16(this, actLogHeaderParser, callback));
    }

    /**
     * Checks the header's data count, not its byte size; a zero count runs the completion callback
     * directly, otherwise GPS data is read as type 16 in 4096-byte requests of 512-byte sectors.
     */
    final void startReceiveGpsLogData(WatchDataForQW3475LogReceiver$GpsLogHeaderParser gpsLogHeaderParser, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback, int startAddress) {
        Runnable defaultCallback = new WatchDataForQW3475LogReceiver$18(this, gpsLogHeaderParser, callback);
        int totalDataCount = gpsLogHeaderParser.getTotalLogDataCount();
        if (totalDataCount == 0) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() gps log data count is 0.");
            defaultCallback.run();
            return;
        }
        startReceiveData(new WatchDataForQW3475LogReceiver$19(this, gpsLogHeaderParser, defaultCallback, callback), (byte) 16, startAddress, 4096, 512, true);
    }

    /**
     * The GPS header address is derived from the activity log's bit and read as one 512-byte
     * sector of type 33.
     */
    final void startReceiveGpsLogHeaderData(WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser, WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback callback) {
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData()");
        int headerAddress = WatchDataForQW3475LogReceiver$GpsLogHeaderParser.getHeaderAddress(actLogHeaderParser.getBit());
        startReceiveData(new WatchDataForQW3475LogReceiver$17(this, actLogHeaderParser, callback), (byte) 33, headerAddress, 512, 512, false);
    }

    /**
     * Debug mode always skips resuming. Otherwise the saved interruption records are matched to a
     * current header by start calendar, taking the first match; no saved header, no match, zero
     * saved log size or no saved log blocks all fall back to a fresh start through emptyCallback.
     */
    private void startReceiveInterruptData(WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback emptyCallback) {
        if (this.mDebugMode) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() debug mode is on.");
            emptyCallback.onFinish(-1, true);
            return;
        }
        List dataList = getDBHelper().getWatchDataForInterruptionInfoList(this.mModuleId);
        WatchDataForQW3475LogReceiver$InterruptWatchData interruptData = new WatchDataForQW3475LogReceiver$InterruptWatchData(dataList);
        if (interruptData.mActLogHeaderParser == null) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing interrupt watch data.");
            emptyCallback.onFinish(-1, true);
            return;
        }
        WatchDataForQW3475LogReceiver$ActLogHeaderParser sameHeaderParser = null;
        for (WatchDataForQW3475LogReceiver$ActLogHeaderParser actLogHeaderParser : this.mActLogHeaderParserList) {
            if (actLogHeaderParser.isEqualsStartCalendar(interruptData.mActLogHeaderParser)) {
                sameHeaderParser = actLogHeaderParser;
                break;
            }
        }
        if (sameHeaderParser == null) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing same start calendar data.");
            emptyCallback.onFinish(-1, true);
            return;
        }
        if (interruptData.mActLogHeaderParser.getTotalLogDataSize() == 0 || interruptData.mActLogBlockDataParserList.isEmpty()) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() total log data size is 0.");
            emptyCallback.onFinish(-1, true);
            return;
        }
        // Resumed bytes are added to mTransDataLength and saved blocks to the current lists, so
        // progress and the final byte arrays include data received before the interruption.
        WatchDataForQW3475LogReceiver$10 resumeCallback = new WatchDataForQW3475LogReceiver$10(this, sameHeaderParser, emptyCallback);
        int logDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(interruptData.mActLogBlockDataParserList);
        int logNextAddress;
        if (interruptData.mActLogBlockDataParserList.isEmpty()) {
            logNextAddress = 0;
        } else {
            logNextAddress = interruptData.mActLogBlockDataParserList.get(interruptData.mActLogBlockDataParserList.size() - 1).getNextBlockAddress();
        }
        this.mTransDataLength += logDataSize;
        this.mCurrentActLogBlockDataParserList.addAll(interruptData.mActLogBlockDataParserList);
        // Resumes log data only when it is short and a next block address is known, e.g. 4096 of
        // 8192 saved bytes restarts at the last block's next address; otherwise log data counts as
        // complete and lap data is checked.
        if (logDataSize < interruptData.mActLogHeaderParser.getTotalLogDataSize() && logNextAddress != 0) {
            Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Log data.");
            startReceiveActLogData(sameHeaderParser, resumeCallback, logNextAddress);
        } else {
            int lapDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(interruptData.mActLapBlockDataParserList);
            int lapNextAddress;
            // With no saved lap blocks, lap data restarts at the header's first lap address.
            if (interruptData.mActLapBlockDataParserList.isEmpty()) {
                lapNextAddress = interruptData.mActLogHeaderParser.getFirstLapDataAddress();
            } else {
                lapNextAddress = interruptData.mActLapBlockDataParserList.get(interruptData.mActLapBlockDataParserList.size() - 1).getNextBlockAddress();
            }
            this.mTransDataLength += lapDataSize;
            this.mCurrentActLapBlockDataParserList.addAll(interruptData.mActLapBlockDataParserList);
            // Short lap data resumes from lapNextAddress; complete lap data without GPS closes the
            // log, and with GPS either restarts from the GPS header or resumes GPS blocks.
            if (lapDataSize < interruptData.mActLogHeaderParser.getTotalLapDataSize()) {
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Lap data.");
                startReceiveActLapData(sameHeaderParser, resumeCallback, lapNextAddress);
            } else if (!interruptData.mActLogHeaderParser.hasGpsData()) {
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
                int singleBit = sameHeaderParser.getBit();
                this.mActLogGroupHeaderParser.setFinishedForAppTrans(singleBit);
                startEndOneLogDataCloseSequence(new WatchDataForQW3475LogReceiver$12(this, resumeCallback, singleBit), false, this.mActLogGroupHeaderParser.hasNeedTransData(), this.mActLogGroupHeaderParser.getAppTransValues());
            } else if (interruptData.mGpsLogHeaderParser == null) {
                Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from GPS Log header.");
                startReceiveGpsData(sameHeaderParser, resumeCallback);
            } else {
                // The restored GPS header becomes current; missing blocks resume after the GPS
                // ready sequence at the next address, and a complete GPS log closes the log as the
                // no-GPS branch does.
                this.mCurrentGpsLogHeaderParser = interruptData.mGpsLogHeaderParser;
                int gpsLogDataSize = WatchDataForQW3475LogReceiver$BlockDataParser.getAllEnabledDataSize(interruptData.mGpsLogBlockDataParserList);
                int gpsLogNextAddress;
                if (interruptData.mGpsLogBlockDataParserList.isEmpty()) {
                    gpsLogNextAddress = interruptData.mGpsLogHeaderParser.getFirstBlockAddress();
                } else {
                    gpsLogNextAddress = interruptData.mGpsLogBlockDataParserList.get(interruptData.mGpsLogBlockDataParserList.size() - 1).getNextBlockAddress();
                }
                this.mTransDataLength += gpsLogDataSize;
                this.mCurrentGpsLogBlockDataParserList.addAll(interruptData.mGpsLogBlockDataParserList);
                if (gpsLogDataSize < interruptData.mGpsLogHeaderParser.getTotalLogDataSize()) {
                    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted GPS Log data.");
                    startReadyToGpsTransDataSequence(new WatchDataForQW3475LogReceiver$11(this, interruptData, resumeCallback, gpsLogNextAddress));
                } else {
                    Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
                    int singleBit = sameHeaderParser.getBit();
                    this.mActLogGroupHeaderParser.setFinishedForAppTrans(singleBit);
                    startEndOneLogDataCloseSequence(new WatchDataForQW3475LogReceiver$12(this, resumeCallback, singleBit), false, this.mActLogGroupHeaderParser.hasNeedTransData(), this.mActLogGroupHeaderParser.getAppTransValues());
                }
            }
        }
    }

    final void updateWatchInfo(WatchInfo watchInfo) {
        this.mGattClientService.updateWatchInfo(watchInfo);
    }

    /**
     * Without the feature service the listener is failed at once and no token is requested;
     * otherwise work starts only once the connection-process token is granted to the continuation.
     */
    public void loadActAndGpsLog() {
        if (this.mWatchFeaturesService == null) {
            Log.w(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
            this.mCallback.onFinish(false);
            return;
        }
        Log.d(Log$Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() post");
        this.mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER, new WatchDataForQW3475LogReceiver$2(this));
    }
}
