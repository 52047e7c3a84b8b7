package com.dradania.casiolib.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.WatchTestLink;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener$ChangeTimeZoneType;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class ScheduleTimerServerTest {

    private static final BleConstants$GattUuid WFS = BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE;
    private static final BleConstants$GattUuid SCHEDULE = BleConstants$GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER;
    /**
     * Calendar ids in the provider. setUp picks only the CHOSEN account, so events on NOT_CHOSEN
     * show whether the account filter applies.
     */
    private static final long CHOSEN = 1;
    private static final long NOT_CHOSEN = 2;

    /**
     * Stands in for the phone's calendar provider: answers the calendar and instance queries
     * ScheduleTimerServer makes, and event inserts (with a change notification), from an
     * in-memory database; the instance time range of the URI is not applied.
     */
    public static class CalendarProvider extends ContentProvider {
        /**
         * In-memory database created in onCreate and closed by shutdown, which tearDown calls.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // Column names follow the CalendarContract constants that the test's ContentValues and
            // the server's projections use, so both map straight onto columns.
            mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, visible INTEGER)");
            mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER)");
            // The view renames dtstart and dtend to begin and end and joins the calendar for its
            // visible flag. Instance queries therefore get one row per event, with no recurrence
            // expansion.
            mDb.execSQL("CREATE VIEW instances AS SELECT e._id, calendar_id, title, dtstart AS begin, dtend AS \"end\","
                    + " eventTimezone, allDay, visible FROM events e JOIN calendars c ON calendar_id = c._id");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment names the table or view: calendars, events or instances. The
            // remaining instance segments (the time window) are dropped, so every event comes back
            // and any filtering rests on the selection and on the server.
            return mDb.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mDb.insert(uri.getPathSegments().get(0), null, values);
            // This change notification is what lets the server see a calendar edit;
            // calendarChangeSendsTheNewEvent depends on it.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public void shutdown() {
            mDb.close();
        }

        /**
         * Delete and update do nothing because the tests never modify or remove rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application mApp;
    private ContentProvider mCalendar;
    private WatchTestLink mLink;
    private long mNow;
    /**
     * {start, end} of every event by title.
     */
    private final Map<String, long[]> mEvents = new LinkedHashMap<>();
    /**
     * What notifyOnScheduleTimerScheduleUpdated reported, in order.
     */
    private final List<Boolean> mUpdates = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        mCalendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        mLink = new WatchTestLink();
        mLink.service.addOnExtraBleEventListener(new IOnExtraBleEventListener() {
            public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean updated) {
                mUpdates.add(updated);
            }

            public void onAppTimeZoneChanged(IOnExtraBleEventListener$ChangeTimeZoneType type, CityInfo city) {}
            public void onFixedKindsOfConnection(BluetoothDevice d, Calendar c, int kinds, boolean flag) {}
            public void onGtsUpdated(boolean updated) {}
            public void onLiveCheckRequest() {}
            public void onNotificationChanged() {}
            public void onSetLiveCheckResult(boolean alive) {}
            public void onUpdateTimeConnectionLogHistory(BluetoothDevice d, List history, int count, boolean flag) {}
        });

        // Read once; every event time is an offset in minutes from this instant, so slot contents
        // can be rebuilt from mEvents.
        mNow = TimeCorrectInfo.getInstance().currentTimeMillis();
        addCalendar(CHOSEN, "me@example.com");
        addCalendar(NOT_CHOSEN, "other@example.com");
        // Standup began an hour ago and is still running, so it is the current event.
        addEvent(CHOSEN, "Standup", -60, 60);
        addEvent(CHOSEN, "Lunch", 120, 180);
        // Other falls between Standup and Lunch by time, so it shows up exactly when all accounts
        // are used.
        addEvent(NOT_CHOSEN, "Other", 90, 100);
        addEvent(CHOSEN, "Review", 240, 300);
        // three at the same time, the one kept (first by title) last
        addEvent(CHOSEN, "Gamma", 360, 420);
        addEvent(CHOSEN, "Beta", 360, 420);
        addEvent(CHOSEN, "Alpha", 360, 420);
        addEvent(CHOSEN, "Dinner", 480, 540);
        addEvent(CHOSEN, "Late", 600, 660);
        chooseAccounts("me@example.com");
    }

    @After
    public void tearDown() {
        mLink.close();
        mCalendar.shutdown();
        CasioLib.getInstance().getDBHelper().close();
    }

    private void addCalendar(long id, String accountName) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, id);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        mApp.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    private void addEvent(long calendarId, String title, int startMinutes, int endMinutes) {
        // Minutes become milliseconds as long; for example, startMinutes 120 gives mNow +
        // 7,200,000.
        long[] times = {mNow + startMinutes * 60000L, mNow + endMinutes * 60000L};
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, times[0]);
        values.put(CalendarContract.Events.DTEND, times[1]);
        // Every event is timed, not all-day, and all share one zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Tokyo");
        values.put(CalendarContract.Events.ALL_DAY, 0);
        mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // Keyed by title, so titles must be unique; a repeated title would overwrite the times
        // that assertSent rebuilds.
        mEvents.put(title, times);
    }

    private void chooseAccounts(String... names) {
        // No names means all accounts: the flag is set and the set is empty. Set.of rejects a
        // repeated name with an exception.
        mApp.getSharedPreferences("CasioLibPrefs", 0).edit()
                .putBoolean("schedule_timer_use_all_accounts", names.length == 0)
                .putStringSet("schedule_timer_account_name_set", Set.of(names)).commit();
    }

    /**
     * Asserts the five slots the watch received (the events with the titles, then empty ones)
     * and the send log of the watch.
     */
    private void assertSent(FakeWatch watch, byte type, String... titles) {
        List<byte[]> writes = watch.getWrites(WFS, SCHEDULE);
        // Exactly five writes, one per slot, however many events qualify.
        assertEquals(5, writes.size());
        List<String> expectedLog = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Slots past the listed titles are expected with start and end 0.
            long[] times = i < titles.length ? mEvents.get(titles[i]) : new long[]{0, 0};
            assertArrayEquals("slot " + (i + 1), RemoteCasioWatchFeaturesService.getSettingForScheduleTimerValue(
                    type, i + 1, times[0], times[1]), writes.get(i));
            if (i < titles.length) {
                // same counts the other events with identical start and end; the reference
                // comparison skips the event itself. For example, Alpha shares 360 to 420 minutes
                // with Gamma and Beta, giving x2, while every other title gives x0. Events on
                // unchosen calendars count too.
                int same = 0;
                for (long[] other : mEvents.values()) {
                    same += other != times && Arrays.equals(other, times) ? 1 : 0;
                }
                // Only filled slots are logged, and the time-zone column is expected to hold the
                // same fixed value in every row.
                expectedLog.add((i + 1) + " " + titles[i] + " " + times[0] + "-" + times[1] + " 540 x" + same);
            }
        }
        assertEquals(expectedLog, sendLog(watch));
    }

    private List<String> sendLog(FakeWatch watch) {
        List<String> rows = new ArrayList<>();
        // Reads the library's own send log for this watch address, ordered by slot, in the same
        // text form that assertSent builds.
        try (Cursor c = CasioLib.getInstance().getDBHelper().getReadableDatabase().rawQuery(
                "SELECT event_no, title, start_time, end_time, time_zone, other_same_schedule_count"
                        + " FROM schedule_timer_send_log_event WHERE device_address = ? ORDER BY event_no",
                new String[]{watch.getDevice().getAddress()})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getLong(2) + "-" + c.getLong(3) + " " + c.getInt(4) + " x" + c.getInt(5));
            }
        }
        return rows;
    }

    @Test
    public void watchSettingNotificationSendsTheNextEventsOfTheChosenAccounts() {
        FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        mLink.connect(watch);
        // Connecting alone sends nothing; a send has to be triggered.
        assertEquals(0, watch.getWrites(WFS, SCHEDULE).size());

        // A one-byte 0 notified on the schedule characteristic asks for the data, and the type
        // then written is 0.
        watch.sendNotification(WFS, SCHEDULE, new byte[]{0});
        mLink.settle();

        // current, next, then the waiting ones; "Other" (not chosen) and "Late" (sixth) left out
        assertSent(watch, (byte) 0, "Standup", "Lunch", "Review", "Alpha", "Dinner");
        // One report of true means exactly one send happened.
        assertEquals(List.of(true), mUpdates);
    }

    @Test
    public void timeUpdateSendsTheEventsOfAllAccounts() {
        // With all accounts used, Other takes the second slot by its start at +90 minutes, and
        // Dinner and Late fall outside the five slots.
        chooseAccounts();
        FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_DST_WATCH_STATE,
                RemoteCasioWatchFeaturesService.getDstWatchStateValue(true, false, "Asia/Tokyo"));
        mLink.connect(watch);

        // the watch asks for the time, then takes it
        watch.sendNotification(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{0});
        mLink.settle();
        watch.sendNotification(WFS, BleConstants$GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[]{2});
        mLink.settle();

        // The send that follows the time update is written with type 1.
        assertSent(watch, (byte) 1, "Standup", "Other", "Lunch", "Review", "Alpha");
        assertEquals(List.of(true), mUpdates);
    }

    @Test
    public void calendarChangeSendsTheNewEvent() {
        FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        mLink.connect(watch);

        // Inserting through the resolver fires the provider's change notification; settle lets the
        // server react without any watch request.
        addEvent(CHOSEN, "Call", 30, 45);
        mLink.settle();

        // Type 2 marks this send. Call at +30 minutes goes between Standup and Lunch and pushes
        // Dinner out.
        assertSent(watch, (byte) 2, "Standup", "Call", "Lunch", "Review", "Alpha");
        assertEquals(List.of(true), mUpdates);
    }

    @Test
    public void nothingIsSentWhileTheWatchFlagsItsBaseTimeChanged() {
        FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        // With the third byte of the condition value set to 1, the request is refused.
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_WATCH_CONDITION, new byte[]{0, 0, 0x01});
        mLink.connect(watch);

        watch.sendNotification(WFS, SCHEDULE, new byte[]{0});
        mLink.settle();

        assertEquals(0, watch.getWrites(WFS, SCHEDULE).size());
        // The listener still hears of the attempt, with false.
        assertEquals(List.of(false), mUpdates);
        assertEquals(List.of(), sendLog(watch));
    }

    @Test
    public void nothingIsSentWithoutATimeServer() {
        // this model has no always-connect time adjustment
        FakeWatch watch = new FakeWatch("00:11:22:33:44:02", "CASIO EQB-500");
        ConnectWatchClient client = mLink.connect(watch);

        // The server is built directly on the connected client and asked outright, so the refusal
        // comes from the server itself and not from a request that never arrived.
        new ScheduleTimerServer(mLink.service, client).requestSendScheduleTimerData((byte) 0);
        mLink.settle();

        assertEquals(0, watch.getWrites(WFS, SCHEDULE).size());
        assertEquals(List.of(false), mUpdates);
        assertEquals(List.of(), sendLog(watch));
    }

    @Test
    public void sameTimeCountDoesNotDependOnTheOrder() {
        // All six orders of three events with equal times.
        String[][] orders = {{"a", "b", "c"}, {"a", "c", "b"}, {"b", "a", "c"}, {"b", "c", "a"}, {"c", "a", "b"}, {"c", "b", "a"}};
        for (String[] order : orders) {
            List<ScheduleTimerServer.EventInfo> events = new ArrayList<>();
            for (String title : order) {
                // Each event runs from one to two minutes after mNow.
                events.add(new ScheduleTimerServer.EventInfo(title, mNow + 60000, mNow + 120000, 0, 0));
            }
            ScheduleTimerServer.SettingEventInfo setting = new ScheduleTimerServer.SettingEventInfo(mNow);
            // Events with equal times collapse into one entry.
            setting.updateSettingEventInfos(mNow, events);

            List<?> kept = setting.getAllEventInfoList();
            assertEquals(1, kept.size());
            ScheduleTimerServer.EventInfo event = (ScheduleTimerServer.EventInfo) kept.get(0);
            // The kept event is the first by title and counts the two it absorbed, whatever the
            // input order.
            assertEquals(Arrays.toString(order), "a", event.getTitle());
            assertEquals(Arrays.toString(order), 2, event.getOtherSameScheduleCount());
        }
    }
}
