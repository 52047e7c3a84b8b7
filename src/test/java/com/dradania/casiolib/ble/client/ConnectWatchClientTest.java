/*
 * Robolectric tests that drive ConnectWatchClient against simulated watches through a fresh
 * WatchTestLink in each test, which tearDown closes. A service listener records every state change
 * as "address state", and statesOf picks one watch's sequence out of that record. Simulated time
 * moves only when a test calls settle or advance, so timeouts and polling fire exactly where a
 * test expects them. Tests cover the configuration read, RSSI history, Tx power polling, both ways
 * to disconnect, a late discovery result, two watches at once, the connection process token queue
 * and the connect retry window.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class ConnectWatchClientTest {

    private static final String ADDRESS_1 = "00:11:22:33:44:01";
    private static final String ADDRESS_2 = "00:11:22:33:44:02";
    private static final String GBD_100 = "CASIO GBD-100";

    private WatchTestLink mLink;
    private GattClientService mService;
    /**
     * "address state" of every state change GattClientService reports.
     */
    private final List<String> mStates = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        mLink = new WatchTestLink();
        mService = mLink.service;
        // Registered before any connect, so the first CONNECTING is recorded; only the address and
        // the state are kept, while status and kindsOfConnection are ignored.
        mService.addListener(new GattClientService.GattClientServiceListener() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, ConnectWatchClient$ConnectionState state, int kindsOfConnection) {
                mStates.add(device.getAddress() + " " + state);
            }
        });
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    private void settle() {
        mLink.settle();
    }

    private void advance(long seconds) {
        mLink.advance(Duration.ofSeconds(seconds));
    }

    private List<String> statesOf(FakeWatch watch) {
        List<String> states = new ArrayList<>();
        // Iterating a synchronizedList needs its lock held by hand, or a state added by a callback
        // during the loop could throw ConcurrentModificationException.
        synchronized (mStates) {
            for (String state : mStates) {
                if (state.startsWith(watch.getDevice().getAddress() + " ")) {
                    // Strips the "address " prefix, so "00:11:22:33:44:01 CONNECTED" becomes
                    // "CONNECTED".
                    states.add(state.substring(state.indexOf(' ') + 1));
                }
            }
        }
        return states;
    }

    private ConnectWatchClient connect(FakeWatch watch) {
        return mLink.connect(watch);
    }

    @Test
    public void watchConnectsAndEveryServerHearsTheConfiguration() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        // The first byte, 9, is the value the analytics server is expected to keep as its kinds of
        // connection.
        watch.setValue(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE, new byte[]{9, 0});

        ConnectWatchClient client = connect(watch);

        // Just these two states means the configuration worked on the first try, with no
        // DISCONNECTED and no retry in between.
        assertEquals(List.of("CONNECTING", "CONNECTED"), statesOf(watch));
        assertTrue(watch.isConnected());
        // The configuration read Setting for BLE (through the all-features characteristics).
        assertArrayEquals(new byte[]{9, 0}, client.getRemoteValueCache().get(
                BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE));
        // ConnectWatchClient$4 calls every server's onFinishedConfiguration in turn and starts the
        // Tx power polling after the last one; the analytics server keeps the kinds it was given.
        assertTrue(mService.hasTask(client.getScheduledType("private/read_tx_power_polling")));
        // 9 is the first byte of the Setting for BLE value given to the watch above.
        assertEquals(9, ((GattClientService.AnalyticsServer.DeviceRecord) client.mCasioLibServerMap
                .get(ConnectWatchClient$CasioLibServer.ANALYTICS_SERVER)).mKindsOfConnection);
    }

    @Test
    public void rssiReadingsReachTheListenerNewestFirst() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        watch.setRssi(-55);
        final List<int[]> histories = Collections.synchronizedList(new ArrayList<int[]>());
        ConnectWatchClient client = connect(watch);
        // The listener is added after the connect, yet histories already holds an entry on the
        // next line, so adding a listener is expected to hand over the current history at once.
        client.addOnRemoteRssiChangedListener(new IOnRemoteRssiChangedListener() {
            @Override
            public void onChangedRemoteRssi(int[] history) {
                histories.add(history);
            }
        });
        assertEquals(-55, histories.get(0)[0]);

        watch.setRssi(-70);
        // A minute is long enough for at least one more RSSI reading.
        advance(60);

        // The newest reading is at index 0 and the one before it at 1; a slot with no reading yet
        // holds REMOTE_RSSI_MIN.
        int[] last = histories.get(histories.size() - 1);
        assertEquals(-70, last[0]);
        assertEquals(-55, last[1]);
        assertEquals(ConnectWatchClient.REMOTE_RSSI_MIN, last[2]);
    }

    @Test
    public void watchThatStopsAnsweringTxPowerReadsIsDropped() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        ConnectWatchClient client = connect(watch);
        // A minute of answered polling leaves the link up.
        advance(60);
        assertEquals(ConnectWatchClient$ConnectionState.CONNECTED, client.getConnectionState());

        watch.stopAnswering(BleConstants$GattUuid.TX_POWER_SERVICE, BleConstants$GattUuid.TX_POWER_LEVEL);
        // 60 s without Tx power answers is not yet enough to drop the link and 110 s is, so the
        // drop happens somewhere between the two.
        advance(60);
        assertEquals(ConnectWatchClient$ConnectionState.CONNECTED, client.getConnectionState());
        advance(50);

        // The client disconnects on its own, and the record shows exactly one DISCONNECTED.
        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, client.getConnectionState());
        assertEquals(List.of("CONNECTING", "CONNECTED", "DISCONNECTED"), statesOf(watch));
        assertFalse(watch.isConnected());
    }

    @Test
    public void disconnectEndsDisconnectedAndClosesTheServers() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        ConnectWatchClient client = connect(watch);
        // Checked first, so the empty server map after the disconnect shows that the servers were
        // created and then closed.
        assertTrue(client.getNotificationManagerServer() != null);

        client.disconnect();
        settle();

        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, client.getConnectionState());
        assertEquals(List.of("CONNECTING", "CONNECTED", "DISCONNECTED"), statesOf(watch));
        assertFalse(watch.isConnected());
        // closeCasioLibServers closes every server, then empties the map.
        assertTrue(client.mCasioLibServerMap.isEmpty());
        // The polling task is cancelled, so no Tx power read is sent on the closed link.
        assertFalse(mService.hasTask(client.getScheduledType("private/read_tx_power_polling")));
    }

    @Test
    public void emptyDiscoveryArrivingAfterDisconnectIsDropped() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        ConnectWatchClient client = connect(watch);
        client.disconnect();
        settle();
        // the framework still lists the link when the late result comes in
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, watch.getDevice());

        // Calls the callback directly with a new Gatt object, as a result arriving after the
        // disconnect would.
        client.mGattCallback.onServicesDiscovered(ShadowBluetoothGatt.newInstance(watch.getDevice()), BluetoothGatt.GATT_SUCCESS);
        settle();

        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, client.getConnectionState());
        // No second CONNECTED: the stale discovery must not start the configuration again.
        assertEquals(List.of("CONNECTING", "CONNECTED", "DISCONNECTED"), statesOf(watch));
    }

    @Test
    public void disconnectCompatibleAsksTheWatchToDropTheLink() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        ConnectWatchClient client = connect(watch);

        client.disconnectCompatible();
        settle();

        List<byte[]> written = watch.getWrites(BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants$GattUuid.CASIO_SETTING_FOR_BLE);
        // The disconnect request is written exactly once.
        assertEquals(1, written.size());
        assertTrue(RemoteCasioWatchFeaturesService.isSettingForBleDisconnectRequest(written.get(0)));
        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, client.getConnectionState());
        assertEquals(List.of("CONNECTING", "CONNECTED", "DISCONNECTED"), statesOf(watch));
        assertTrue(client.mCasioLibServerMap.isEmpty());
    }

    @Test
    public void secondWatchConnectsBesideTheFirst() {
        FakeWatch first = new FakeWatch(ADDRESS_1, GBD_100);
        // A second model whose services differ from the first's; the checks at the end rely on
        // that.
        FakeWatch second = new FakeWatch(ADDRESS_2, "CASIO EQB-500");
        ConnectWatchClient firstClient = connect(first);

        ConnectWatchClient secondClient = connect(second);

        assertEquals(ConnectWatchClient$ConnectionState.CONNECTED, firstClient.getConnectionState());
        assertEquals(List.of("CONNECTING", "CONNECTED"), statesOf(first));
        assertEquals(List.of("CONNECTING", "CONNECTED"), statesOf(second));
        assertEquals(2, mService.getConnectWatchClientList().size());
        // Both devices must appear in the framework's list of connected devices, not only in the
        // client list.
        assertTrue(mService.getConnectedDeicesOnFW().containsAll(List.of(first.getDevice(), second.getDevice())));
        // The second model has no all-features characteristic: its services are used directly.
        assertTrue(secondClient.getCasioAllFeaturesServer() == null);
        assertTrue(secondClient.getCasioCurrentTimeService() != null);
    }

    @Test
    public void connectionProcessTokensRunOneAtATimeInQueueOrder() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        // Built directly instead of through connect, so no connection traffic takes tokens while
        // the queue is checked.
        ConnectWatchClient client = new ConnectWatchClient(mService, watch.getDevice());
        final List<String> ran = new ArrayList<>();
        final List<ConnectWatchClient$ConnectionProcessToken> running = new ArrayList<>();
        // Records each run and keeps its token without releasing it, so the next queued task has
        // to wait until the test releases the token.
        class Task extends ConnectWatchClient$ConnectionProcessTokenTask {
            final String mName;

            Task(String name) {
                mName = name;
            }

            @Override
            protected void run(ConnectWatchClient$ConnectionProcessToken token) {
                ran.add(mName);
                running.add(token);
            }
        }

        client.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new Task("notification"));
        client.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER, new Task("schedule 1"));
        client.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.WATCH_DATA_WRITER, new Task("writer"));
        // replaces the waiting schedule token in its place
        client.requestConnectionProcessToken(ConnectWatchClient$ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER, new Task("schedule 2"));
        settle();
        // Only the first task runs; the others wait for its token.
        assertEquals(List.of("notification"), ran);

        running.get(0).releaseToken();
        settle();
        // "schedule 1" never runs, because the second SCHEDULE_TIMER_SERVER request took its place
        // ahead of the writer.
        assertEquals(List.of("notification", "schedule 2"), ran);

        running.get(1).releaseToken();
        settle();
        assertEquals(List.of("notification", "schedule 2", "writer"), ran);
    }

    @Test
    public void failedConnectInsideTheGraceWindowIsRetried() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        // The watch refuses one connection attempt and accepts the next.
        watch.refuseConnections(1);

        ConnectWatchClient client = connect(watch);

        ShadowBluetoothDevice device = Shadow.extract(watch.getDevice());
        // Two Gatt objects: one for the refused attempt and one for the retry.
        assertEquals(2, device.getBluetoothGatts().size());
        // The refused attempt is still reported as DISCONNECTED before the retry's CONNECTING.
        assertEquals(List.of("CONNECTING", "DISCONNECTED", "CONNECTING", "CONNECTED"), statesOf(watch));
        assertEquals(ConnectWatchClient$ConnectionState.CONNECTED, client.getConnectionState());
    }

    @Test
    public void failedConnectAfterTheGraceWindowIsFinal() {
        FakeWatch watch = new FakeWatch(ADDRESS_1, GBD_100);
        watch.refuseConnections(1);
        // Calls the service directly so that the refusal can be held back while the clock moves.
        ConnectWatchClient client = mService.connect(watch.getDevice());
        // Runs the queued connect request now, so the 9 s are counted from the moment the request
        // was issued.
        shadowOf(mService.getServiceHandler().getLooper()).idle();
        // the failure comes 9 s after the request, before the 10 s connection timeout
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));

        settle();

        ShadowBluetoothDevice device = Shadow.extract(watch.getDevice());
        // Only one Gatt object: once the grace window has passed, there is no retry.
        assertEquals(1, device.getBluetoothGatts().size());
        assertEquals(List.of("CONNECTING", "DISCONNECTED"), statesOf(watch));
        assertEquals(ConnectWatchClient$ConnectionState.DISCONNECTED, client.getConnectionState());
    }
}
