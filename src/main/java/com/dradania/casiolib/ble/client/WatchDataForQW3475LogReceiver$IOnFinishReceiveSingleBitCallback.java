/*
 * Callback giving the result for one bit value, passed back with it.
 */
package com.dradania.casiolib.ble.client;

interface WatchDataForQW3475LogReceiver$IOnFinishReceiveSingleBitCallback {
   void onFinish(int bit, boolean result);
}
