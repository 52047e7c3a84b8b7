/*
 * Connection states of a watch client, handed to the app's listeners on each state change.
 */
package com.dradania.casiolib.ble.client;

/**
 * 接続状態の定数群<br>
 */
public enum ConnectWatchClient$ConnectionState {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based use.
     */
    DISCONNECTED, // 切断状態
    CONNECTING, // 接続中
    CONNECTED, // 接続完了状態
}
