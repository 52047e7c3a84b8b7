/*
 * Holds stateless static helpers: hex conversion of byte arrays, UTF-8 encoding with a byte limit
 * for watch text, calendar formatting and a today check on the corrected clock, package lookups,
 * and a set of fixed answers about how the BLE connection is run, most of which return a constant.
 * Nothing is cached, so each call does its own work.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Library helpers and the platform policy of the BLE connection.
 */
public final class CasioLibUtil {

    /**
     * Wait before the bond is created from the API while pairing on connect.
     */
    private static final long WAIT_TIME_FOR_PAIRING = 5000;

    private CasioLibUtil() {
    }

    /**
     * Hex string of the bytes, separated by spaces (e.g. "01 a0 ff"). Null gives "null".
     */
    public static String toHaxString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF turns the signed byte into 0 to 255 before formatting, so byte -1
            // prints as "ff" rather than a sign-extended value; Locale.ENGLISH keeps ASCII digits.
            sb.append(String.format(Locale.ENGLISH, "%02x", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex string of the bytes without separators (e.g. "01a0ff").
     */
    public static String toHaxStringNoSpace(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // A null array throws NullPointerException here, unlike toHaxString.
        for (byte b : data) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex string made by {@link #toHaxStringNoSpace(byte[])}.
     */
    public static byte[] toByteArrayFromHaxStringNoSpace(String hex) {
        // Two characters make one byte, so an odd trailing character is dropped: "abc" gives one
        // byte from "ab".
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // parseInt yields 0 to 255 and the cast wraps values above 127, e.g. "ff" gives 255
            // and then byte -1; a non-hex pair throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Date and time of the calendar in its own time zone, for logs.
     */
    public static String toString(Calendar calendar) {
        if (calendar == null) {
            return "null";
        }
        // A new formatter each call, as SimpleDateFormat keeps mutable state; Z prints the offset
        // such as "+0900".
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z", Locale.ENGLISH);
        // Formatting uses the calendar's zone, not the device default, so the printed time matches
        // what the calendar holds.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Text bytes for the watch (UTF-8).
     */
    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Text bytes for the watch (UTF-8), cut to at most maxLength bytes without splitting a
     * character.
     */
    public static byte[] getBytes(String text, int maxLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int index = 0;
        // Walks by code point so a surrogate pair is encoded as one four-byte character rather
        // than two broken halves.
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            byte[] bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
            // Stops at the first character that would pass the limit, even if a later shorter one
            // would fit; e.g. "aé€" with maxLength 4 keeps "a" (1 byte) and "é" (2) and stops at
            // "€" (3), giving 3 bytes. A limit of 0 or less gives an empty array.
            if (out.size() + bytes.length > maxLength) {
                break;
            }
            out.write(bytes, 0, bytes.length);
            index += Character.charCount(codePoint);
        }
        return out.toByteArray();
    }

    /**
     * Label of the installed application, or the package name if it has none or is not found.
     */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? packageName : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Version name of this application ("" if it has none).
     */
    public static String getApplicationVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * An internal (pre-alpha) build is a debuggable build.
     */
    public static boolean isPreAlphaApplication(Context context) {
        // FLAG_DEBUGGABLE follows the manifest's debuggable attribute, so release builds give
        // false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the time falls on today, on the corrected clock in the default time zone.
     */
    public static boolean isTodayOnGtsTime(long time) {
        Calendar today = TimeCorrectInfo.getInstance().currentCalendar();
        Calendar calendar = TimeCorrectInfo.getCommonCalendar();
        calendar.setTimeInMillis(time);
        // Year and day of year are both compared, so the same date in another year is not today.
        return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Reconnecting through {@link android.bluetooth.BluetoothGatt#connect()} is not used; every
     * connect opens a new GATT.
     */
    public static boolean isNeedCallReconnectApi() {
        return false;
    }

    /**
     * The high connection priority is requested on connect for a bonded watch.
     */
    public static boolean isCallConnectionPriorityOnConnect(Context context, CasioLibUtil$DeviceType deviceType,
                                                            int bondState, boolean isConnectedAfterBoot) {
        // Only BOND_BONDED gives true; BOND_NONE and BOND_BONDING give false.
        return bondState == BluetoothDevice.BOND_BONDED;
    }

    public static boolean isEnableCallRemoveBondApi(Context context) {
        return true;
    }

    /**
     * The watch is asked to drop the link through Setting for BLE.
     */
    public static boolean isUseSettingForBleForDisconnect() {
        return true;
    }

    /**
     * Known watch models pair on connect.
     */
    public static boolean isPairingOnConnect(Context context, CasioLibUtil$DeviceType deviceType) {
        // An unrecognised watch, for which getDeviceType returned null, is connected without
        // pairing.
        return deviceType != null;
    }

    /**
     * The GATT cache is refreshed when a disconnected link had not found all services.
     */
    public static boolean isCallRefreshOnDisconnect(Context context) {
        return true;
    }

    public static boolean isWaitFirstWriteOnBluetoothChanged() {
        return false;
    }

    public static boolean isEnableCallCreateBondApi() {
        return true;
    }

    public static boolean isCallPairingOnConnect(Context context) {
        return true;
    }

    /**
     * Wait time for pairing in milliseconds.
     */
    public static long getWaitTimeForPairing(Context context) {
        // The same 5000 ms for every context.
        return WAIT_TIME_FOR_PAIRING;
    }
}
