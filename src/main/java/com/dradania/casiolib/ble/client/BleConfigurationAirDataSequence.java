/*
 * Has no members, and the private constructor means no instance can be made outside this class.
 */
package com.dradania.casiolib.ble.client;

/**
 * Tag of the connection process tokens of the air data sequence of the configuration
 * ({@link ConnectWatchClient$ConnectionProcessTokenType}); the library has no such process.
 */
public class BleConfigurationAirDataSequence {

    private BleConfigurationAirDataSequence() {
    }
}
