/*
 * Gives listeners of the watch features service an empty default for every callback, so a subclass
 * overrides only the events it needs. The service calls these from tasks posted to its handler,
 * once for each registered listener, and picks the method by the characteristic that produced the
 * event.
 */
package com.dradania.casiolib.ble.client;

/**
 * Listener of {@link RemoteCasioWatchFeaturesService}: request results (status 0 = success) and
 * notifications from the watch. Every method is empty; override the ones needed.
 */
public class RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase {

    public RemoteCasioWatchFeaturesService$RemoteWatchFeatureServiceListenerBase() {
    }

    // notifications from the watch

    public void onChangedConvoy(byte[] value) {
    }

    /**
     * Called only when the notified value has at least one byte, which is passed as the command;
     * an empty or null notification reaches no listener.
     */
    public void onChangedCurrentTimeManager(byte command) {
    }

    /**
     * Called only for notifications of at least 10 bytes; address and size are the little-endian
     * ints at bytes 2-5 and 6-9.
     */
    public void onChangedDataRequestSP(byte command, byte category, int address, int size) {
    }

    public void onChangedLocationServiceForRunMode(byte[] value) {
    }

    public void onChangedMultipleAllFeatures(byte[] value) {
    }

    public void onChangedNotificationManager(byte[] value) {
    }

    public void onChangedSettingForScheduleTimer(byte[] value) {
    }

    public void onChangedWatchCondition(byte[] value) {
    }

    // read results

    public void onReadCurrentTimeManager(int status, byte command) {
    }

    /**
     * The value is null when the read could not be sent, so check the status before parsing it.
     */
    public void onReadDstWatchState(int status, byte[] value) {
    }

    public void onReadMissionLog(int status, byte[] value) {
    }

    public void onReadNotificationManager(int status, byte[] value) {
    }

    /**
     * @param isDisconnectRequest whether the value asks the watch to drop the link
     */
    public void onReadSettingForBLE(int status, byte[] value, boolean isDisconnectRequest) {
    }

    public void onReadWatchCondition(int status, byte[] value) {
    }

    // write results

    public void onWriteConvoy(int status) {
    }

    /**
     * Result of turning the convoy notification on or off; when the characteristic goes through
     * the all-features server, this reports success without any descriptor being written.
     */
    public void onWriteConvoyCcc(int status) {
    }

    public void onWriteCurrentTimeManager(int status) {
    }

    public void onWriteDataRequestSP(int status) {
    }

    public void onWriteDataRequestSPCcc(int status) {
    }

    public void onWriteDstWatchState(int status) {
    }

    public void onWriteLeapSecondInformation(int status) {
    }

    public void onWriteLocationServiceForRunMode(int status) {
    }

    /**
     * @param value the written value
     */
    public void onWriteMultipleAllFeatures(int status, byte[] value) {
    }

    /**
     * Result of switching the notification of the multiple all-features characteristic, reported
     * the same way as the other descriptor results.
     */
    public void onWriteMultipleAllFeaturesCcc(int status) {
    }

    /**
     * Reports only whether the request was written; the requested data comes later through
     * onChangedMultipleAllFeatures.
     */
    public void onWriteMultipleReadRequestForAllFeatures(int status) {
    }

    public void onWriteNotification(int status) {
    }

    /**
     * @param isDisconnectRequest whether the written value asked the watch to drop the link
     */
    public void onWriteSettingForBLE(int status, boolean isDisconnectRequest) {
    }

    public void onWriteSettingForScheduleTimer(int status) {
    }
}
