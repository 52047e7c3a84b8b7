/*
 * Drives the time-adjustment exchange between the app and a FakeWatch GBD-100 over the current
 * time manager characteristic. The watch notifies a one-byte command and the app writes command
 * bytes back; on the watch's 2 the app writes the leap second information, the home city's DST
 * state and the current time. The tests check the commands written, the values sent, and how the
 * DST state is read and written at MTU 23 and at 185. They also check the ordered results heard by
 * the IOnUpdateTimeListener, including a watch that never gets ready and one that drops the link.
 * setUp fixes the phone's time zone and clock, and tearDown restores the zone.
 */
package com.dradania.casiolib.timeadjustment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionState;
import com.dradania.casiolib.ble.client.RemoteCasioAllFeaturesServer;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.WatchTestLink;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A GBD-100 watch stand-in connected through GattClientService keeps its time right through
 * TimeAdjustmentServerForAlwaysConnect.
 */
@RunWith(RobolectricTestRunner.class)
// The corrected clock reads System.currentTimeMillis(); instrumented, it reads Robolectric's clock.
@Config(shadows = ShadowWatchGatt.class, instrumentedPackages = "com.dradania.casiolib.gts")
public class TimeAdjustmentServerForAlwaysConnectTest {

    private static final BleConstants$GattUuid WFS = BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE;
    private static final BleConstants$GattUuid DST = BleConstants$GattUuid.CASIO_DST_WATCH_STATE;
    /**
     * The all-features class byte of the DST state, which is the first byte of every single read
     * or write request for it. requests() uses it to pick the DST requests out of the writes to
     * the shared all-features characteristics.
     */
    private static final byte DST_CLASS = (byte) RemoteCasioAllFeaturesServer.getAllFeaturesClass(DST);

