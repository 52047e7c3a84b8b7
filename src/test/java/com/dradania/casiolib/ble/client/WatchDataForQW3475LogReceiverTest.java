/*
 * Robolectric tests of WatchDataForQW3475LogReceiver downloading activity and GPS logs from a
 * simulated watch whose stored logs FakeWatchLogs builds. A service listener answers the transfer
 * question from mAccept, records each completion as "success reason" and each log passed on as
 * five byte arrays. load starts a transfer, answers the live check and steps time until the
 * receiver's finish listener fires. Tests then compare what the watch held with what was passed
 * on, what the database stores, which reads the watch got and which logs the watch marks as
 * received. The last two tests call the block and header parsers directly on hand-built byte
 * arrays.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager$WatchDataType;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.FakeWatchLogs;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class WatchDataForQW3475LogReceiverTest {

    private WatchTestLink mLink;
    private GattClientService mService;
    private FakeWatch mWatch;
    private FakeWatchLogs mLogs;
    private ConnectWatchClient mClient;
    /**
     * Logs passed on by GattClientService: {header, log, lap, GPS header, GPS log}.
     */
    private final List<byte[][]> mReceived = new ArrayList<>();
    /**
     * "success reason" of each completed transfer.
     */
    private final List<String> mCompleted = new ArrayList<>();
    /**
     * The user's answer when asked to transfer, and the receiver of the last load.
     */
    private boolean mAccept = true;
    private WatchDataForQW3475LogReceiver mReceiver;

    @Before
    public void setUp() {
        mLink = new WatchTestLink();
        mService = mLink.service;
        mService.addListener(new GattClientService.GattClientServiceListener() {
            @Override
            public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType) {
                // Answers at once from mAccept, so a test declines by setting mAccept before it
                // calls load.
                mService.setWatchDataTransmitAskResult(device, watchDataType, mAccept);
            }

            @Override
            public void onWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager$WatchDataType watchDataType, boolean success, boolean showPopup, int reason, Object extra) {
                // For example "true -1" after a successful download.
                mCompleted.add(success + " " + reason);
            }

            @Override
            public void onActivityAndGpsLogReceived(BluetoothDevice device, byte[] actLogHeader, byte[] actLog, byte[] actLap, byte[] gpsLogHeader, byte[] gpsLog) {
                mReceived.add(new byte[][]{actLogHeader, actLog, actLap, gpsLogHeader, gpsLog});
            }
        });
        mWatch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        // Logs added to this object are the ones the watch serves.
        mLogs = new FakeWatchLogs(mWatch);
    }

    /**
     * Runs the loopers (the receiver's own one paused like the others) and advances the clock
     * 10 ms at a time, so the watch sends its packets one by one, until done.
     */
    private void runUntil(BooleanSupplier done) {
        // 5000 rounds of 10 ms give a run at most 50 s of simulated time before the test fails.
        for (int round = 0; round < 5000; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper and the loopers of finished threads are skipped; each other
                // looper is paused, so its tasks run only inside settle.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).pause();
                }
            }
            mLink.settle();
            // Checked before the clock moves, so no extra 10 ms pass once the run is done.
            if (done.getAsBoolean()) {
                return;
            }
            mLink.advance(Duration.ofMillis(10));
        }
        fail("not done");
    }

    /**
     * Loads the logs as the app does: the receiver asks for a live check, which the app answers.
     *
     * @return what the receiver's finish listener heard
     */
    private boolean load() {
        if (mClient == null) {
            // Connects once per test and keeps the client, so a second load runs on the same link
            // and the same database.
            mClient = mLink.connect(mWatch);
        }
        // A one-element array so the lambda can set it; null means the finish listener has not
        // fired yet.
        final Boolean[] result = {null};
        mReceiver = new WatchDataForQW3475LogReceiver(mService, mClient, ok -> result[0] = ok);
        mReceiver.loadActAndGpsLog();
        // Settles first so that the live check request is waiting before it is answered.
        mLink.settle();
        mService.setLiveCheckResult(true);
        runUntil(() -> result[0] != null);
        return result[0];
    }

    private static byte[] data(int size, int seed) {
        byte[] data = new byte[size];
        // Seeded, so the same size and seed always give the same bytes and every run is
        // repeatable.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void assertReceived(FakeWatchLogs.ActivityLog held, byte[][] received) {
        assertArrayEquals(held.mHeader, received[0]);
        assertArrayEquals(held.mLog, received[1]);
        // A log held with an empty lap is expected back with a null lap, not an empty array.
        assertArrayEquals(held.mLap.length == 0 ? null : held.mLap, received[2]);
        assertArrayEquals(held.mGpsHeader, received[3]);
        assertArrayEquals(held.mGps, received[4]);
    }

    /**
     * @return {category, address} of each read (Data Request SP start) the watch got
     */
    private List<int[]> reads() {
        List<int[]> reads = new ArrayList<>();
        for (byte[] value : mWatch.getWrites(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_DATA_REQUEST_SP)) {
            // Writes that start with 0 count as reads, except those for categories 28 and 14.
            if (value[0] == 0 && value[1] != 28 && value[1] != 14) {
                // Bytes 2 to 5 are the address, little-endian: for example 00 10 20 00 gives
                // 0x201000.
                reads.add(new int[]{value[1], (value[2] & 0xff) | (value[3] & 0xff) << 8 | (value[4] & 0xff) << 16 | (value[5] & 0xff) << 24});
            }
        }
        return reads;
    }

    /**
     * @return the stored logs, each chain as {header, log, lap, GPS header, GPS log}
     */
    private static List<byte[][]> storedLogs() {
        List<byte[][]> logs = new ArrayList<>();
        try (Cursor heads = CasioLib.getInstance().getDBHelper().getReadableDatabase().rawQuery(
                "SELECT data_no FROM received_watch_data WHERE data_type IS NOT NULL ORDER BY data_no", null)) {
            while (heads.moveToNext()) {
                byte[][] chain = new byte[5][];
                long dataNo = heads.getLong(0);
                // Five hops along linked_data_no give header, log, lap, GPS header and GPS log in
                // turn.
                for (int i = 0; i < 5; i++) {
                    try (Cursor link = CasioLib.getInstance().getDBHelper().getReadableDatabase().rawQuery(
                            "SELECT data, linked_data_no FROM received_watch_data WHERE data_no = ?", new String[]{String.valueOf(dataNo)})) {
                        link.moveToFirst();
                        chain[i] = link.getBlob(0);
                        dataNo = link.getLong(1);
                    }
                }
                logs.add(chain);
            }
        }
        return logs;
    }

    @Test
    public void logsWithAndWithoutGpsAreStoredPassedOnAndMarkedOnTheWatch() {
        // The first log has a lap and no GPS; the second has GPS data and an empty lap.
        FakeWatchLogs.ActivityLog withoutGps = mLogs.addLog(data(5000, 1), data(100, 2), null);
        FakeWatchLogs.ActivityLog withGps = mLogs.addLog(data(300, 3), new byte[0], data(6000, 4));

        assertTrue(load());

        // Both are passed on in the order the watch holds them.
        assertEquals(2, mReceived.size());
        assertReceived(withoutGps, mReceived.get(0));
        assertReceived(withGps, mReceived.get(1));
        List<byte[][]> stored = storedLogs();
        assertEquals(2, stored.size());
        assertReceived(withoutGps, stored.get(0));
        assertReceived(withGps, stored.get(1));
        assertTrue(mLogs.isReceivedByApp(withoutGps));
        assertTrue(mLogs.isReceivedByApp(withGps));
        // One completion for the whole load, not one for each log.
        assertEquals(List.of("true -1"), mCompleted);
    }

    @Test
    public void interruptedDownloadResumesWhereItStopped() {
        FakeWatchLogs.ActivityLog log = mLogs.addLog(data(4000, 1), data(50, 2), data(8000, 3));
        // the watch stops the transfer when asked for the second GPS block
        mLogs.interruptAtRead(16, 2);
        // The interrupted run finishes false and passes nothing on, even the blocks it read before
        // the stop.
        assertFalse(load());
        assertTrue(mReceived.isEmpty());
        assertEquals(List.of("false -1"), mCompleted);
        // The number of reads in the first run, used to pick out the reads of the second run.
        int firstRun = reads().size();

        assertTrue(load());

        assertEquals(1, mReceived.size());
        assertReceived(log, mReceived.get(0));
        assertTrue(mLogs.isReceivedByApp(log));
        // after the group header and the activity header, only the GPS block not yet received
        List<int[]> secondRun = reads().subList(firstRun, reads().size());
        assertEquals(3, secondRun.size());
        // The third read asks for category 16 again.
        assertEquals(16, secondRun.get(2)[0]);
        // It reads at the address of the first run's last read, which is the block where the watch
        // stopped.
        assertEquals(reads().get(firstRun - 1)[1], secondRun.get(2)[1]);
        assertEquals(List.of("false -1", "true -1"), mCompleted);
        // The interruption record for this watch's module is removed once the download finishes.
        assertTrue(CasioLib.getInstance().getDBHelper().getWatchDataForInterruptionInfoList(mService.getWatchInfo(mWatch.getDevice()).getModuleId()).isEmpty());
    }

    @Test
    public void packetWithBadCrcMakesTheWatchResendTheSector() {
        FakeWatchLogs.ActivityLog log = mLogs.addLog(data(4000, 1), new byte[0], null);
        // group header and activity header take one packet each
        mLogs.sendBadCrcAt(5);

        assertTrue(load());

        assertReceived(log, mReceived.get(0));
        boolean restarted = false;
        for (byte[] value : mWatch.getWrites(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_DATA_REQUEST_SP)) {
            // Any write that starts with 6 counts as the request to send the sector again.
            restarted |= value[0] == 6;
        }
        assertTrue(restarted);
    }

    @Test
    public void watchWithNothingNewEndsWithNoData() {
        mLogs.addLog(data(100, 1), new byte[0], null);
        assertTrue(load());

        // The second load finds only logs the watch already marks as received.
        assertFalse(load());

        assertEquals(1, mReceived.size());
        // Nothing new is passed on, yet the second load still reports a completion, with reason -3
        // instead of -1.
        assertEquals(List.of("true -1", "false -3"), mCompleted);
    }

    @Test
    public void declinedTransferEndsAsUserCancel() {
        mLogs.addLog(data(100, 1), new byte[0], null);
        mAccept = false;

        assertFalse(load());

        assertTrue(mReceived.isEmpty());
        // The cancel is read from the text of the receiver's result info.
        assertTrue(mReceiver.mResultInfo.toString().endsWith("result=USER_CANCEL}"));
    }

    @Test
    public void blockParserKeepsToTheBytesPresent() {
        // shorter than a block header: no payload (it used to throw)
        assertEquals(0, new WatchDataForQW3475LogReceiver$BlockDataParser(new byte[]{0, 5, 0, 0, 0, 0, 0, 0, 0, 0}, false).getEnabledData().length);
        // claims 200 bytes, holds 84
        byte[] block = new byte[100];
        block[1] = (byte) 200;
        // The expected 84 is the 100 bytes minus a 16-byte header, so the payload stops at the
        // last byte present.
        assertEquals(84, new WatchDataForQW3475LogReceiver$BlockDataParser(block, false).getEnabledData().length);
        // GPS layout: size at 0, next block address at 5
        block = new byte[20];
        block[0] = 4;
        block[5] = 0x00;
        block[6] = 0x10;
        block[7] = 0x20;
        block[8] = 0x00;
        WatchDataForQW3475LogReceiver$BlockDataParser gps = new WatchDataForQW3475LogReceiver$BlockDataParser(block, true);
        // Little-endian bytes 5 to 8, 00 10 20 00, give 0x201000.
        assertEquals(0x201000, gps.getNextBlockAddress());
        assertEquals(4, gps.getEnabledData().length);
        // The block is changed after the parser was built, so the answers below rely on the parser
        // reading the array when it is asked.
        block[8] = (byte) 0xFF;
        assertFalse(gps.hasNextBlock());
        // With no next block, the next block address reads as 0.
        assertEquals(0, gps.getNextBlockAddress());
    }

    @Test
    public void headerParsersReadLittleEndianFieldsAndToleratePartialData() {
        byte[] data = new byte[256];
        // Bytes 132 to 135 are all 0xFF; the size is read unsigned, so it gives 4294967295 in a
        // long, not -1.
        Arrays.fill(data, 132, 136, (byte) 0xFF);
        // The year is little-endian in bytes 149 and 150: 0x07E8 is 2024.
        data[149] = (byte) 0xE8;
        data[150] = 0x07;
        // The month is stored as 12 and maps to Calendar.DECEMBER, which is 11 because Calendar
        // months count from 0; the day is 31.
        data[151] = 12;
        data[152] = 31;
        WatchDataForQW3475LogReceiver$ActLogHeaderParser header = new WatchDataForQW3475LogReceiver$ActLogHeaderParser(3, data);
        assertEquals(4294967295L, header.getTotalLogDataSize());
        assertTrue(header.hasGpsData());
        assertEquals(2024, header.getStartCalendar().get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, header.getStartCalendar().get(Calendar.MONTH));
        // Cut to 150 bytes, the header keeps the year's two bytes but not the month, so it has no
        // start calendar, and fields past the end read as 0.
        WatchDataForQW3475LogReceiver$ActLogHeaderParser shortHeader = new WatchDataForQW3475LogReceiver$ActLogHeaderParser(3, Arrays.copyOf(data, 150));
        assertEquals(0, shortHeader.getFirstLapDataAddress());
        assertNull(shortHeader.getStartCalendar());
        // A header with a start date never equals one without.
        assertFalse(header.isEqualsStartCalendar(shortHeader));

        byte[] group = new byte[256];
        Arrays.fill(group, (byte) 0xFF);
        // Every byte is 0xFF except byte 1, which is 0xFB.
        group[1] = (byte) 0xFB;
        WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser groupHeader = new WatchDataForQW3475LogReceiver$ActLogGroupHeaderParser(group);
        // Before marking, log 10 is enabled and there is still data to transfer.
        assertTrue(groupHeader.isEnableLog(10) && groupHeader.hasNeedTransData());
        groupHeader.setFinishedForAppTrans(10);
        assertFalse(groupHeader.hasNeedTransData());
        // After marking, byte 1 of the app transfer values still reads 0xFB.
        assertEquals((byte) 0xFB, groupHeader.getAppTransValues()[1]);
    }
}
