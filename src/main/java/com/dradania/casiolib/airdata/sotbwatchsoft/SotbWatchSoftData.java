/*
 * Loads one S-class watch data file as raw bytes and wraps it. Preset data is read from assets and
 * other data from the local file system. load returns null instead of throwing when the read fails
 * or yields nothing.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.io.IOException;

/**
 * SOTB系 機種S級Watchデータ管理クラス.
 *
 */
public final class SotbWatchSoftData {

    private final byte[] mData;

    private SotbWatchSoftData(final byte[] data) {
        mData = data;
    }

    /**
     * @param context コンテキスト
     * @param isPreset プリセットデータならtrue
     * @param type デバイス
     * @param fileName ファイル名
     * @return SotbWatchSoftData 成功したらnull以外, 失敗したらnull
     */
    public static SotbWatchSoftData load(final Context context, final boolean isPreset, final DeviceType type, final String fileName) {
        // Stays null when the read returns null or throws IOException, so callers must null-check
        // the result.
        SotbWatchSoftData ret = null;
        final File localDir = SotbWatchSoft.getLocalDir(context, isPreset, type);
        final File file = new File(localDir, fileName);

        try {
            // For presets the File only builds a relative asset path; otherwise the same path is
            // read from disk.
            final byte[] data = isPreset ? FileReader.readAllDataFromAssets(context, file.getPath()) : FileReader.readAllDataFromFile(file);
            if (data != null) {
                ret = new SotbWatchSoftData(data);
            }
        } catch (final IOException e) {
            Log.w(Tag.OTHER, "catch:", e);
        }
        return ret;
    }

    public byte[] getData() {
        return mData;
    }
}
