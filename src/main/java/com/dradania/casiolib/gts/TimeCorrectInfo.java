/*
 * Supplies the library's current time and calendars. The instance methods give the corrected time,
 * which here is just System.currentTimeMillis. The static helpers build calendars in UTC or in the
 * default time zone. currentCalendar combines the two: it reads the time, then places it in the
 * default zone.
 */
package com.dradania.casiolib.gts;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The corrected clock. No time server is used, so the corrected time is the device time.
 */
public class TimeCorrectInfo {

    /**
     * Built eagerly at class load. It holds no state, so every caller shares this one instance.
     */
    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    private TimeCorrectInfo() {
    }

    public static TimeCorrectInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Corrected current time in milliseconds (UTC).
     */
    public long currentTimeMillis() {
        return getDeviceCurrentTimeMillis();
    }

    /**
     * Corrected current time in the default time zone.
     */
    public Calendar currentCalendar() {
        return getCommonCalendar(currentTimeMillis());
    }

    /**
     * New Gregorian calendar in UTC, independent of the user's locale, at the device time.
     */
    public static Calendar getCommonCalendarUTC() {
        // Locale.ENGLISH fixes the week rules, such as the first day of the week, so week fields
        // do not shift with the user's locale. A new GregorianCalendar starts at the current
        // device time.
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
    }

    /**
     * New Gregorian calendar in UTC, independent of the user's locale, at the given time.
     */
    public static Calendar getCommonCalendarUTC(long time) {
        Calendar calendar = getCommonCalendarUTC();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * New Gregorian calendar in the default time zone, independent of the user's locale, at the
     * device time.
     */
    public static Calendar getCommonCalendar() {
        // The default time zone is read on each call, so a zone change applies to every calendar
        // made afterwards.
        return new GregorianCalendar(TimeZone.getDefault(), Locale.ENGLISH);
    }

    private static Calendar getCommonCalendar(long time) {
        Calendar calendar = getCommonCalendar();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Calendar in the default time zone at the given device time.
     */
    public static Calendar getDeviceCalendar(long time) {
        // Calendar.getInstance uses the default locale as well as the default zone, so unlike the
        // common calendars its week fields follow the user's settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Device (uncorrected) current time in milliseconds.
     */
    public static long getDeviceCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
