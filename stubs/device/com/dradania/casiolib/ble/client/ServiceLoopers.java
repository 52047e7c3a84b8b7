// Part of the Android host stand-in (Robolectric): runs the work that Android's threads would run
// for GattClientService and its watches, since Robolectric runs a looper only when asked to.
package com.dradania.casiolib.ble.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServiceLoopers {

    /**
     * The service's worker and timer threads then run only when settle() or advance() runs them.
     */
    public static void pauseBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).pause();
            }
        }
    }

    /**
     * Runs the main looper, the other loopers and the bonding threads until none has work left.
     */
    public static void settle(GattClientService service) {
        for (int round = 0; round < 100; round++) {
            for (ConnectWatchClient client : service.getConnectWatchClientList()) {
                waitBonding(client);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (isQuiet(service)) {
                return;
            }
        }
        throw new IllegalStateException("the loopers do not settle");
    }

    /**
     * Advances the clock; the timer tasks due run.
     */
    public static void advance(GattClientService service, Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle(service);
    }

    private static boolean isQuiet(GattClientService service) {
        for (ConnectWatchClient client : service.getConnectWatchClientList()) {
            Future<?> future = client.mGattCallback.mWaitBondingFuture;
            if (future != null && !future.isDone()) {
                return false;
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return true;
    }

    private static void waitBonding(ConnectWatchClient client) {
        Future<?> future = client.mGattCallback.mWaitBondingFuture;
        if (future == null) {
            return;
        }
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // the link went down meanwhile
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
