/*
 * Appends each event log as one serialised line to a per-day file picked from the log's own time,
 * and reads those files back as text or copies them into a zip for a caller. addLogEvent, loadLog
 * and exportToZip each hold the shared static lock for all of their file work, so a load or an
 * export never sees a line that another instance is still writing. Results go only through the
 * listener: onAdd or onAddError, onLoad or onLoadError, onFinish or onExportError, once per call.
 */
package com.dradania.eventlogger;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores event logs, one line each, in a log file per day ("yyyyMMdd.log") under the "eventlog"
 * folder of the app's files directory. Loading reads the files newest first, the lines of a file
 * in the order they were added. The work runs on the calling thread and the listener is called
 * before the method returns. Every instance writes to the same files, so the file work of all
 * instances is serialised by one lock.
 */
public class CasioEventLogger {

    private static final String TAG = "CasioEventLogger";
    private static final String LOG_DIR_NAME = "eventlog";
    private static final String LOG_FILE_DATE_FORMAT = "yyyyMMdd";
    private static final String LOG_FILE_EXTENSION = ".log";
    /** Written to the app's cache directory; each export replaces the previous one. */
    private static final String ZIP_FILE_NAME = "eventlog.zip";

    /**
     * Static rather than per instance, so two loggers on the same files still take turns; it
     * covers only file I/O, not serialising or date formatting.
     */
    private static final Object sFileLock = new Object();

    private final Context mContext;

    public CasioEventLogger(Context context) {
        mContext = context;
    }

    /**
     * With no listener, a failure is only written to the system log as a warning.
     */
    public void addLogEvent(CasioEventLog eventLog) {
        addLogEvent(eventLog, null);
    }

    public void addLogEvent(CasioEventLog eventLog, CasioEventLogger$OnAddEventLogListener listener) {
        try {
            // Serialised before the lock is taken, so the locked section is file I/O only; an
            // exception here also ends in onAddError.
            String line = eventLog.serialize();
            // A new formatter on every call because SimpleDateFormat is not thread-safe; Locale.US
            // keeps the digits ASCII. The day comes from the event's time in the default time
            // zone, so an event timed late yesterday goes into yesterday's file even when it is
            // added today.
            String fileName = new SimpleDateFormat(LOG_FILE_DATE_FORMAT, Locale.US)
                    .format(new Date(eventLog.getTime())) + LOG_FILE_EXTENSION;
            synchronized (sFileLock) {
                File dir = getLogDir();
                // The result is ignored because it is false when the folder already exists; if the
                // folder really is missing, opening the stream below throws.
                dir.mkdirs();
                // Opened in append mode so the day's earlier lines stay; try-with-resources closes
                // the file even when write throws.
                try (Writer writer = new OutputStreamWriter(
                        new FileOutputStream(new File(dir, fileName), true), StandardCharsets.UTF_8)) {
                    // The line feed is what loadLog's readLine splits on, so one event must
                    // serialise to a single line.
                    writer.write(line + "\n");
                }
            }
        } catch (Exception exc) {
            // Any exception, from serialising or writing, is reported as Generic, and onAdd is not
            // called.
            Log.w(TAG, "add event log failed.", exc);
            if (listener != null) {
                listener.onAddError(CasioEventLogger$CasioEventLoggerError.Generic);
            }
            return;
        }
        if (listener != null) {
            listener.onAdd(eventLog);
        }
    }

    /**
     * Passes the stored lines, joined by line feeds, to the listener. With a filter, only the
     * lines whose event log the filter includes are passed. NoLogs is reported when no line is
     * stored.
     */
    public void loadLog(CasioEventLogger$EventLogFilter filter, CasioEventLogger$OnLoadLogListener listener) {
        StringBuilder log = new StringBuilder();
        // Set by any non-empty line even when the filter rejects it, so a filter that matches
        // nothing gives onLoad with an empty string rather than NoLogs.
        boolean stored = false;
        try {
            synchronized (sFileLock) {
                for (File file : getLogFiles()) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(file), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // A file that holds only line feeds therefore counts as holding no
                            // log.
                            if (line.isEmpty()) {
                                continue;
                            }
                            stored = true;
                            // Lines are parsed only when a filter is given; if fromJson throws,
                            // the whole load ends as Generic and the lines gathered so far are
                            // dropped.
                            if (filter == null || filter.isIncludeEventLog(CasioEventLog.fromJson(line))) {
                                log.append(line).append('\n');
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            Log.w(TAG, "load event log failed.", exc);
            listener.onLoadError(CasioEventLogger$CasioEventLoggerError.Generic);
            return;
        }
        // Checked after the lock is released, so the listener never runs while the lock is held.
        if (!stored) {
            listener.onLoadError(CasioEventLogger$CasioEventLoggerError.NoLogs);
            return;
        }
        listener.onLoad(log.toString());
    }

    /**
     * Writes every log file, under its own name, into one zip file and passes that file to the
     * listener. NoLogs is reported when there is no log file.
     */
    public void exportToZip(CasioEventLogger$OnExportToZipListener listener) {
        File zipFile = new File(mContext.getCacheDir(), ZIP_FILE_NAME);
        CasioEventLogger$CasioEventLoggerError error = null;
        // The whole copy runs under the lock, so no line is appended to a file while it is being
        // zipped.
        synchronized (sFileLock) {
            File[] files = getLogFiles();
            if (files.length == 0) {
                error = CasioEventLogger$CasioEventLoggerError.NoLogs;
            } else {
                byte[] buffer = new byte[8192];
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                    for (File file : files) {
                        // Entries take the bare file name, so every yyyyMMdd.log file sits at the
                        // root of the zip.
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new FileInputStream(file)) {
                            int length;
                            // The loop ends at -1; a 0 would end it too, which FileInputStream
                            // returns only for an empty buffer.
                            while ((length = in.read(buffer)) > 0) {
                                zip.write(buffer, 0, length);
                            }
                        }
                        zip.closeEntry();
                    }
                } catch (Exception exc) {
                    Log.w(TAG, "export event log failed.", exc);
                    error = CasioEventLogger$CasioEventLoggerError.Generic;
                }
            }
        }
        if (error != null) {
            listener.onExportError(error);
            return;
        }
        listener.onFinish(zipFile);
    }

    private File getLogDir() {
        return new File(mContext.getFilesDir(), LOG_DIR_NAME);
    }

    /**
     * The log files, newest first; empty when none was written yet.
     */
    private File[] getLogFiles() {
        // listFiles gives null when the folder does not exist yet or cannot be listed; that
        // becomes an empty array, which the callers report as NoLogs.
        File[] files = getLogDir().listFiles();
        if (files == null) {
            return new File[0];
        }
        // The names are fixed-width yyyyMMdd, so name order is day order, and a descending name
        // sort puts the newest day first.
        Arrays.sort(files, new DescendingFileNameComparator());
        return files;
    }
}
