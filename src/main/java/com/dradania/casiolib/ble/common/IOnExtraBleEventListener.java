/*
 * Callback interface with one method for each extra event. None of the eight methods has a default
 * body, so an implementer must supply them all. Where an event concerns one watch, its
 * BluetoothDevice is passed along with that event's own values.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * Listener of further events that GattClientService passes on.
 */
public interface IOnExtraBleEventListener {

    void onAppTimeZoneChanged(IOnExtraBleEventListener$ChangeTimeZoneType type, CityInfo cityInfo);

    void onFixedKindsOfConnection(BluetoothDevice device, Calendar calendar, int kindsOfConnection, boolean flag);

    void onGtsUpdated(boolean updated);

    void onLiveCheckRequest();

    void onNotificationChanged();

    void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean updated);

    void onSetLiveCheckResult(boolean alive);

    void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List history, int count, boolean flag);
}
