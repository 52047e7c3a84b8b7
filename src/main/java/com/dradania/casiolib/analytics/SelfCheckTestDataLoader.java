/*
 * Reads a comma-separated test file from external storage and merges its rows into one watch's
 * stored status records in the DB. load calls the context-taking loadTestData, which finds the
 * file through a string resource, opens it and passes the reader to the reader-taking overload.
 * That overload turns each data row into a StatusInfo dated a given number of days before the
 * current UTC day. load then clears the digital attention data on the device's stored records,
 * overwrites records whose date matches a row, appends rows with new dates, and writes the whole
 * list back in one call. The class holds no state, and the column positions are fixed constants.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 外部テキストからＤＡデータを読み込んでＤＢに登録する<br/>
 */
public class SelfCheckTestDataLoader {

    /**
     * Private so the class is used only through its static methods.
     */
    private SelfCheckTestDataLoader() {
    }

    // 基準日(UTCのカレンダ) からの日付の差
    private static final int INDEX_BEFORE_DATE                                       = 0;
    // 充電電力
    private static final int INDEX_CHARGE_POWER                                      = 1;
    // バッテリーピーク
    private static final int INDEX_BATTERY_PEAK                                      = 2;
    // 休止時間
    private static final int INDEX_SLEEP_TIME                                        = 3;
    // ライト点灯回数
    private static final int INDEX_LIGHT_COUNT                                       = 4;
    // ブザー点灯回数
    private static final int INDEX_BUZZER_COUNT                                      = 5;
    // 潮位計算回数
    private static final int INDEX_TIDE_CALC_COUNT                                   = 6;
    // 秒針位置調整検出の最大値
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE     = 7;
    // 秒針位置自動検出の極性エラー
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR = 8;
    // 秒針位置自動検出の歯車エラー
    private static final int INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR    = 9;
    // 分針位置自動検出の最大値
    private static final int INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE     = 10;
    // 分針位置自動検出の歯車エラー
    private static final int INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR    = 11;
    // パルスコントローラーエラー
    private static final int INDEX_PULSE_CONTROLLER_ERROR                            = 12;
    // 最少カラム数
    private static final int MIN_LENGTH = 13;

    /**
     * ＤＡデータを読み込んでＤＢ登録する<br/>
     * @param context コンテキスト
     * @param device 対象の時計
     * @return true:ＤＢ登録成功 false:テストデータ読み込み失敗
     */
    public static boolean load(Context context, BluetoothDevice device) {
        // Null means the file is missing or reading failed, and the DB is left untouched. A file
        // holding only the header line gives an empty list, so the clearing below still runs and
        // the cleared records are written back.
        List<WatchInfo.StatusInfo> attList = loadTestData(context);
        if (attList==null) {
            return false;
        }
        CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        // Passes 0 and Integer.MAX_VALUE as the bounds of the request for this device's stored
        // records.
        List<WatchInfo.StatusInfo> statusList =
                helper.getWatchStatusList(device, 0, Integer.MAX_VALUE);
        // Clearing every stored record before the merge means a stored date with no row in the
        // file is written back without its DA values.
        for (WatchInfo.StatusInfo num : statusList) {
            //　読み込んだＤＡデータに合わせてクリア
            num.clearDigitalAttentionData();
        }
        for (WatchInfo.StatusInfo num : attList) {
            // 日付が同じものがないか探す
            WatchInfo.StatusInfo exist = null;
            // Linear search on the int date key. Rows appended at 92 join statusList, so if the
            // file has two rows for the same day, the second finds the first and overwrites it:
            // the last row wins.
            for (WatchInfo.StatusInfo num2 : statusList) {
                if (num.getDate() == num2.getDate()) {
                    exist = num2;
                    break;
                }
            }
            if (exist == null) {
                // 同じものはなかった
                statusList.add(num);
            } else {
                // Copies every DA field from the file row, whether or not that row set it. A blank
                // column therefore carries whatever a freshly built StatusInfo holds into the
                // stored record.
                exist.setChargePowerDa(num.getChargePowerDa());
                exist.setBatteryPeak(num.getBatteryPeak());
                exist.setSleepTime(num.getSleepTime());
                exist.setLightCount(num.getLightCount());
                exist.setBuzzerCount(num.getBuzzerCount());
                exist.setTideCalcCount(num.getTideCalcCount());
                exist.setSecondHandPositionAutoDetectionMaxValue(
                        num.getSecondHandPositionAutoDetectionMaxValue());
                exist.setSecondHandPositionAutoDetectionPolarityError(
                        num.isSecondHandPositionAutoDetectionPolarityError());
                exist.setSecondHandPositionAutoDetectionGearError(
                        num.isSecondHandPositionAutoDetectionGearError());
                exist.setMinuteHandPositionAutoDetectionMaxValue(
                        num.getMinuteHandPositionAutoDetectionMaxValue());
                exist.setMinuteHandPositionAutoDetectionGearError(
                        num.isMinuteHandPositionAutoDetectionGearError());
                exist.setPulseControllerError(
                        num.isPulseControllerError());
            }
        }
        // Writes the full merged list, including the stored records the file did not touch, which
        // now have only their cleared DA data.
        helper.insertOrUpdateWatchStatusList(device, statusList);
        return true;
    }

