/*
 * Reads and validates the correction-info settings CSV for S-class watch data. The first line is a
 * header, and each later line holds eight comma-separated columns: two file-name/checksum pairs, a
 * data length, two acceptor values and an enable flag. checkFile verifies a file by comparing its
 * first data row against the header. The load overloads open a reader from assets, a local file or
 * a given File, then delegate to the private load(FileReader), which returns the first data row
 * that parses. Each public entry point closes its reader in finally and reports failure as false
 * or null rather than throwing.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * SOTB系 機種S級Watchファイル設定（訂正情報）管理クラス.
 *
 */
public final class SotbWatchSoftSetting {

    private static final int MIN_LENGTH = 7;
    /**
     * Column positions within a comma-separated row; a row needs more than INDEX_ENABLE tokens, so
     * at least eight, to be accepted.
     */
    private static final int INDEX_FILE_NAME_AREA_0 = 0;
    private static final int INDEX_CHECK_SUM_AREA_0 = 1;
    private static final int INDEX_FILE_NAME_AREA_1 = 2;
    private static final int INDEX_CHECK_SUM_AREA_1 = 3;
    private static final int INDEX_DATA_LENGTH = 4;
    private static final int INDEX_ACCEPTOR_1 = 5;
    private static final int INDEX_ACCEPTOR_2 = 6;
    private static final int INDEX_ENABLE = 7;
    private final String mFileNameArea0;
    private final String mCheckSumArea0;
    private final String mFileNameArea1;
    private final String mCheckSumArea1;
    /**
     * Held as long because load decodes it with Long.decode, while checkFile compares the same
     * column as an int.
     */
    private final long mDataLength;
    private final int mAcceptor1;
    private final int mAcceptor2;
    private final boolean mEnable;

