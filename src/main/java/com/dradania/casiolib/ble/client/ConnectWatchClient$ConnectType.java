/*
 * Kind of connect request; only NORMAL can lead to a createBond call while pairing.
 */
package com.dradania.casiolib.ble.client;

public enum ConnectWatchClient$ConnectType {
    NORMAL,
    FINDME
}
