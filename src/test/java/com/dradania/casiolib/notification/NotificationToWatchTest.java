package com.dradania.casiolib.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.WatchTestLink;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Phone notifications and ringing calls reaching the watch stand-in through the listener
 * service, GattClientService, ConnectWatchClient and NotificationManagerServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class NotificationToWatchTest {

    private static final BleConstants$GattUuid WFS = BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE;
    private static final String GBD_100 = "CASIO GBD-100";
    /** 2024-01-02 12:34:56.789 in Tokyo, the watch's home time city. */
    private static final long WHEN = 1704166496789L;

    private Application mApp;
    private WatchTestLink mLink;
    private GattClientService mService;
    private CasioLibNotificationListenerService mListener;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLink = new WatchTestLink();
        mService = mLink.service;
        // Any bind to GattClientService returns this binder, so the listener reaches the same
        // service that the watch is connected through.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GattClientService.class), mService.onBind(null));
    }

    /** A watch in Tokyo (no DST) whose notification manager is started and enabled. */
    private static FakeWatch watch(String address, String name, int mtu, byte[] notificationManager) {
        FakeWatch watch = new FakeWatch(address, name);
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE, new byte[]{9, 0});
        // The first two bytes of the condition value are the MTU, low byte first: 185 gives 185, 0
        // and 24 gives 24, 0.
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_WATCH_CONDITION, new byte[]{(byte) mtu, (byte) (mtu >> 8), 0});
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_DST_WATCH_STATE,
                RemoteCasioWatchFeaturesService.getDstWatchStateValue(false, false, "Asia/Tokyo"));
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER, notificationManager);
        return watch;
    }

    private static FakeWatch watch(String address, int mtu) {
        // start, enabled, not Arabic, glyphs JIS/traditional/simplified/KS, no size limits
        return watch(address, GBD_100, mtu, new byte[]{0, 1, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0});
    }

    private ConnectWatchClient connect(FakeWatch watch) {
        return mLink.connect(watch);
    }

    /** Creates the listener service as Android does; it binds GattClientService. */
    private void listen() {
        // Must run after the bind mapping in setUp and before any post, since posts go through
        // mListener.
        mListener = Robolectric.buildService(CasioLibNotificationListenerService.class).create().get();
    }

    private StatusBarNotification post(String pkg, int id, String category, String title, String text, long when) {
        Notification notification = new Notification.Builder(mApp, "channel")
                .setContentTitle(title).setContentText(text).setCategory(category).setWhen(when).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, when);
        ((ShadowNotificationListenerService) Shadow.extract(mListener)).addActiveNotification(sbn);
        mListener.onNotificationPosted(sbn);
        return sbn;
    }

    private void remove(StatusBarNotification sbn) {
        // Dropped from the active list before the removal callback, so the callback sees it gone.
        mListener.cancelNotification(sbn.getKey());
        mListener.onNotificationRemoved(sbn);
    }

    private void ring(String number) {
        // Setting the call state passes the number to the phone-state listeners; settle lets the
        // resulting send run.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        settle();
    }

    /** The chunks the watch received, un-inverted, joined and split into records. */
    private static List<byte[]> records(FakeWatch watch) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : watch.getWrites(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION)) {
            for (byte b : chunk) {
                // Every byte arrives bitwise inverted, so ~b restores it; write keeps only the low
                // eight bits.
                out.write(~b);
            }
        }
        byte[] all = out.toByteArray();
        List<byte[]> records = new ArrayList<>();
        int pos = 0;
        // Each record is a 22-byte header followed by four fields, each a two-byte little-endian
        // length and then that many bytes. The loop steps over the fields to find where the next
        // record starts, so a truncated stream throws rather than yielding a partial record.
        while (pos < all.length) {
            int start = pos;
            pos += 22;
            for (int i = 0; i < 4; i++) {
                pos += 2 + ((all[pos] & 0xff) | (all[pos + 1] & 0xff) << 8);
            }
            records.add(Arrays.copyOfRange(all, start, pos));
        }
        return records;
    }

    /** "id event cutIn category appName|title|subtitle|message" of each record. */
    private static List<String> describe(FakeWatch watch) {
        List<String> descriptions = new ArrayList<>();
        for (byte[] r : records(watch)) {
            StringBuilder sb = new StringBuilder();
            // Header bytes 0 and 1 are the id, low byte first; bytes 4, 5 and 6 are appended as
            // signed values.
            sb.append((r[0] & 0xff) | (r[1] & 0xff) << 8).append(' ').append(r[4]).append(' ').append(r[5]).append(' ').append(r[6]).append(' ');
            int pos = 22;
            for (int i = 0; i < 4; i++) {
                int len = (r[pos] & 0xff) | (r[pos + 1] & 0xff) << 8;
                // Fields are decoded as UTF-8 and joined with bars, so an empty field leaves
                // nothing between two bars.
                sb.append(i == 0 ? "" : "|").append(new String(r, pos + 2, len, StandardCharsets.UTF_8));
                pos += 2 + len;
            }
            descriptions.add(sb.toString());
        }
        return descriptions;
    }

    private static String date(byte[] record) {
        // Header bytes 7 to 21 hold the time as 15 ASCII characters, for example 20240102T123456.
        return new String(record, 7, 15, StandardCharsets.US_ASCII);
    }

    @Test
    public void postedAndRemovedNotificationsReachTheWatch() {
        listen();
        FakeWatch watch = watch("00:11:22:33:44:01", 185);
        connect(watch);

        StatusBarNotification mail = post("com.example.mail", 1, Notification.CATEGORY_EMAIL, "Alice", "Lunch at noon?", WHEN);
        settle();
        post("com.example.chat", 7, null, "Bob", "See you", WHEN + 60000);
        settle();
        remove(mail);
        settle();

        // The email gets id 0 and category code 6, and the chat with no category gets id 1 and
        // code 0. Removing the email sends a record for id 0 with event code 2, cut-in 0 and all
        // four fields empty.
        assertEquals(List.of(
                "0 0 1 6 com.example.mail|Alice||Lunch at noon?",
                "1 0 1 0 com.example.chat|Bob||See you",
                "0 2 0 0 |||"), describe(watch));
        // The date is the notification's when in the watch's home time, to the second; the
        // milliseconds are dropped.
        assertEquals("20240102T123456", date(records(watch).get(0)));
    }

    @Test
    public void ringingCallReachesTheWatchWithContactNameOrNumber() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The shadow resolver returns these rows for any query on the phone URI, so matching the
        // ringing number against them is left to the code under test.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(List.of(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        contacts.setResults(new Object[][]{{"Alice", "03-1111-2222"}, {"Carol", "090-1234-5678"}});
        shadowOf(mApp.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);
        listen();
        FakeWatch watch = watch("00:11:22:33:44:01", 185);
        connect(watch);

        // Matches the second row apart from its dashes, so the contact name is sent.
        ring("09012345678");
        // Differs in digits from the first row and matches no row, so the number itself is sent.
        ring("0312345678");
        ring("");

        // Only two records: the empty number sends nothing. Call records carry category code 1 and
        // an empty app name, and their ids count on from 0.
        assertEquals(List.of("0 0 1 1 |Carol||", "1 0 1 1 |0312345678||"), describe(watch));
    }

    @Test
    public void configurationAppliesStoredSettingsAndKeepsTheLastUpdateTime() {
        listen();
        // The watch reads right to left with KS glyphs first; the phone's locale (English) wants
        // neither.
        FakeWatch watch = watch("00:11:22:33:44:01", GBD_100, 185, new byte[]{0, 1, 1, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0});
        ConnectWatchClient client = connect(watch);

        List<byte[]> settings = watch.getWrites(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER);
        assertEquals(1, settings.size());
        // Exactly one settings write on connect, expected byte for byte. After the first byte it
        // equals the default watch value that the reconnect below reports.
        assertArrayEquals(new byte[]{49, 1, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0}, settings.get(0));
        // Applying the settings asks the system once to rebind the listener service.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
        post("com.example.mail", 1, null, "Alice", "Hi", WHEN);
        settle();
        CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(mApp, watch.getDevice().getAddress());
        // After a send, the when of the sent notification is stored for this device address.
        assertEquals(WHEN, prefs.getNotificationManagerLastUpdateWatchTime());

        // Reconnected with the stored settings: nothing to write back, and the notification
        // already sent is not sent again.
        client.disconnect();
        // The disconnect is settled before the value changes, so the next connection reads the new
        // value.
        settle();
        watch.setValue(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER, new byte[]{0, 1, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0});
        connect(watch);
        post("com.example.chat", 2, null, "Bob", "Yo", WHEN + 1000);
        settle();

        // Still only the write from the first connection.
        assertEquals(1, watch.getWrites(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION_MANAGER).size());
        // The email is not sent again on reconnect, and ids start at 0 again on the new
        // connection.
        assertEquals(List.of("0 0 1 0 com.example.mail|Alice||Hi", "0 0 1 0 com.example.chat|Bob||Yo"), describe(watch));
        // The stored time moves on to the chat's when.
        assertEquals(WHEN + 1000, prefs.getNotificationManagerLastUpdateWatchTime());
    }

    @Test
    public void recordsAreWrittenInChunksOfTheWatchMtu() {
        listen();
        // An MTU of 24 gives chunks of at most 20 bytes.
        FakeWatch watch = watch("00:11:22:33:44:01", 24);
        connect(watch);

        post("com.example.mail", 1, null, "Alice", "Lunch at noon?", WHEN);
        settle();

        // 22 + 2 + 16 + 2 + 5 + 2 + 2 + 14 = 65 bytes in chunks of 24 - 4 bytes
        List<Integer> sizes = new ArrayList<>();
        for (byte[] chunk : watch.getWrites(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION)) {
            sizes.add(chunk.length);
        }
        assertEquals(List.of(20, 20, 20, 5), sizes);
        assertEquals(List.of("0 0 1 0 com.example.mail|Alice||Lunch at noon?"), describe(watch));
    }

    @Test
    public void watchWithoutNotificationManagerIsSkipped() {
        listen();
        FakeWatch withServer = watch("00:11:22:33:44:01", 185);
        // Same characteristic values as the other watch; only the model name differs, so the model
        // alone decides that nothing is written.
        FakeWatch without = watch("00:11:22:33:44:02", "CASIO EQB-500", 185, new byte[]{0, 1, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0});
        connect(withServer);
        connect(without);

        post("com.example.mail", 1, null, "Alice", "Hi", WHEN);
        settle();
        ring("09012345678");

        // The call also reaches only the first watch and takes the next id.
        assertEquals(List.of("0 0 1 0 com.example.mail|Alice||Hi", "1 0 1 1 |09012345678||"), describe(withServer));
        assertEquals(0, without.getWrites(WFS, BleConstants$GattUuid.CASIO_NOTIFICATION).size());
    }

    @Test
    public void nothingIsSentBeforeTheServiceIsBound() {
        FakeWatch watch = watch("00:11:22:33:44:01", 185);
        connect(watch);
        // The bind of GattClientService does not complete.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, GattClientService.class));
        listen();

        post("com.example.mail", 1, null, "Alice", "Hi", WHEN);
        // ring settles, so any work queued by the post has also run before the assertion.
        ring("09012345678");

        // No record reaches the watch, even though it is connected.
        assertEquals(List.of(), describe(watch));
    }

    private void settle() {
        // Runs the paused worker and timer loopers of the link.
        mLink.settle();
    }
}
