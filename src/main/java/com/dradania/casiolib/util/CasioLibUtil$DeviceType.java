/*
 * Maps an advertised device name to a watch model and exposes fixed per-model flags that the
 * connection code reads to decide which servers to start and how to check the link. Each constant
 * passes its twelve values positionally in the order listed above the constants, so a new model
 * must keep that order exactly. getDeviceType picks a model by name suffix in declaration order.
 */
package com.dradania.casiolib.util;

/**
 * Watch models and their per-model settings.<br>
 * A watch is recognised by its advertised device name, which ends with the model name
 * (e.g. "CASIO GBD-100").
 * <ul>
 * <li>Part-time link models (all of these) connect for a job and drop the link again: they get no
 * incoming call, calendar or full-link time adjustment server, and a lost link ends find me.</li>
 * <li>GBD_100 and GBX_100 stay connected (part-time link and always connect): they use the
 * notification manager, the schedule timer and the always-connect time adjustment, and send
 * activity / GPS logs.</li>
 * <li>CASIO_EQB_500 and GPW_2000 get the extend connecting server, which cancels its scheduled
 * extension task on traffic (none is scheduled), and check the link with the short Tx Power
 * polling.</li>
 * </ul>
 */
public enum CasioLibUtil$DeviceType {
    // model name, module id, service size, short Tx Power read, part-time link,
    // part-time link and always connect, email check from watch, analytics data,
    // extend connecting server, notification manager server, schedule timer server, app control
    CASIO_EQB_500("EQB-500", null, 5, true, true, false, false, false, true, false, false, false),
    GPW_2000("GPW-2000", null, 5, true, true, false, false, false, true, false, false, false),
    /**
     * GBD_100 and GBX_100 share module id 3481, so their resume data for log transfers falls under
     * the same key.
     */
    GBD_100("GBD-100", "3481", 3, false, true, true, false, false, false, true, true, true),
    GBX_100("GBX-100", "3481", 3, false, true, true, false, false, false, true, true, true),
    /**
     * MODID_TEST_5501 keys resume data with module id 5501 but has every flag except part-time
     * link off.
     */
    MODID_TEST_5501("TEST-5501", "5501", 3, false, true, false, false, false, false, false, false, false);

    private final String mModelName;
    private final String mModuleId;
    private final int mServiceSize;
    private final boolean mUseShortReadTxPower;
    private final boolean mPartTimeLink;
    private final boolean mPartTimeLinkAndAlwaysConnect;
    private final boolean mTriggerEmailCheckFromWatch;
    private final boolean mUseGoogleAnalyticsData;
    private final boolean mEnableExtendConnectingServer;
    private final boolean mUseNotificationManagerServer;
    private final boolean mUseScheduleTimerServer;
    private final boolean mEnableAppControl;

    /**
     * Stores the values as given without checks, so a null moduleId simply makes getModuleId
     * return null.
     */
    CasioLibUtil$DeviceType(String modelName, String moduleId, int serviceSize,
                            boolean useShortReadTxPower, boolean partTimeLink,
                            boolean partTimeLinkAndAlwaysConnect, boolean triggerEmailCheckFromWatch,
                            boolean useGoogleAnalyticsData, boolean enableExtendConnectingServer,
                            boolean useNotificationManagerServer, boolean useScheduleTimerServer,
                            boolean enableAppControl) {
        mModelName = modelName;
        mModuleId = moduleId;
        mServiceSize = serviceSize;
        mUseShortReadTxPower = useShortReadTxPower;
        mPartTimeLink = partTimeLink;
        mPartTimeLinkAndAlwaysConnect = partTimeLinkAndAlwaysConnect;
        mTriggerEmailCheckFromWatch = triggerEmailCheckFromWatch;
        mUseGoogleAnalyticsData = useGoogleAnalyticsData;
        mEnableExtendConnectingServer = enableExtendConnectingServer;
        mUseNotificationManagerServer = useNotificationManagerServer;
        mUseScheduleTimerServer = useScheduleTimerServer;
        mEnableAppControl = enableAppControl;
    }

    /**
     * Returns the model whose name ends the given device name.
     *
     * @param deviceName advertised device name, nullable
     * @return the model, or null if unknown
     */
    public static CasioLibUtil$DeviceType getDeviceType(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        // values() is in declaration order and the first suffix match wins; e.g. "CASIO GBX-100"
        // fails EQB-500, GPW-2000 and GBD-100 and returns GBX_100, while "GBX-100 X" ends with no
        // model name and gives null.
        for (CasioLibUtil$DeviceType type : values()) {
            // endsWith is case-sensitive, so a lowercase "gbd-100" does not match.
            if (deviceName.endsWith(type.mModelName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Module id of the model (keys the resume data of log transfers); null if not known.
     */
    public String getModuleId() {
        return mModuleId;
    }

    /**
     * Number of services a complete service discovery finds on this model: GAP, Tx Power and the
     * watch features service, plus Immediate Alert and the current time service on the models that
     * have no all-features characteristic.
     */
    public int getServiceSize() {
        return mServiceSize;
    }

    /**
     * True only for CASIO_EQB_500 and GPW_2000.
     */
    public boolean isUseShortReadTxPower() {
        return mUseShortReadTxPower;
    }

    /**
     * True for every model listed.
     */
    public boolean isPartTimeLink() {
        return mPartTimeLink;
    }

    /**
     * True only for GBD_100 and GBX_100.
     */
    public boolean isPartTimeLinkAndAlwaysConnect() {
        return mPartTimeLinkAndAlwaysConnect;
    }

    /**
     * False for every model.
     */
    public boolean isTriggerEmailCheckFromWatch() {
        return mTriggerEmailCheckFromWatch;
    }

    /**
     * False for every model.
     */
    public boolean isUseGoogleAnalyticsData() {
        return mUseGoogleAnalyticsData;
    }

    /**
     * True only for CASIO_EQB_500 and GPW_2000.
     */
    public boolean enableExtendConnectingServer() {
        return mEnableExtendConnectingServer;
    }

    /**
     * True only for GBD_100 and GBX_100.
     */
    public boolean isUseNotificationManagerServer() {
        return mUseNotificationManagerServer;
    }

    /**
     * True only for GBD_100 and GBX_100.
     */
    public boolean isUseScheduleTimerServer() {
        return mUseScheduleTimerServer;
    }

    /**
     * True only for GBD_100 and GBX_100.
     */
    public boolean isEnableAppControl() {
        return mEnableAppControl;
    }
}
