/*
 * Tells listeners whether the time zone itself or its daylight saving state changed.
 */
package com.dradania.casiolib.ble.common;

/**
 * What changed in the app's time zone.
 */
public enum IOnExtraBleEventListener$ChangeTimeZoneType {
    TIME_ZONE,
    DST
}
