// Starts the app the way Android launches it, with Robolectric standing in for the Android host
// and stubs/host for the Xamarin runtime: SplashActivity is created and taken through onCreate to
// where its callbacks pass to the managed runtime, and what reached the runtime stand-in is printed.
package com.dradania.edificeconnected;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mono.android.TypeManager;

public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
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
        }
    }
}
