/*
 * Callback reporting only whether the whole operation succeeded.
 */
package com.dradania.casiolib.ble.client;

public interface WatchDataForQW3475LogReceiver$IOnFinishListener {
   void onFinish(boolean result);
}
