/*
 * Maps each known GATT item to its UUID, built once at class load from a 16-bit value through sig
 * or vendor. A reverse map turns a UUID read from the watch back into a constant, so callers
 * compare constants instead of raw UUIDs. getGattUuidFromUuid returns null for anything not
 * listed, so an unknown service or characteristic comes out as null rather than an exception.
 */
package com.dradania.casiolib.ble.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * GATT services, characteristics and descriptors the library knows.<br>
 * Bluetooth SIG values use the SIG base 0000xxxx-0000-1000-8000-00805f9b34fb. The watch's own
 * (vendor) values use one vendor base, 0000xxxx-9a1b-4e6d-b0c2-7f3e5d8a1c00, with a 16-bit part:
 * services 0x26xx, characteristics 0x27xx. The characteristics from 0x2710 on can also be reached
 * through the all-features characteristic; their class byte is the low byte of the 16-bit part
 * (see RemoteCasioAllFeaturesServer).
 */
public enum BleConstants$GattUuid {
    // Bluetooth SIG
    GAP_SERVICE(sig(0x1800)),
    DEVICE_NAME(sig(0x2A00)),
    IMMEDIATE_ALERT_SERVICE(sig(0x1802)),
    LINK_LOSS_SERVICE(sig(0x1803)),
    TX_POWER_SERVICE(sig(0x1804)),
    TX_POWER_LEVEL(sig(0x2A07)),
    CLIENT_CHARACTERISTIC_CONFIGURATION(sig(0x2902)),

    // vendor services
    CASIO_WATCH_FEATURES_SERVICE(vendor(0x2600)),
    CASIO_PHONE_ALERT_STATUS_SERVICE(vendor(0x2601)),
    CASIO_CURRENT_TIME_SERVICE(vendor(0x2602)),
    CASIO_IMMEDIATE_ALERT_SERVICE(vendor(0x2603)),
    CASIO_ALERT_NOTIFICATION_SERVICE(vendor(0x2604)),
    CASIO_VIRTUAL_SERVER_SERVICE(vendor(0x2605)),
    MORE_ALERT_NOTIFICATION_SERVICE(vendor(0x2606)),

    // vendor characteristics of the watch features service: all-features access
    CASIO_ALL_FEATURES(vendor(0x2700)),
    CASIO_READ_REQUEST_FOR_ALL_FEATURES(vendor(0x2701)),
    CASIO_MULTIPLE_ALL_FEATURES(vendor(0x2702)),
    CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES(vendor(0x2703)),

    // vendor characteristics of the watch features service: one per feature
    CASIO_SETTING_FOR_BLE(vendor(0x2710)),
    CASIO_WATCH_CONDITION(vendor(0x2711)),
    CASIO_DST_WATCH_STATE(vendor(0x2712)),
    CASIO_CURRENT_TIME_MANAGER(vendor(0x2713)),
    CASIO_LEAP_SECOND_INFORMATION(vendor(0x2714)),
    CASIO_SETTING_FOR_SCHEDULE_TIMER(vendor(0x2715)),
    CASIO_NOTIFICATION_MANAGER(vendor(0x2716)),
    CASIO_NOTIFICATION(vendor(0x2717)),
    CASIO_LOCATION_SERVICE_FOR_RUN_MODE(vendor(0x2718)),
    CASIO_CONVOY(vendor(0x2719)),
    CASIO_DATA_REQUEST_SP(vendor(0x271A)),
    CASIO_MISSION_LOG(vendor(0x271B)),

    // vendor characteristic of the current time service
    CASIO_CURRENT_TIME(vendor(0x2720)),

    // vendor characteristic of the immediate alert service: the alert level the watch sets to
    // find the phone
    CASIO_ALERT_LEVEL(vendor(0x2730));

    /**
     * Filled once in the static block below and only read after that.
     */
    private static final Map<UUID, BleConstants$GattUuid> UUID_MAP = new HashMap<>();

    static {
        // Enum constants are constructed before the static fields and this block run, so a
        // constructor cannot add itself to UUID_MAP; the map is filled here once every constant
        // exists. If two constants shared a UUID, only the later one would stay in the map.
        for (BleConstants$GattUuid gattUuid : values()) {
            UUID_MAP.put(gattUuid.mUuid, gattUuid);
        }
    }

    private final UUID mUuid;

    BleConstants$GattUuid(String uuid) {
        mUuid = UUID.fromString(uuid);
    }

    private static String sig(int shortUuid) {
        // %04x writes lowercase, zero-padded hex, so 0x2A00 gives
        // 00002a00-0000-1000-8000-00805f9b34fb, which UUID.fromString reads regardless of case.
        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        return String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    private static String vendor(int shortUuid) {
        // Same form on the vendor base. The value must fit in 16 bits; otherwise it takes more
        // than four digits and the first group grows past its usual length.
        return String.format(Locale.ROOT, "0000%04x-9a1b-4e6d-b0c2-7f3e5d8a1c00", shortUuid);
    }

    public UUID getUuid() {
        return mUuid;
    }

    /**
     * @param uuid UUID
     * @return the constant for the UUID, or null if the library does not know it
     */
    public static BleConstants$GattUuid getGattUuidFromUuid(UUID uuid) {
        // The lookup uses UUID.equals, so any UUID instance with the same 128 bits finds the
        // constant.
        return UUID_MAP.get(uuid);
    }
}
