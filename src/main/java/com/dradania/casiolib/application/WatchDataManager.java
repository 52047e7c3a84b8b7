/*
 * Writes a received watch data buffer to app-private storage, but only while the per-type debug
 * mode in CasioLibPrefs is on; otherwise the call does nothing.
 */
package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil$DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Raw dumps of received watch data.
 */
public class WatchDataManager {

    private static final String DIR_NAME = "watch_data";
    private static final String EXTENSION = ".bin";

    /**
     * Saves received data as a new file "files/watch_data/&lt;prefix&gt;&lt;suffix&gt;.bin" when the debug
     * mode of the data type is on. Null data saves nothing.
     *
     * @param context    context
     * @param data       data, nullable
     * @param deviceType watch model
     * @param type       data type
     * @param prefix     file name prefix (watch name and start time)
     * @param suffix     file name suffix (part and result)
     */
    public static void saveNewBinaryData(Context context, byte[] data, CasioLibUtil$DeviceType deviceType,
                                         WatchDataManager$WatchDataType type, String prefix, String suffix) {
        // Null data is checked first, so the preference is not read when there is nothing to
        // write.
        if (data == null || !CasioLibPrefs.isWatchDataTransmitDebugMode(context, type)) {
            return;
        }
        File dir = new File(context.getFilesDir(), DIR_NAME);
        // The mkdirs result is ignored; if the directory cannot be made, opening the stream throws
        // and the IOException branch logs it.
        dir.mkdirs();
        // A file with the same prefix and suffix is overwritten, since FileOutputStream truncates
        // an existing file.
        File file = new File(dir, prefix + suffix + EXTENSION);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(Log$Tag.OTHER, "WatchDataManager saveNewBinaryData() cannot save. file=" + file, e);
        }
    }
}
