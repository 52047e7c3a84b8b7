/*
 * Holds the single leap second record of the air data; it is built once with the object and the
 * same instance is always returned.
 */
package com.dradania.casiolib.airdata.dstinfo;

/**
 * DST part of the air data.
 */
public class DstInfo {

    /**
     * GPS - UTC has been 18 s since 2017-01-01 and no change is announced, so the next value equals
     * the current one and the date is the one of the last change.
     */
    private final LeapSecond mLeapSecond = new LeapSecond(18, 18, 2017, 1, 1);

    public LeapSecond getLeapSecond() {
        return mLeapSecond;
    }
}
