/*
 * Ways a receive can close: success, no data, or a normal or abnormal interruption.
 */
package com.dradania.casiolib.ble.client;

enum WatchDataForQW3475LogReceiver$CloseType {
   SUCCESS,
   NO_DATA,
   INTERRUPT_NORMAL,
   INTERRUPT_ABNORMAL
}
