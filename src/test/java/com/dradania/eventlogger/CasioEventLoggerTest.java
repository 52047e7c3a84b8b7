/*
 * Exercises the event logger on the Robolectric application. Three events are added, then loaded
 * back as text with one JSON object per line, filtered by a predicate, exported into a zip, and
 * checked for the NoLogs error when nothing is stored. A single Result object serves as every
 * listener and keeps the last value or error each callback delivered.
 */
package com.dradania.eventlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioEventLoggerTest {

    private CasioEventLogger mLogger;
    private final Result mResult = new Result();

    @Before
    public void setUp() {
        mLogger = new CasioEventLogger(RuntimeEnvironment.getApplication());
    }

    private void addThreeEvents() {
        // The first event carries extra info and the second carries watch info; only the second is
        // added with a listener, so mResult.added ends up as that event.
        CasioEventLog first = new CasioEventLog("CallScanConnectHandler", "(none)", CasioEventLog$LogLevel.DEBUG);
        first.putInfo("aConnectType", "FIRST");
        mLogger.addLogEvent(first);
        CasioEventLog second = new CasioEventLog("(none)", "GattClientService", CasioEventLog$LogLevel.DEBUG);
        CasioEventLogWatchInfo watchInfo = new CasioEventLogWatchInfo("00:11:22:33:44:55", "WATCH");
        watchInfo.setConnectionState(CasioEventLogWatchInfo.ConnectionState.CONNECTED);
        second.setWatchInfo(watchInfo);
        mLogger.addLogEvent(second, mResult);
        mLogger.addLogEvent(new CasioEventLog("ConnectWatchClient", "(none)", CasioEventLog$LogLevel.DEBUG));
    }

    @Test
    public void addedEventsComeBackOnLoadInOrder() {
        addThreeEvents();
        // A null filter keeps every stored event.
        mLogger.loadLog(null, mResult);

        assertEquals("WATCH", mResult.added.getWatchInfo().getName());
        // One line per event, in the order they were added.
        String[] lines = mResult.log.split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].contains("\"tag\":\"CallScanConnectHandler\"")
                && lines[0].contains("\"aConnectType\":\"FIRST\""));
        assertTrue(lines[1], lines[1].contains("\"category\":\"GattClientService\"")
                && lines[1].contains("\"connection_state\":\"Connected\""));
        assertTrue(lines[2], lines[2].contains("\"tag\":\"ConnectWatchClient\""));
    }

    @Test
    public void filterLeavesOutExcludedEvents() {
        addThreeEvents();
        // Only events for which the predicate is true are loaded, and only the second event has
        // connected watch info.
        mLogger.loadLog(eventLog -> eventLog.getWatchInfo() != null
                && eventLog.getWatchInfo().getConnectionState() == CasioEventLogWatchInfo.ConnectionState.CONNECTED,
                mResult);

        String[] lines = mResult.log.split("\n");
        assertEquals(1, lines.length);
        // The watch's address comes out in the "identifier" field.
        assertTrue(lines[0], lines[0].contains("\"identifier\":\"00:11:22:33:44:55\""));
    }

    @Test
    public void exportWritesStoredLogIntoZip() throws Exception {
        addThreeEvents();
        mLogger.loadLog(null, mResult);
        // The export follows a load, so its entry can be compared with the text that load
        // returned.
        mLogger.exportToZip(mResult);

        try (ZipFile zip = new ZipFile(mResult.zipFile)) {
            // Only the first entry is read, and it must hold exactly the loaded text.
            ZipEntry entry = zip.entries().nextElement();
            try (InputStream in = zip.getInputStream(entry)) {
                assertEquals(mResult.log, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void loadAndExportWithNothingStoredReportNoLogs() {
        mLogger.loadLog(null, mResult);
        assertEquals(CasioEventLogger$CasioEventLoggerError.NoLogs, mResult.error);
        // Cleared so that the next assert proves the export reported NoLogs itself.
        mResult.error = null;
        mLogger.exportToZip(mResult);
        assertEquals(CasioEventLogger$CasioEventLoggerError.NoLogs, mResult.error);
    }

    /**
     * Keeps the last value each callback delivered, and the add, load and export errors all land
     * in the one error field.
     */
    private static class Result implements CasioEventLogger$OnAddEventLogListener,
            CasioEventLogger$OnLoadLogListener, CasioEventLogger$OnExportToZipListener {
        CasioEventLog added;
        String log;
        File zipFile;
        CasioEventLogger$CasioEventLoggerError error;

        @Override
        public void onAdd(CasioEventLog eventLog) {
            added = eventLog;
        }

        @Override
        public void onAddError(CasioEventLogger$CasioEventLoggerError error) {
            this.error = error;
        }

        @Override
        public void onLoad(String log) {
            this.log = log;
        }

        @Override
        public void onLoadError(CasioEventLogger$CasioEventLoggerError error) {
            this.error = error;
        }

        @Override
        public void onFinish(File zipFile) {
            this.zipFile = zipFile;
        }

        @Override
        public void onExportError(CasioEventLogger$CasioEventLoggerError error) {
            this.error = error;
        }
    }
}
