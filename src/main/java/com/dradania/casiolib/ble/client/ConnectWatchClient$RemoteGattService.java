/*
 * Indexes of the GATT services a client uses, the standard services first and then the CASIO_
 * services, each index being the constant's ordinal.
 */
package com.dradania.casiolib.ble.client;

/**
 * GATTサービスに紐づくインデックス<br>
 */
enum ConnectWatchClient$RemoteGattService {
    /**
     * These are indexes, so declaration order fixes each ordinal(); insert or reorder with care.
     */
    GAP_SERVICE,
    IMMEDIATE_ALERT_SERVICE,
    LINK_LOSS_SERVICE,
    MORE_ALERT_NOTIFICATION_SERVICE,
    TX_POWER_SERVICE,

    CASIO_WATCH_FEATURES_SERVICE,
    CASIO_PHONE_ALERT_STATUS_SERVICE,
    CASIO_CURRENT_TIME_SERVICE,
    CASIO_IMMEDIATE_ALERT_SERVICE,
    CASIO_ALERT_NOTIFICATION_SERVICE,
    CASIO_VIRTUAL_SERVER_SERVICE,
}
