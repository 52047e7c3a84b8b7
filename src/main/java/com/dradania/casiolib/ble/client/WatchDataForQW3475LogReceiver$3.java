/*
 * Extra BLE event listener that acts only on live-check results; every other callback is empty. On
 * a result it unregisters itself from the GATT client service, then starts receiving activity and
 * GPS logs if the watch is alive, or finishes with failure.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener$ChangeTimeZoneType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.Calendar;
import java.util.List;

class WatchDataForQW3475LogReceiver$3
  implements IOnExtraBleEventListener
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$3(WatchDataForQW3475LogReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public void onAppTimeZoneChanged(IOnExtraBleEventListener$ChangeTimeZoneType type, CityInfo cityInfo) {}
  
  @Override
  public void onFixedKindsOfConnection(BluetoothDevice device, Calendar calendar, int kind, boolean flag) {}
  
  @Override
  public void onGtsUpdated(boolean updated) {}
  
  @Override
  public void onLiveCheckRequest() {}
  
  @Override
  public void onNotificationChanged() {}
  
  @Override
  public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean updated) {}
  
  @Override
  public void onSetLiveCheckResult(boolean alive)
  {
    Log.d(Log$Tag.OTHER, "WatchDataForQW3475LogReceiver onSetLiveCheckResult() alive=" + alive);
    // Unregistering before acting keeps a later live-check result from starting the transfer a
    // second time.
    this.receiver.mGattClientService.removeOnExtraBleEventListener(this);
    if (alive) {
      this.receiver.startActAndGpsLog();
    } else {
      this.receiver.finish(false);
    }
  }
  
  @Override
  public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List list, int count, boolean flag) {}
}