    /**
     * Taken when the test object is built, before setUp changes the default, so tearDown can put
     * the phone's zone back for later tests.
     */
    private final TimeZone mPhoneZone = TimeZone.getDefault();
    private WatchTestLink mLink;
    private ConnectWatchClient mClient;
    private TimeAdjustmentServerForAlwaysConnect mServer;
    /** What the IOnUpdateTimeListener heard, in order. */
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 2024-07-03, morning (UTC): summer time in Berlin, none in Tokyo
        SystemClock.setCurrentTimeMillis(1720000000000L);
        mLink = new WatchTestLink();
    }

    @After
    public void tearDown() {
        mLink.close();
        TimeZone.setDefault(mPhoneZone);
    }

    /** A GBD-100 in Berlin with automatic DST, answering the watch condition with the MTU. */
    private FakeWatch connect(int mtu) {
        FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        // The first two bytes carry the MTU little-endian: 23 gives {23, 0, 0} and 185 gives {185,
        // 0, 0}. The tests show that 23 leads to single all-features requests for the DST state
        // and 185 to a multiple read request.
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_WATCH_CONDITION, new byte[]{(byte) mtu, (byte) (mtu >> 8), 0});
        watch.setValue(WFS, DST, RemoteCasioWatchFeaturesService.getDstWatchStateValue(true, false, "Europe/Berlin"));
        mClient = mLink.connect(watch);
        // The listener is added only after the link is up, so any result the server reports during
        // the connection is not in mHeard.
        mServer = mClient.getTimeAdjustmentServerForAlwaysConnect();
        mServer.addOnUpdateTimeListener(new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
            @Override
            public void onUpdateTime(boolean isUpdated, UpdateTimeResult updateTimeResult) {
                // Results are recorded as "<isUpdated> <result>", for example "true SUCCESS", so a
                // whole run can be compared with one List.of.
                mHeard.add(isUpdated + " " + updateTimeResult);
            }

            @Override
            public void onReadWatchConditionAfterUpdateTime() {
                mHeard.add("condition read");
            }

            @Override
            public void onModifiedWatchStatus(boolean isModifiedBtOfTheWatch, boolean isModifiedHtCityDst) {
            }
        });
        return watch;
    }

    /** The watch sends a current time manager command. */
    private void ask(FakeWatch watch, int command) {
        watch.sendNotification(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{(byte) command});
        // settle runs the delivered notification and everything the app writes in reply before the
        // caller asserts.
        mLink.settle();
    }

    /** Commands the app wrote to the watch's current time manager. */
    private static List<Integer> commands(FakeWatch watch) {
        List<Integer> commands = new ArrayList<>();
        for (byte[] value : watch.getWrites(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER)) {
            // Only the first byte of each write is kept, which is the command, so a run reads like
            // [3, 4].
            commands.add((int) value[0]);
        }
        return commands;
    }

    /** Requests of the class on the characteristic (its first byte is the class). */
    private static int requests(FakeWatch watch, BleConstants$GattUuid characteristic, byte aClass) {
        int count = 0;
        for (byte[] value : watch.getWrites(WFS, characteristic)) {
            // A write counts only when its first byte is the class, because other features go
            // through the same characteristic.
            count += value[0] == aClass ? 1 : 0;
        }
        return count;
    }

    /** Asserts the leap second information, the home city's DST state and the current time. */
    private static void assertTimeSent(FakeWatch watch, String zoneId, boolean isDst) {
        // The expected leap second value is built from the same LeapSecond data the app sends, so
        // the check covers the layout and the source, not fixed bytes.
        LeapSecond ls = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();
        assertArrayEquals(RemoteCasioWatchFeaturesService.getLeapSecondInformationValue(ls.getCurrentLeapSecond(),
                        ls.getNextLeapSecond(), ls.getNextUpdateYear(), ls.getNextUpdateMonth(), ls.getNextUpdateDay()),
                last(watch.getWrites(WFS, BleConstants$GattUuid.CASIO_LEAP_SECOND_INFORMATION)));
        // Read after the writes, yet it gives the same time: the corrected clock reads
        // Robolectric's clock, which does not move until the test advances it.
        Calendar now = TimeCorrectInfo.getInstance().currentCalendar();
        byte[] dst = last(watch.getWrites(WFS, DST));
        assertEquals(zoneId, RemoteCasioWatchFeaturesService.getDstWatchStateHTTimeZoneId(dst));
        assertTrue(RemoteCasioWatchFeaturesService.isDstWatchStateHTDstAuto(dst));
        assertEquals(isDst, RemoteCasioWatchFeaturesService.isDstWatchStateHTDstOn(dst));
        assertArrayEquals(RemoteCasioCurrentTimeService.getCurrentTimeValue(now, isDst), last(watch.getWrites(
                BleConstants$GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants$GattUuid.CASIO_CURRENT_TIME)));
    }

    private static byte[] last(List<byte[]> values) {
        // Fails with an assertion when nothing was written, instead of an index error from
        // get(-1).
        assertFalse(values.isEmpty());
        return values.get(values.size() - 1);
    }

    @Test
    public void watchAskingForTheTimeGetsLeapSecondDstStateAndCurrentTime() {
        FakeWatch watch = connect(23);

        ask(watch, 0);
        // The watch's 0 is answered with the single command 3.
        assertEquals(List.of(3), commands(watch));
        ask(watch, 2);
        assertTimeSent(watch, "Europe/Berlin", true);
        // After the watch's 2, the listener hears "true SUCCESS", then "false SUCCESS", then the
        // condition read, in that order.
        assertEquals(List.of("true SUCCESS", "false SUCCESS", "condition read"), mHeard);
        // MTU 23, no multiple all-features: the DST state was read (after the configuration's read)
        // and written in one request of its class each.
        assertEquals(2, requests(watch, BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, DST_CLASS));
        assertEquals(1, requests(watch, BleConstants$GattUuid.CASIO_ALL_FEATURES, DST_CLASS));
        // At MTU 23 no multiple all-features write is used.
        assertTrue(watch.getWrites(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES).isEmpty());

        // Nothing changed on the phone: the watch is told so (4) and cannot update.
        ask(watch, 4);
        assertEquals(List.of(3, 4), commands(watch));
        // The watch reports a failure (5) of the run it has just started (2).
        watch.sendNotification(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{2});
        ask(watch, 5);
        // The 4 adds "false CANNOT_UPDATE" and the 2-then-5 pair adds "false FAIL", after the
        // three earlier results.
        assertEquals(List.of("true SUCCESS", "false SUCCESS", "condition read", "false CANNOT_UPDATE", "false FAIL"), mHeard);
    }

    @Test
    public void timeZoneChangeOnThePhoneIsSentToTheWatch() {
        FakeWatch watch = connect(23);

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // settle runs the zone-change receiver, which makes the app write 3 without the watch
        // asking first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        mLink.settle();
        assertEquals(List.of(3), commands(watch));
        ask(watch, 2);

        // Tokyo has no summer time at the fixed instant, so the DST state is expected off.
        assertTimeSent(watch, "Asia/Tokyo", false);
        assertEquals(List.of("true SUCCESS", "false SUCCESS", "condition read"), mHeard);
    }

    @Test
    public void runUpdateTimeForcedSendsTheTimeAtOnce() {
        FakeWatch watch = connect(23);

        mServer.runUpdateTimeForced();
        mLink.settle();
        // The forced run writes 6 and then 3 before the watch sends anything.
        assertEquals(List.of(6, 3), commands(watch));
        ask(watch, 2);

        assertTimeSent(watch, "Europe/Berlin", true);
    }

    @Test
    public void watchTakingMultipleAllFeaturesGetsTheDstStateInOneRequest() {
        FakeWatch watch = connect(185);

        ask(watch, 0);
        ask(watch, 2);

        assertTimeSent(watch, "Europe/Berlin", true);
        // One multiple read request: count 1, then the DST class and a parameter byte of 0.
        assertArrayEquals(new byte[]{1, DST_CLASS, 0},
                last(watch.getWrites(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES)));
        assertEquals(1, watch.getWrites(WFS, BleConstants$GattUuid.CASIO_MULTIPLE_ALL_FEATURES).size());
        // Only the configuration read it by its class.
        assertEquals(1, requests(watch, BleConstants$GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, DST_CLASS));
        assertEquals(0, requests(watch, BleConstants$GattUuid.CASIO_ALL_FEATURES, DST_CLASS));
    }

    @Test
    public void watchThatNeverGetsReadyIsReportedAsCannotUpdate() {
        FakeWatch watch = connect(23);
        ask(watch, 0);

        // With no 2 from the watch, the run gives up within 20 s and the listener hears
        // CANNOT_UPDATE after the first SUCCESS.
        mLink.advance(Duration.ofSeconds(20));
        assertEquals(List.of("true SUCCESS", "false CANNOT_UPDATE"), mHeard);

        // A late "ready" is ignored.
        ask(watch, 2);
        // Nothing is sent after the late 2, so the leap second information stays unwritten.
        assertTrue(watch.getWrites(WFS, BleConstants$GattUuid.CASIO_LEAP_SECOND_INFORMATION).isEmpty());
    }

    @Test
    public void watchThatDisconnectsMidUpdateEndsInFail() {
        FakeWatch watch = connect(23);
        ask(watch, 0);

        watch.sendNotification(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{2});
        watch.disconnect();
        // One settle delivers both the 2 and the disconnection in the order they were posted, so
        // the link is gone before the app can write the time.
        mLink.settle();

        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, mClient.getConnectionState());
        assertEquals(List.of("true SUCCESS", "false FAIL"), mHeard);
        // The run ends in FAIL before any leap second write.
        assertTrue(watch.getWrites(WFS, BleConstants$GattUuid.CASIO_LEAP_SECOND_INFORMATION).isEmpty());
    }
}
