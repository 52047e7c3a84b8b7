/*
 * Immutable value holding the GPS - UTC offset now and after the next update, plus that update's
 * date; callers read it only through the getters.
 */
package com.dradania.casiolib.airdata.dstinfo;

/**
 * Leap second information for the watch: the GPS - UTC difference in seconds now and after the
 * next update, and the date of that update (year e.g. 2017, month 1-12, day 1-31, UTC).
 */
public class LeapSecond {

    private final int mCurrentLeapSecond;
    /**
     * Equals mCurrentLeapSecond when no change is pending, as in the record DstInfo builds.
     */
    private final int mNextLeapSecond;
    private final int mNextUpdateYear;
    private final int mNextUpdateMonth;
    private final int mNextUpdateDay;

    /**
     * Values are stored exactly as given; the month and day are not checked against the 1-12 and
     * 1-31 ranges.
     */
    public LeapSecond(int currentLeapSecond, int nextLeapSecond,
                      int nextUpdateYear, int nextUpdateMonth, int nextUpdateDay) {
        mCurrentLeapSecond = currentLeapSecond;
        mNextLeapSecond = nextLeapSecond;
        mNextUpdateYear = nextUpdateYear;
        mNextUpdateMonth = nextUpdateMonth;
        mNextUpdateDay = nextUpdateDay;
    }

    public int getCurrentLeapSecond() {
        return mCurrentLeapSecond;
    }

    public int getNextLeapSecond() {
        return mNextLeapSecond;
    }

    public int getNextUpdateYear() {
        return mNextUpdateYear;
    }

    public int getNextUpdateMonth() {
        return mNextUpdateMonth;
    }

    public int getNextUpdateDay() {
        return mNextUpdateDay;
    }
}
