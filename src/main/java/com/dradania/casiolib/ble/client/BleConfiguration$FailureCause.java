/*
 * Causes passed with a BleConfiguration result next to its success flag. BleConfiguration sends
 * UNKNWON on success and on generic failure, SUCCESS_FINDME on a find me success, and
 * NOT_FOUND_SERVICE or MISMATCH_KINDS_OF_CONNECTION on those failures.
 */
package com.dradania.casiolib.ble.client;

/**
 * Outcome of a {@link BleConfiguration} besides success or failure.
 */
public enum BleConfiguration$FailureCause {
    /**
     * No particular cause (also the cause of a plain success).
     */
    UNKNWON,
    /**
     * The watch features service is missing: the watch has to be paired again.
     */
    NOT_FOUND_SERVICE,
    /**
     * Success of a find me connection.
     */
    SUCCESS_FINDME,
    MISMATCH_AI,
    /**
     * The watch gave no kinds of connection. Not retried.
     */
    MISMATCH_KINDS_OF_CONNECTION,
    FORCE_BT_REBOOT,
    FORCE_BT_REBOOT_ON_DISCONNECT,
    SUCCESS_AND_DISCONNECT
}
