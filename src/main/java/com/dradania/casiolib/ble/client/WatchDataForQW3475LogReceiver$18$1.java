/*
 * Reports the end of the close sequence started by the outer runnable, passing the outer GPS
 * header parser's bit and the success flag to the outer callback.
 */
package com.dradania.casiolib.ble.client;

class WatchDataForQW3475LogReceiver$18$1 implements WatchDataForQW3475LogReceiver$IOnFinishListener {
        final WatchDataForQW3475LogReceiver$18 outer;
        WatchDataForQW3475LogReceiver$18$1(WatchDataForQW3475LogReceiver$18 outer)
        {
            this.outer = outer;
        }

        @Override
        public void onFinish(boolean flag)
        {
            outer.callback.onFinish(outer.gpsLogHeaderParser.getBit(), flag);
        }
}
