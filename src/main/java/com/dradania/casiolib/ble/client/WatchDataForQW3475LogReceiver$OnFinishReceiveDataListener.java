/*
 * Receives the final result and bytes; hasNextBlock returns false unless a subclass overrides it.
 */
package com.dradania.casiolib.ble.client;

abstract class WatchDataForQW3475LogReceiver$OnFinishReceiveDataListener {
   abstract void onFinish(boolean result, byte[] data);

   boolean hasNextBlock(byte[] data) {
      return false;
   }
}
