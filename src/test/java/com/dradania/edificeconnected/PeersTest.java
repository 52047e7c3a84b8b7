/*
 * Checks that creating the Java peer classes registers their managed types and records
 * activations. Building each class, whether an activity, a receiver or a listener implementor,
 * must register its type name with mono.android.Runtime. It must also add one "<type> <- <Java
 * class>" entry to TypeManager.getActivated(). Where the lifecycle goes past that into native
 * methods, the tests expect an UnsatisfiedLinkError.
 */
package com.dradania.edificeconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class PeersTest {

    private static boolean activated(String typeName, Class<?> cls) {
        // Activation entries take the form "<type name> <- <Java class name>".
        return TypeManager.getActivated().contains(typeName + " <- " + cls.getName());
    }

    @Test
    public void launcherCreatesSplashAndForwardsResumeToTheRuntime() {
        // create() runs only onCreate, which completes here, and resume is tried separately below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        String type = "EDIFICE.Droid.SplashActivity, EDIFICE.Droid";
        // assertSame requires the very Class object to be registered under the type name.
        assertSame(SplashActivity.class, Runtime.getRegisteredClass(type));
        assertTrue(activated(type, SplashActivity.class));
        // Past onCreate the lifecycle goes to the managed side, which is not part of this tree.
        assertThrows(UnsatisfiedLinkError.class, controller::resume);
    }

    @Test
    public void mainActivityAndReceiverRegisterAndActivate() {
        // MainActivity's create throws, yet the activation below is already recorded, so
        // activation happens before the failing native call.
        assertThrows(UnsatisfiedLinkError.class, () -> Robolectric.buildActivity(MainActivity.class).create());
        assertTrue(activated("EDIFICE.Droid.MainActivity, EDIFICE.Droid", MainActivity.class));
        // The registered methods form one newline-separated string, with one line per method: 42
        // for MainActivity.
        assertEquals(42, Runtime.getRegisteredMethods("EDIFICE.Droid.MainActivity, EDIFICE.Droid").split("\n").length);

        // Built directly, with no lifecycle, because constructing it is what activates it.
        new NotificationBroadcastReceiver();
        assertTrue(activated("EDIFICE.Droid.NotificationBroadcastReceiver, EDIFICE.Droid", NotificationBroadcastReceiver.class));
    }

    @Test
    public void listenerPeersActivateTheirExactClassOnly() throws Exception {
        String[] peers = {
            "mono.com.amap.api.services.route.RouteSearch_OnRoutePlanSearchListenerImplementor",
            "mono.com.autonavi.ae.gmap.glanimation.AdglMapAnimationMgr_MapAnimationListenerImplementor",
            "mono.com.autonavi.ae.gmap.listener.AMapWidgetListenerImplementor",
            "mono.com.autonavi.amap.mapcore.AeUtil_ZipCompressProgressListenerImplementor",
            "mono.com.autonavi.amap.mapcore.interfaces.IAMapListenerImplementor",
            "mono.com.autonavi.amap.mapcore.maploader.NetworkState_NetworkChangeListenerImplementor",
            "mono.com.casio.casiolib.ble.common.IOnFinishListenerImplementor",
            "mono.com.casio.casiolib.phonefinder.FindMeHandler_IFindMeStateListenerImplementor",
            "mono.com.casio.casiolib.ble.client.WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor",
            "mono.com.casio.casiolib.ble.client.DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor",
            "mono.com.casio.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor",
            "mono.com.casio.eventlogger.CasioEventLogger_OnAddEventLogListenerImplementor",
            "mono.com.casio.eventlogger.CasioEventLogger_OnExportToZipListenerImplementor",
            "mono.com.casio.eventlogger.CasioEventLogger_OnLoadLogListenerImplementor",
        };
        for (String name : peers) {
            // Each peer is loaded by name and built through its public no-argument constructor.
            Class<?> cls = Class.forName(name);
            int before = TypeManager.getActivated().size();
            cls.getConstructor().newInstance();
            // Each construction adds exactly one entry, and that entry, at index before, names the
            // class itself.
            assertEquals(name, before + 1, TypeManager.getActivated().size());
            assertTrue(name, TypeManager.getActivated().get(before).endsWith(" <- " + name));
        }
        int before = TypeManager.getActivated().size();
        new mono.com.casio.casiolib.ble.common.IOnFinishListenerImplementor() { };
        // An anonymous subclass adds no activation, so a peer activates only when the object's
        // class is the peer class itself.
        assertEquals(before, TypeManager.getActivated().size());
    }
}
