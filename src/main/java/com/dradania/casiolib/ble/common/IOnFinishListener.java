/*
 * Single-method callback carrying a boolean outcome, so a lambda can implement it.
 */
package com.dradania.casiolib.ble.common;

/**
 * Receives the end of a multi-packet write: true when every packet was written.
 */
public interface IOnFinishListener {
    void onFinish(boolean success);
}
