/*
 * Process-wide singleton that stays empty until a library service registers itself, then owns the
 * database helper, the find me handler and the activity lifecycle callbacks. The services call the
 * setters of the inner callbacks object, and a non-null service makes setContext take its
 * application context, build the helper and handler, and register the callbacks with the
 * Application. From then on the callbacks count started activities and, on the first start and the
 * last stop, tell every watch client of the GATT service about the foreground or background
 * change. The helper and handler getters share setContext's lock and return null until it has run.
 */
package com.dradania.casiolib.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

/**
 * The library's singleton. It takes the application context from the first library service that
 * sets itself in ({@link CasioLibActivityLifecycleCallbacks#setGattClientService} or
 * {@link CasioLibActivityLifecycleCallbacks#setNotificationListenerService}, called from the
 * services' onCreate on the main thread) and then holds the database, the find me handler and the
 * activity count of the application.
 */
public class CasioLib {

    /**
     * Asset name of the default find me sound.
     */
    private static final String DEFAULT_FIND_ME_SOUND = "find_me.wav";

    /**
     * Created eagerly, so getInstance needs no locking and always returns this object.
     */
    private static final CasioLib INSTANCE = new CasioLib();

    /**
     * One callbacks object lives for the whole process; setContext registers this same object
     * again with each new application context.
     */
    private final CasioLibActivityLifecycleCallbacks mActivityLifecycleCallbacks = new CasioLibActivityLifecycleCallbacks();
    private final AirData mAirData = new AirData();
    private Context mContext = null;
    private CasioLibDBHelper mDBHelper = null;
    private FindMeHandler mFindMeHandler = null;

    private CasioLib() {
    }

    public static CasioLib getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the application context; called on the main thread, so the find me handler is bound
     * to the main looper. A new application context (a new process or application) replaces the
     * old one.
     */
    synchronized void setContext(Context context) {
        // Application contexts are compared by identity, so repeated calls from both services in
        // the same process return here and do nothing.
        Context appContext = context.getApplicationContext();
        if (appContext == mContext) {
            return;
        }
        Log.d(Log$Tag.OTHER, "CasioLib setContext() context=" + appContext);
        mContext = appContext;
        // The replaced helper is closed before the new one takes its place; on the first call it
        // is still null.
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        mDBHelper = new CasioLibDBHelper(appContext);
        mFindMeHandler = new FindMeHandler(appContext, DEFAULT_FIND_ME_SOUND);
        ((Application) appContext).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    public CasioLibActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mActivityLifecycleCallbacks;
    }

    public AirData getAirData() {
        return mAirData;
    }

    /**
     * @return the database, or null before a library service has started
     */
    public synchronized CasioLibDBHelper getDBHelper() {
        return mDBHelper;
    }

    /**
     * @return the find me handler, or null before a library service has started
     */
    public synchronized FindMeHandler getFindMeHandler() {
        return mFindMeHandler;
    }

    /**
     * Ends find me if it is running.
     */
    public void hideFindMe() {
        // Reads the handler through the synchronized getter and calls it outside the lock; before
        // any service has started, nothing happens.
        FindMeHandler findMeHandler = getFindMeHandler();
        if (findMeHandler != null) {
            findMeHandler.hideFindMe();
        }
    }

    /**
     * Counts the started activities of the application, holds the library's services and tells the
     * connected watches when the application comes to the foreground or goes to the background.
     */
    public class CasioLibActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities between onActivityStarted and onActivityStopped; it is guarded by
         * this callbacks object's monitor, which isApplicationInForeground also takes.
         */
        private int mStartedActivityCount = 0;
        /**
         * Volatile, so the lifecycle callbacks see the service set from its onCreate without
         * taking a lock; it is null until set or after being cleared.
         */
        private volatile GattClientService mGattClientService = null;
        private volatile CasioLibNotificationListenerService mNotificationListenerService = null;

        public void setGattClientService(GattClientService service) {
            mGattClientService = service;
            // Passing null only clears the field; the context, helper and handler stay as they
            // are.
            if (service != null) {
                setContext(service);
            }
        }

        public void setNotificationListenerService(CasioLibNotificationListenerService service) {
            mNotificationListenerService = service;
            if (service != null) {
                setContext(service);
            }
        }

        public synchronized boolean isApplicationInForeground() {
            return mStartedActivityCount > 0;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            boolean toForeground;
            synchronized (this) {
                // Worked order: A starts (count 1, foreground sent), B starts (2, nothing), A
                // stops (1, nothing), B stops (0, background sent).
                mStartedActivityCount++;
                toForeground = mStartedActivityCount == 1;
            }
            // The volatile field is read once into a local, so the null check and the loop use the
            // same service; the watch calls run outside the monitor.
            GattClientService service = mGattClientService;
            if (toForeground && service != null) {
                for (ConnectWatchClient client : service.getConnectWatchClientList()) {
                    client.onApplicationForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean toBackground;
            synchronized (this) {
                mStartedActivityCount--;
                // Only the step down to zero reports the background, mirroring the step up to one
                // in onActivityStarted.
                toBackground = mStartedActivityCount == 0;
            }
            GattClientService service = mGattClientService;
            if (toBackground && service != null) {
                for (ConnectWatchClient client : service.getConnectWatchClientList()) {
                    client.onApplicationBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
