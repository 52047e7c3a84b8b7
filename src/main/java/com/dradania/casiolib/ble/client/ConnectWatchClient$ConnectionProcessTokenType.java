/*
 * Enumerates the kinds of connection process token, each with a log tag and two flags. Class-based
 * entries use the class's simple name as their tag, and runOnOnlyForeground appends "_Fg". So
 * BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND gets the tag
 * BleConfigurationAirDataSequence_Fg. Tags are not unique: both WATCH_DATA_WRITER entries are
 * tagged WatchDataWriter.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;

public enum ConnectWatchClient$ConnectionProcessTokenType {
    /**
     * String-based entries, like this one and the two CLIENT_WRITE entries, use the given literal
     * as their tag.
     */
    APP_SETTING("AppSetting", false, false),
    CITY_READER_WRITER(CityReaderWriter.class, true, false),
    TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT(TimeAdjustmentServerForAlwaysConnect.class, false, false),
    CONVOY_DATA_RECEIVE_SERVER(ConvoyDataReceiveServer.class, false, false),
    BLE_CONFIGURATION_AIR_DATA_SEQUENCE(BleConfigurationAirDataSequence.class, false, false),
    BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND(BleConfigurationAirDataSequence.class, false, true),
    WATCH_DATA_WRITER(WatchDataWriter.class, false, false),
    WATCH_DATA_WRITER_FOR_TIDE(WatchDataWriter.class, true, false),
    WATCH_DATA_FOR_LOG_RECEIVER(WatchDataForLogReceiver.class, false, false),
    WATCH_DATA_FOR_QW3475_LOG_RECEIVER(WatchDataForQW3475LogReceiver.class, false, false),
    SCHEDULE_TIMER_SERVER(ScheduleTimerServer.class, true, false),
    NOTIFICATION_MANAGER_SERVER(NotificationManagerServer.class, false, false),
    CLIENT_WRITE_CHARACTERISTIC("CLIENT_WRITE_CHARACTERISTIC", true, false),
    CLIENT_WRITE_CCCD("CLIENT_WRITE_CCCD", true, false);
    
    final boolean mRunOnAppSetting;
    final boolean mRunOnOnlyForeground;
    final String mTag;

    ConnectWatchClient$ConnectionProcessTokenType(Class cls, boolean runOnAppSetting, boolean runOnOnlyForeground) {
        // Delegates to the string constructor, so the _Fg suffix rule applies to both kinds of
        // entry.
        this(cls.getSimpleName(), runOnAppSetting, runOnOnlyForeground);
    }

    ConnectWatchClient$ConnectionProcessTokenType(String tag, boolean runOnAppSetting, boolean runOnOnlyForeground) {
        if (runOnOnlyForeground) {
            tag = tag + "_Fg";
        }
        this.mTag = tag;
        this.mRunOnAppSetting = runOnAppSetting;
        this.mRunOnOnlyForeground = runOnOnlyForeground;
    }
}
