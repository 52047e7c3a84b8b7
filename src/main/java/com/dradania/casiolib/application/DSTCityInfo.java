/*
 * Combines a CityInfo with the watch's DST setting into the fixed-offset time zone the watch
 * currently shows for that city.
 */
package com.dradania.casiolib.application;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A watch's home time city with its DST setting.
 */
public class DSTCityInfo {

    /**
     * DST setting of a city on the watch.
     */
    public enum DSTSetting {
        OFF,
        ON,
        AUTO
    }

    /**
     * DST moves the clock by one hour.
     */
    private static final int DST_DIFF_MINUTES = 60;

    private final CityInfo mCityInfo;
    private final DSTSetting mDSTSetting;

    public DSTCityInfo(CityInfo cityInfo, DSTSetting dstSetting) {
        mCityInfo = cityInfo;
        mDSTSetting = dstSetting;
    }

    public CityInfo getCityInfo() {
        return mCityInfo;
    }

    public DSTSetting getDSTSetting() {
        return mDSTSetting;
    }

    /**
     * Time zone the watch shows now for the city: its offset, plus one hour when DST is ON, or
     * when it is AUTO and the city is in DST now.
     *
     * @param deviceType watch model, nullable
     * @return a fixed-offset time zone
     */
    public TimeZone getTimeZone(CasioLibUtil$DeviceType deviceType) {
        int offsetMinutes = mCityInfo.getTimeZone(deviceType);
        // AUTO asks the city's TimeZone about the present moment, taken from TimeCorrectInfo; OFF
        // never adds the hour.
        boolean isDst = mDSTSetting == DSTSetting.ON
                || (mDSTSetting == DSTSetting.AUTO
                && mCityInfo.isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), deviceType));
        if (isDst) {
            offsetMinutes += DST_DIFF_MINUTES;
        }
        // For example, an offset of 60 minutes with AUTO and DST in effect gives 120 minutes, so
        // 7,200,000 ms. The SimpleTimeZone has no DST rules, and a null city name becomes the ID
        // "null" through String.valueOf.
        return new SimpleTimeZone(offsetMinutes * 60 * 1000, String.valueOf(mCityInfo.getCity()));
    }
}
