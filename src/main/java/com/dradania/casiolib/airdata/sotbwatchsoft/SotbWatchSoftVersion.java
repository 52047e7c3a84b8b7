/*
 * Reads the S-class watch version CSV, whose header is followed by rows holding an integer app
 * version and a display version string. checkFile validates a file's first data row against the
 * header and returns that app version or -1. load prefers the downloaded file and falls back to
 * the preset asset, recording the file name and which source was used. The private
 * load(FileReader, ...) parses the first usable row. Readers are closed in finally on every path.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * SOTB系 機種S級Watchバージョン管理クラス.
 *
 */
public final class SotbWatchSoftVersion implements IAirDataVersion {

    private static final int MIN_LENGTH = 2;
    private static final int INDEX_APP_VERSION = 0;
    private static final int INDEX_DISP_VERSION = 1;
    private final int mAppVersion;
    private final String mDispVersion;
    private final String mFileName;
    /**
     * True when the instance came from the assets copy rather than the downloaded file.
     */
    private final boolean mUsePreset;

    private SotbWatchSoftVersion(final String fileName, final boolean isPreset, final int appVersion, final String dispVersion) {
        mFileName = fileName;
        mUsePreset = isPreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * Returns the validated app version, or -1 when the file is missing, empty, header-only,
     * short, non-numeric, mismatched or unreadable.
     */
    public static int checkFile(final File file) {
        if (!file.exists()) {
            Log.w(Tag.OTHER, "SotbWatchSoftVersion#checkFile() file is not found.");
            return -1;
        }
        int ret = -1;
        CheckFileResult checkFileResult = CheckFileResult.NO_DATA;

        FileReader reader = null;
        String line = null;
        try {
            reader = FileReader.createFromFile(file);
            //２行以上のデータがある形式
            boolean isFirst = true;

            //ヘッダー行の各値
            final int[] valueSizes = new int[MIN_LENGTH];

            String[] tokens;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // A display version containing a comma would be split into extra columns; only the
                // first two are used.
                tokens = line.split(",");
                if (tokens.length < MIN_LENGTH) {
                    Log.w(Tag.OTHER, "Unknown value:" + line);
                    checkFileResult = CheckFileResult.FORMAT_ERR;
                    break;
                }
                //１行目はヘッダー行
                if (isFirst) {
                    isFirst = false;
                    //ヘッダー行の各値を保存
                    valueSizes[INDEX_APP_VERSION] = Integer.decode(tokens[INDEX_APP_VERSION]);
                    // The header's first column is the exact app version expected in the data row,
                    // decoded so hex works. The second column is the required display-version
                    // length, parsed as plain decimal.
                    valueSizes[INDEX_DISP_VERSION] = Integer.parseInt(tokens[INDEX_DISP_VERSION]);
                    continue;
                }

                //各値情報の取得
                final int appVersionValueSize = valueSizes[INDEX_APP_VERSION];
                final int appVersionToken = Integer.decode(tokens[INDEX_APP_VERSION]);
                final int dispVersionValueSize = valueSizes[INDEX_DISP_VERSION];
                final int dispVersionToken = tokens[INDEX_DISP_VERSION].length();

                // Worked example: header 0x0102,5 and row 258,1.0.2 pass, since 0x0102 decodes to
                // 258 and 1.0.2 has 5 characters, so 258 is returned.
                final boolean isValid = ((appVersionValueSize == appVersionToken) & (dispVersionValueSize == dispVersionToken));

                if (isValid) {
                    ret = appVersionToken;
                    checkFileResult = CheckFileResult.SUCCESS;
                } else {
                    ret = -1;
                    checkFileResult = CheckFileResult.SIZE_CHECK_ERR;
                }
                // Only the first data row decides the result.
                break;
            }
        } catch (final NumberFormatException e) {
            Log.w(Tag.OTHER, "Unknown value:" + line, e);
            ret = -1;
            checkFileResult = CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            // An IOException leaves ret at -1 and the result at NO_DATA.
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d(Tag.OTHER, "SotbWatchSoftVersion#checkFile() ret=" + ret);
        Log.d(Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkFileResult);
        return ret;
    }

    /**
     * @param context コンテキスト
     * @param type デバイス
     * @return SotbWatchSoftVersion
     */
    public static SotbWatchSoftVersion load(final Context context, final DeviceType type) {
        // Downloaded data wins whenever it exists and parses. Otherwise, including when it yields
        // no valid row or throws, the preset asset is read.
        SotbWatchSoftVersion watchSoftVersion = null;

        {
            //ダウンロードフォルダを読み込み
            FileReader reader = null;
            try {
                final File file = SotbWatchSoft.VERSION.getLocalFile(context, false, type);
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                    watchSoftVersion = load(reader, file.getName(), false);
                    if (watchSoftVersion != null) {
                        // Returning inside try still runs finally, so the reader is closed before
                        // the method exits.
                        return watchSoftVersion;
                    }
                }
            } catch (final IOException e) {
                Log.w(Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        //Assetsフォルダを読み込み
        final File file = SotbWatchSoft.VERSION.getLocalFile(context, true, type);
        FileReader reader = null;
        try {
            // The preset path is opened from assets with no existence check; a failure is logged
            // at debug level and null is returned.
            reader = FileReader.createFromAssets(context, file.getPath());
            watchSoftVersion = load(reader, file.getName(), true);

        } catch (final IOException e) {
            Log.d(Tag.OTHER, "catch:" + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return watchSoftVersion;
    }

    /**
     * バージョンファイルからSotbWatchSoftVersionを作成する.
     * @param reader バージョンファイルReader
     * @param fileName ファイル名
     * @param isPreset プリセットファイルか
     * @return SotbWatchSoftVersion
     * @throws IOException IOException
     */
    private static SotbWatchSoftVersion load(final FileReader reader, final String fileName, final boolean isPreset) throws IOException {
        // Skips the header and returns the first row with at least two columns whose first column
        // decodes as an integer. The display version is kept verbatim, and null means no such row.
        SotbWatchSoftVersion ret = null;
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
            if (tokens.length < MIN_LENGTH) {
                Log.w(Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            final String appVerStr = tokens[INDEX_APP_VERSION];
            final String dispVersion = tokens[INDEX_DISP_VERSION];
            try {
                final int appVersion = Integer.decode(appVerStr);
                // fileName is the bare name from File.getName, not a path.
                ret = new SotbWatchSoftVersion(fileName, isPreset, appVersion, dispVersion);
                break;
            } catch (final NumberFormatException e) {
                Log.w(Tag.OTHER, "Unknown value:" + line, e);
                continue;
            }
        }
        return ret;
    }
}
