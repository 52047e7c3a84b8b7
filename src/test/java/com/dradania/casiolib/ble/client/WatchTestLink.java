/*
 * Builds a GattClientService under Robolectric with Bluetooth switched on and its worker and timer
 * loopers paused, so each test moves time itself. connect runs the queued work and checks that the
 * link is up. advance and settle push the loopers forward. close destroys the service and then
 * runs what that left. Create one per test before any watch connects, and close it in teardown.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.dradania.casiolib.watch.FakeWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * For tests of the servers a watch drives: a created GattClientService whose worker and timer
 * loopers run only when the test settles them, and connections to watch stand-ins.
 */
public final class WatchTestLink {

    public final GattClientService service;
    private final ServiceController<GattClientService> mController;

    public WatchTestLink() {
        // The phone has been up for a while (the grace window is measured from boot).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // The adapter is enabled before create, so the service starts against an enabled adapter.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        mController = Robolectric.buildService(GattClientService.class).create();
        service = mController.get();
        // From here on, nothing on the worker or timer loopers runs until settle or advance.
        ServiceLoopers.pauseBackgroundLoopers();
    }

    public ConnectWatchClient connect(FakeWatch watch) {
        ConnectWatchClient client = service.connect(watch.getDevice());
        // Settling first lets the whole connection sequence finish, so the state read next is
        // final.
        settle();
        assertEquals(ConnectWatchClient$ConnectionState.CONNECTED, client.getConnectionState());
        return client;
    }

    /**
     * Advances the clock by the time; what falls due runs.
     */
    public void advance(Duration duration) {
        ServiceLoopers.advance(service, duration);
    }

    public void settle() {
        ServiceLoopers.settle(service);
    }

    public void close() {
        // Settling after destroy runs whatever the teardown left on the paused loopers.
        mController.destroy();
        settle();
    }
}