    /**
     * Built only by load(FileReader), from one fully parsed data row.
     */
    private SotbWatchSoftSetting(final String fileNameArea0,
                                 final String checkSumArea0,
                                 final String fileNameArea1,
                                 final String checkSumArea1,
                                 final long dataLength,
                                 final int acceptor1,
                                 final int acceptor2,
                                 final boolean enable) {
        mFileNameArea0 = fileNameArea0;
        mCheckSumArea0 = checkSumArea0;
        mFileNameArea1 = fileNameArea1;
        mCheckSumArea1 = checkSumArea1;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    public String getFileNameArea0() {
        return mFileNameArea0;
    }

    public String getCheckSumArea0() {
        return mCheckSumArea0;
    }

    public String getFileNameArea1() {
        return mFileNameArea1;
    }

    public String getCheckSumArea1() {
        return mCheckSumArea1;
    }

    public long getDataLength() {
        return mDataLength;
    }

    public int getAcceptor1() {
        return mAcceptor1;
    }

    public int getAcceptor2() {
        return mAcceptor2;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * 設定ファイルの内容をヘッダー行と照合する.
     * @param file 設定ファイル
     * @return 照合に成功したらtrue
     */
    public static boolean checkFile(final File file) {
        // Returns true only when the first data row matches the header. A missing file, an empty
        // or header-only file, a short row, a non-numeric value or an IOException all give false.
        if (!file.exists()) {
            Log.w(Tag.OTHER, "SotbWatchSoftSetting#checkFile() file is not found.");
            return false;
        }
        // NO_DATA survives when the loop ends without reaching a data row, for example a
        // header-only file. It also survives when an IOException is caught, and both cases map to
        // false.
        CheckFileResult checkFileResult = CheckFileResult.NO_DATA;

        FileReader reader = null;
        // Declared outside the try so the NumberFormatException handler can log the offending
        // line.
        String line = null;
        try {
            reader = FileReader.createFromFile(file);
            boolean isFirst = true;

            //ヘッダー行の各値
            final int[] headerValues = new int[INDEX_ENABLE + 1];
            String headerCheckSumArea0 = null;
            String headerCheckSumArea1 = null;

            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                final String[] tokens = line.split(",");
                // String.split drops trailing empty strings, so a line ending in empty columns
                // also counts as too short here.
                if (tokens.length <= INDEX_ENABLE) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    checkFileResult = CheckFileResult.FORMAT_ERR;
                    break;
                }
                //１行目はヘッダー行
                if (isFirst) {
                    isFirst = false;
                    // In the header, the file-name columns are decimal lengths, not names: a value
                    // of 12 requires the data row's file name in that area to be exactly 12
                    // characters long.
                    headerValues[INDEX_FILE_NAME_AREA_0] = Integer.parseInt(tokens[INDEX_FILE_NAME_AREA_0]);
                    headerCheckSumArea0 = tokens[INDEX_CHECK_SUM_AREA_0];
                    headerValues[INDEX_FILE_NAME_AREA_1] = Integer.parseInt(tokens[INDEX_FILE_NAME_AREA_1]);
                    headerCheckSumArea1 = tokens[INDEX_CHECK_SUM_AREA_1];
                    // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so a
                    // header value 0x10 and a data-row value 16 compare equal as 16.
                    headerValues[INDEX_DATA_LENGTH] = Integer.decode(tokens[INDEX_DATA_LENGTH]);
                    headerValues[INDEX_ACCEPTOR_1] = Integer.decode(tokens[INDEX_ACCEPTOR_1]);
                    headerValues[INDEX_ACCEPTOR_2] = Integer.decode(tokens[INDEX_ACCEPTOR_2]);
                    headerValues[INDEX_ENABLE] = Integer.decode(tokens[INDEX_ENABLE]);
                    continue;
                }

                final int dataLength = Integer.decode(tokens[INDEX_DATA_LENGTH]);
                final int acceptor1 = Integer.decode(tokens[INDEX_ACCEPTOR_1]);
                final int acceptor2 = Integer.decode(tokens[INDEX_ACCEPTOR_2]);
                final int enable = Integer.decode(tokens[INDEX_ENABLE]);

                // The non-short-circuit & evaluates all eight comparisons. Checksums must match
                // the header text exactly, while the numeric fields compare by decoded value.
                final boolean isValid = (headerValues[INDEX_FILE_NAME_AREA_0] == tokens[INDEX_FILE_NAME_AREA_0].length())
                        & (headerCheckSumArea0 != null && headerCheckSumArea0.equals(tokens[INDEX_CHECK_SUM_AREA_0]))
                        & (headerValues[INDEX_FILE_NAME_AREA_1] == tokens[INDEX_FILE_NAME_AREA_1].length())
                        & (headerCheckSumArea1 != null && headerCheckSumArea1.equals(tokens[INDEX_CHECK_SUM_AREA_1]))
                        & (headerValues[INDEX_DATA_LENGTH] == dataLength)
                        & (headerValues[INDEX_ACCEPTOR_1] == acceptor1)
                        & (headerValues[INDEX_ACCEPTOR_2] == acceptor2)
                        & (headerValues[INDEX_ENABLE] == enable);

                // Only the first data row is checked; later rows are never read.
                checkFileResult = isValid ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
                break;
            }
        } catch (final NumberFormatException e) {
            Log.w(Tag.OTHER, "Unknown value:" + line, e);
            checkFileResult = CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        final boolean ret = (checkFileResult == CheckFileResult.SUCCESS);
        Log.d(Tag.OTHER, "SotbWatchSoftSetting#checkFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkFileResult);
        return ret;
    }

    /**
     * @param context コンテキスト
     * @param isPreset プリセットファイルならtrue
     * @param type デバイス
     * @return SotbWatchSoftSetting
     */
    public static SotbWatchSoftSetting load(final Context context, final boolean isPreset, final DeviceType type) {
        // A downloaded file that does not exist yields null without an exception. A preset is
        // opened from assets, and a failure to open it is logged and gives null.
        SotbWatchSoftSetting ret = null;
        final File file = SotbWatchSoft.SETTING.getLocalFile(context, isPreset, type);

        FileReader reader = null;
        try {
            if (isPreset) {
                // The File serves only to build the relative asset path for the preset lookup.
                reader = FileReader.createFromAssets(context, file.getPath());
            } else {
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                }
            }
            if (reader != null) {
                ret = load(reader);
            }
        } catch (final IOException e) {
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return ret;
    }

    /**
     * Opens the given path without an existence check; any IOException is logged and null is
     * returned.
     */
    public static SotbWatchSoftSetting load(final File file) {
        SotbWatchSoftSetting ret = null;
        FileReader reader = null;

        try {
            reader = FileReader.createFromFile(file);
            ret = load(reader);
        } catch (final IOException e) {
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return ret;
    }

    /**
     * 設定ファイルからSotbWatchSoftSettingを作成する.
     * @param reader 設定ファイルReader
     * @return SotbWatchSoftSetting
     * @throws IOException IOException
     */
    private static SotbWatchSoftSetting load(final FileReader reader) throws IOException {
        // Returns the first data row that has at least eight columns and decodable numbers. The
        // header and malformed rows are skipped, and null means no row qualified.
        SotbWatchSoftSetting ret = null;
        //１行目はヘッダーなので読み飛ばす
        boolean isFirst = true;
        while (true) {
            final String line = reader.readLine();
            if (line == null) {
                break;
            }
            //１行目はヘッダーなので読み飛ばす
            if (isFirst) {
                isFirst = false;
                continue;
            }
            final String[] tokens = line.split(",");
            if (tokens.length <= INDEX_ENABLE) {
                Log.w(Tag.OTHER, "Unknown value:" + line);
                // Skipping instead of failing lets a later well-formed row still be used, unlike
                // checkFile, which rejects the file at the first short row.
                continue;
            }
            //各値を取得
            final String fileNameArea0 = tokens[INDEX_FILE_NAME_AREA_0];
            final String checkSumArea0 = tokens[INDEX_CHECK_SUM_AREA_0];
            final String fileNameArea1 = tokens[INDEX_FILE_NAME_AREA_1];
            final String checkSumArea1 = tokens[INDEX_CHECK_SUM_AREA_1];
            final String dataLengthStr = tokens[INDEX_DATA_LENGTH];
            final String acceptor1Str = tokens[INDEX_ACCEPTOR_1];
            final String acceptor2Str = tokens[INDEX_ACCEPTOR_2];
            final String enableStr = tokens[INDEX_ENABLE];

            try {
                //値を数値に変換
                final long dataLength = Long.decode(dataLengthStr);
                final int acceptor1 = Integer.decode(acceptor1Str);
                final int acceptor2 = Integer.decode(acceptor2Str);
                final int enableInt = Integer.decode(enableStr);
                // Any nonzero value, such as 1 or 0x2, enables; only a value decoding to 0
                // disables.
                final boolean enable = (enableInt != 0);

                //インスタンス生成
                ret = new SotbWatchSoftSetting(fileNameArea0, checkSumArea0, fileNameArea1, checkSumArea1, dataLength, acceptor1, acceptor2, enable);
                break;
            } catch (final NumberFormatException e) {
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }
        }
        return ret;
    }
}
