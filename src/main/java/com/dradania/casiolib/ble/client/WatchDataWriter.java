/*
 * With a private constructor and no members, the class can serve only as a type name.
 */
package com.dradania.casiolib.ble.client;

/**
 * Tag of the connection process tokens of the watch data writer
 * ({@link ConnectWatchClient$ConnectionProcessTokenType}); the library has no such process.
 */
public class WatchDataWriter {

    private WatchDataWriter() {
    }
}