    /**
     * Lombok lets checked exceptions that the catch below does not handle leave the method without
     * a throws clause.
     */
    @SneakyThrows
    private static List<WatchInfo.StatusInfo> loadTestData(Context context) {

        String fileName = context.getString(R.string.self_check_test_file_name);
        // The resource supplies a name that is resolved against the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "[DA] not found test file: " + file.getAbsolutePath());
            return null;
        }

        FileReader reader = null;
        List<WatchInfo.StatusInfo> list = null;
        try {
            reader = FileReader.createFromFile(file);
            // The list is assigned only after the whole file has been parsed, so an IOException
            // partway through discards every row and the method returns null.
            list = loadTestData(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // Closes the reader on both the success path and the failure path. A reader that
            // failed to open is still null here.
            if (reader!=null) {
                reader.close();
            }
        }
        return list;
    }


    private static List<WatchInfo.StatusInfo> loadTestData(
            FileReader reader) throws IOException {
        List<WatchInfo.StatusInfo> list = new ArrayList<WatchInfo.StatusInfo>();

        // 基準日
        Calendar now = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // The first line is always treated as a header and skipped, even if it holds data.
        boolean first = true;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (first) {
                // 最初の行はスキップ
                first = false;
                continue;
            }

            // String.split drops trailing empty strings, so "3,10,,,,,,,,,,," yields only 2
            // columns. Arrays.copyOf pads them to 13 with nulls, and TextUtils.isEmpty treats null
            // and "" alike, so both mean "not given". Columns past index 12 are ignored.
            String[] columns = line.split(",");
            // 最低カラム数に満たない場合は null で補完
            String[] columnsAddenda = columns.length < MIN_LENGTH ?
                    Arrays.copyOf(columns, MIN_LENGTH) :
                    columns;
            String beforeDateStr                         = columnsAddenda[INDEX_BEFORE_DATE];
            String chargePowerStr                        = columnsAddenda[INDEX_CHARGE_POWER];
            String batteryPeakStr                        = columnsAddenda[INDEX_BATTERY_PEAK];
            String sleepTimeStr                          = columnsAddenda[INDEX_SLEEP_TIME];
            String lightCountStr                         = columnsAddenda[INDEX_LIGHT_COUNT];
            String buzzerCountStr                        = columnsAddenda[INDEX_BUZZER_COUNT];
            String tideCalcCountStr                      = columnsAddenda[INDEX_TIDE_CALC_COUNT];
            String secondHandPositionAutoDetectionMaxValueStr      = columnsAddenda[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE];
            String secondHandPositionAutoDetectionPolarityErrorStr = columnsAddenda[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR];
            String secondHandPositionAutoDetectionGearErrorStr     = columnsAddenda[INDEX_SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR];
            String minuteHandPositionAutoDetectionMaxValueStr      = columnsAddenda[INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE];
            String minuteHandPositionAutoDetectionGearErrorStr     = columnsAddenda[INDEX_MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR];
            String pulseControllerErrorStr                         = columnsAddenda[INDEX_PULSE_CONTROLLER_ERROR];

            try {
                // The day offset is required. A blank or padded column makes parseInt throw
                // NumberFormatException, which is caught at 262, so the row is skipped.
                // Surrounding spaces such as " 3" also fail to parse.
                int beforeDate  = Integer.parseInt(beforeDateStr);
                // -1 marks a blank column as unset. An explicit negative value such as "-5" is
                // treated the same way at the checks below.
                int chargePower = TextUtils.isEmpty(chargePowerStr) ?
                        -1 :
                        Integer.parseInt(chargePowerStr);
                int batteryPeak  = TextUtils.isEmpty(batteryPeakStr) ?
                        -1 :
                        Integer.parseInt(batteryPeakStr);
                int sleepTime   = TextUtils.isEmpty(sleepTimeStr) ?
                        -1 :
                        Integer.parseInt(sleepTimeStr);
                int lightCount  = TextUtils.isEmpty(lightCountStr) ?
                        -1 :
                        Integer.parseInt(lightCountStr);
                int buzzerCount = TextUtils.isEmpty(buzzerCountStr) ?
                        -1 :
                        Integer.parseInt(buzzerCountStr);
                int tideCalcCount = TextUtils.isEmpty(tideCalcCountStr) ?
                        -1 :
                        Integer.parseInt(tideCalcCountStr);
                int secondHandPositionAutoDetectionMaxValue = TextUtils.isEmpty(secondHandPositionAutoDetectionMaxValueStr) ?
                        -1 :
                        Integer.parseInt(secondHandPositionAutoDetectionMaxValueStr);
                int minuteHandPositionAutoDetectionMaxValue = TextUtils.isEmpty(minuteHandPositionAutoDetectionMaxValueStr) ?
                        -1 :
                        Integer.parseInt(minuteHandPositionAutoDetectionMaxValueStr);

                // 無効値
                if (beforeDate < 0) {
                    // A negative offset would land after the base day, so the row is logged and
                    // dropped.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // スキップ
                    continue;
                }

                // 基準日から計算
                Calendar targetCalendar = (Calendar) now.clone();
                // Each row works on a clone, so now stays the base for every row. For example, a
                // base of the 2nd with an offset of 3 rolls back into the previous month, to the
                // 30th of a 31-day month.
                targetCalendar.add(Calendar.DAY_OF_MONTH, beforeDate * -1);
                // This int date is the key that load matches against the stored records.
                int targetIntDate =
                        WatchInfo.StatusInfo.getDateFromTime(targetCalendar.getTimeInMillis());

                WatchInfo.StatusInfo elm = new WatchInfo.StatusInfo(targetIntDate);

                // Only non-negative values are set. Unset fields keep the StatusInfo constructor's
                // defaults, and those defaults are what load copies for them.
                if (chargePower >= 0) {
                    elm.setChargePowerDa(chargePower);
                }
                if (batteryPeak >= 0) {
                    elm.setBatteryPeak(batteryPeak);
                }
                if (sleepTime >= 0) {
                    elm.setSleepTime(sleepTime);
                }
                if (lightCount >= 0) {
                    elm.setLightCount(lightCount);
                }
                if (buzzerCount >= 0) {
                    elm.setBuzzerCount(buzzerCount);
                }
                if (tideCalcCount >= 0) {
                    elm.setTideCalcCount(tideCalcCount);
                }
                if (secondHandPositionAutoDetectionMaxValue >= 0) {
                    elm.setSecondHandPositionAutoDetectionMaxValue(secondHandPositionAutoDetectionMaxValue);
                }
                // Flag columns are tested only for non-empty text, so "0" or "false" still set the
                // flag to true. Only a blank column leaves it at its default.
                if (!TextUtils.isEmpty(secondHandPositionAutoDetectionPolarityErrorStr)) {
                    // 検知したときだけ
                    elm.setSecondHandPositionAutoDetectionPolarityError(true);
                }
                if (!TextUtils.isEmpty(secondHandPositionAutoDetectionGearErrorStr)) {
                    // 検知したときだけ
                    elm.setSecondHandPositionAutoDetectionGearError(true);
                }
                if (minuteHandPositionAutoDetectionMaxValue >= 0) {
                    elm.setMinuteHandPositionAutoDetectionMaxValue(minuteHandPositionAutoDetectionMaxValue);
                }
                if (!TextUtils.isEmpty(minuteHandPositionAutoDetectionGearErrorStr)) {
                    // 検知したときだけ
                    elm.setMinuteHandPositionAutoDetectionGearError(true);
                }
                if (!TextUtils.isEmpty(pulseControllerErrorStr)) {
                    // 検知したときだけ
                    elm.setPulseControllerError(true);
                }
                // A row reaches the list only if every numeric column parsed and the offset is
                // non-negative.
                list.add(elm);

            } catch (NumberFormatException e) {
                // A parse failure skips only this row, and reading continues with the next line.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        // The result may be empty but is never null, so the context-taking overload returns null
        // only when the file is missing or an IOException occurs.
        return list;
    }

}
