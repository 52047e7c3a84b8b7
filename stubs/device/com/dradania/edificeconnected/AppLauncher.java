// Starts the app the way Android launches it, with Robolectric standing in for the Android host
// and stubs/host for the Xamarin runtime: SplashActivity is created and taken through onCreate to
// where its callbacks pass to the managed runtime, and what reached the runtime stand-in is printed.
// Then, as the app does, it starts GattClientService, connects a watch (the FakeWatch stand-in)
// and prints the state changes the service reports.
package com.dradania.edificeconnected;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import com.dradania.casiolib.ble.client.ConnectWatchClient$ConnectionState;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.ServiceLoopers;
import com.dradania.casiolib.watch.FakeWatch;
import com.dradania.casiolib.watch.ShadowWatchGatt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import mono.android.TypeManager;

import static org.robolectric.Shadows.shadowOf;

public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowWatchGatt.class)
    public static class Launch {
        @Test
        public void launch() {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
            System.out.println("SplashActivity created: " + splash.get().getLocalClassName());
            System.out.println("registered: " + SplashActivity.__md_methods.trim());
            for (String activated : TypeManager.getActivated()) {
                System.out.println("activated: " + activated);
            }
            try {
                splash.start().resume();
            } catch (UnsatisfiedLinkError e) {
                System.out.println("onResume passed to the managed runtime: " + e.getMessage());
            }

            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            shadowOf(manager.getAdapter()).setEnabled(true);
            GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
            service.addListener(new GattClientService.GattClientServiceListener() {
                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status, ConnectWatchClient$ConnectionState state, int kindsOfConnection) {
                    System.out.println("watch " + device.getAddress() + ": " + state + " (status " + status + ", kinds " + kindsOfConnection + ")");
                }
            });
            ServiceLoopers.pauseBackgroundLoopers();
            FakeWatch watch = new FakeWatch("00:11:22:33:44:01", "CASIO GBD-100");
            System.out.println("GattClientService started; connecting " + watch.getDevice().getAddress());
            service.connect(watch.getDevice());
            ServiceLoopers.settle(service);
            service.getConnectWatchClientList().get(0).disconnect();
            ServiceLoopers.settle(service);
        }
    }
}
