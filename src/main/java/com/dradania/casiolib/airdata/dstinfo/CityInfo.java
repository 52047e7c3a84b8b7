/*
 * Pairs a city name with a TimeZone and answers two questions for the watch: the standard offset
 * in whole minutes, and whether DST applies at a given instant.
 */
package com.dradania.casiolib.airdata.dstinfo;

import com.dradania.casiolib.util.CasioLibUtil$DeviceType;

import java.util.Date;
import java.util.TimeZone;

/**
 * A city with its time zone. The DST rules are the ones of the {@link TimeZone}; they are the same
 * for every watch model.
 */
public class CityInfo {

    private final String mCity;
    private final TimeZone mTimeZone;

    /**
     * @param city     city name, nullable
     * @param timeZone time zone of the city
     */
    public CityInfo(String city, TimeZone timeZone) {
        mCity = city;
        mTimeZone = timeZone;
    }

    /**
     * @return city name, or null if not known
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Standard time offset from UTC in minutes.
     *
     * @param deviceType watch model, nullable
     */
    public int getTimeZone(CasioLibUtil$DeviceType deviceType) {
        // The raw offset in milliseconds is divided by 60,000 with truncation, and it never
        // includes DST; for example UTC+5:30 gives 19,800,000 / 60,000 = 330, and UTC-5 gives
        // -300.
        return mTimeZone.getRawOffset() / (60 * 1000);
    }

    /**
     * Whether DST is in effect in the city at the given time.
     *
     * @param utcMillis  time (UTC milliseconds)
     * @param deviceType watch model, nullable
     */
    public boolean isSummerTime(long utcMillis, CasioLibUtil$DeviceType deviceType) {
        return mTimeZone.inDaylightTime(new Date(utcMillis));
    }
}
