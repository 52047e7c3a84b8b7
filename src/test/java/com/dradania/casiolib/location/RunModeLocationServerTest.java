package com.dradania.casiolib.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.WatchTestLink;
import com.dradania.casiolib.ble.common.BleConstants$GattUuid;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWatchGatt.class)
public class RunModeLocationServerTest {

    private static final BleConstants$GattUuid WFS = BleConstants$GattUuid.CASIO_WATCH_FEATURES_SERVICE;
    private static final BleConstants$GattUuid RUN_MODE = BleConstants$GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE;

    private WatchTestLink mLink;
    private FakeWatch mWatch;
    /**
     * States reported through the service listener, in order.
     */
    private final List<RunModeLocationServer$State> mStates = new ArrayList<>();

    @Before
    public void setUp() {
        mLink = new WatchTestLink();
        mLink.service.addListener(new GattClientService.GattClientServiceListener() {
            @Override
            public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer$State state) {
                mStates.add(state);
            }
        });
        mWatch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
        mLink.connect(mWatch);
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    private void watchSends(int command) {
        // Commands are five bytes with only the first one set; the tests use 0 to start and 1 to
        // stop.
        mWatch.sendNotification(WFS, RUN_MODE, new byte[]{(byte) command, 0, 0, 0, 0});
        mLink.settle();
    }

    /**
     * A fix a second after the one before.
     */
    private void phoneIsAt(double latitude) {
        // The clock moves first, so each fix's wall time and elapsed time are one second after the
        // previous fix.
        mLink.advance(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the service's own LocationManager; settle runs the work it queues.
        shadowOf(mLink.service.getSystemService(LocationManager.class)).simulateLocation(location);
        mLink.settle();
    }

    private void assertWatchReceived(byte[]... values) {
        List<byte[]> writes = mWatch.getWrites(WFS, RUN_MODE);
        assertEquals(values.length, writes.size());
        for (int i = 0; i < values.length; i++) {
            assertArrayEquals(values[i], writes.get(i));
        }
    }

    private static byte[] value(int response, int metres) {
        // Built with the library's own encoder, so the test checks the response code and metres,
        // not the byte layout.
        return RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) response, metres);
    }

    @Test
    public void runSendsTheMetresBetweenFixesUntilStopped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        watchSends(0);
        phoneIsAt(35.000);
        // 0.001 degrees of latitude are 111.19 m, 0.0025 degrees 277.98 m
        phoneIsAt(35.001);
        phoneIsAt(35.0035);
        watchSends(1);
        phoneIsAt(35.005);

        // Three writes: response 3 with 0 metres, then response 5 with the distance between
        // successive fixes cut to whole metres (111.19 becomes 111, 277.98 becomes 277). The fix
        // after the stop command adds no write.
        assertWatchReceived(value(3, 0), value(5, 111), value(5, 277));
        assertEquals(List.of(RunModeLocationServer$State.STARTED, RunModeLocationServer$State.STOPPED), mStates);
    }

    @Test
    public void startWithoutFineLocationPermissionCannotStart() {
        // approximate location alone gives no GPS fixes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        watchSends(0);
        phoneIsAt(35.000);
        phoneIsAt(35.001);

        // A single write with response 4 and 0 metres; neither fix produces a distance.
        assertWatchReceived(value(4, 0));
        // Only CANNOT_STARTED is reported, never STARTED.
        assertEquals(List.of(RunModeLocationServer$State.CANNOT_STARTED), mStates);
    }
}
