/*
 * Entry point for checking the air data server, but the check only writes a debug log line, so the
 * air data held by AirData is never replaced and nothing runs after the call returns.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * Check of the air data server for newer air data.
 */
public class ServerCheckService {

    /**
     * Starts the check of the air data server. No air data server is configured in this build, so
     * the built-in air data stays in use and the check ends at once.
     *
     * @param context context
     */
    public static void startCheckAccess(Context context) {
        Log.d(Log$Tag.OTHER, "ServerCheckService startCheckAccess() no air data server, built-in air data is used.");
    }
}
