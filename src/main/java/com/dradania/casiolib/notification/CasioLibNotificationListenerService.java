/*
 * Mirrors the device's active status-bar notifications and incoming calls to connected watches.
 * Each post or removal rebuilds mNotifications from the OS and sorts it oldest first. The list
 * then goes to the NotificationDataForPreAlpha singleton and to the NotificationManagerServer of
 * every connected watch client. Delivery to watches needs mGattClientService, which is set only
 * once the binding started in onCreate connects; until then, refreshes still rebuild the list but
 * nothing is sent. A PhoneStateListener registered in onCreate turns a ringing call into a ringing
 * notification, adding the caller's contact name when contacts may be read.
 */
package com.dradania.casiolib.notification;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log$Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 通知のLocalListenerServiceを実装して、
 * 端末の通知データを取得しています。
 */
public class CasioLibNotificationListenerService extends NotificationListenerService {

    /**
     * Bound in onCreate and unbound in onDestroy. The connected callback stores the service and at
     * once pushes the current list to the watches. A disconnect clears the reference, so every
     * watch-facing method returns early.
     */
    private final ServiceConnection mGattClientServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mGattClientService = ((GattClientService.LocalBinder) service).getService();
            onGattClientServiceConnected();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mGattClientService = null;
        }
    };
    /**
     * Null while unbound; every method that uses it checks for null first.
     */
    GattClientService mGattClientService = null;

    /**
     * Raw list of StatusBarNotification, rebuilt from scratch on every refresh and kept sorted by
     * post time, oldest first. The same list object is handed to the data singleton and to every
     * watch manager.
     */
    private final List mNotifications = new ArrayList();

    /**
     * True only when the check returns PERMISSION_GRANTED; used to guard the contacts query.
     */
    final boolean checkSelfPermission(@NonNull Context context, String permission){
        return PermissionChecker.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Debug aid that logs one line per held notification. EXTRA_MESSAGES is read only on Android N
     * or later; older versions log null for it.
     */
    private void dumpCurrentNotification() {
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - dumpCurrentNotification() this=" + hashCode());
        for (Object obj : mNotifications) {
            StatusBarNotification sbn = (StatusBarNotification) obj;
            Notification notif = sbn.getNotification();
            Log.d(Log$Tag.OTHER, "    pkg=" + sbn.getPackageName()
                    + ", postTime=" + CasioLibUtil.toString(TimeCorrectInfo.getDeviceCalendar(sbn.getPostTime()))
                    + ", flag=" + notif.flags
                    + ", cat=" + notif.category
                    + ", title=" + notif.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + notif.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", sub_text=" + notif.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + ", message=" + (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT ? notif.extras.getCharSequence(Notification.EXTRA_MESSAGES) : null)
                    + ", big_text=" + notif.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            );
        }
    }

    /**
     * Runs once the GATT service is bound. It logs the list built in onCreate and then delivers it
     * to the watches, because posts that arrived before binding returned early without being sent.
     */
    final void onGattClientServiceConnected() {
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onGattClientServiceConnected()");
        dumpCurrentNotification();
        updateNotificationsForWatch();
    }

    /**
     * Forwards a ringing call to every connected watch client that has a
     * NotificationManagerServer, and does nothing while the GATT service is unbound. contact is
     * null when no name was found.
     */
    final void sendRingingNotificationForWatch(String phoneNumber, String contact, long nCurrentTime) {

        if(mGattClientService == null){
            return;
        }

        List<ConnectWatchClient> clients = mGattClientService.getConnectWatchClientList();
        for(ConnectWatchClient client : clients){
            NotificationManagerServer manager = client.getNotificationManagerServer();
            if(manager == null){
                continue;
            }

            manager.sendRingingNotifications(phoneNumber,contact,nCurrentTime);
        }
    }

    /**
     * Clearing first makes the list an exact copy of the OS state, so removed notifications drop
     * out. A null array from getActiveNotifications leaves the list empty.
     */
    private void updateNotifications() {
        mNotifications.clear();
        StatusBarNotification[] notifications = getActiveNotifications();
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - updateNotifications() list=" + Arrays.toString(notifications));
        if (null != notifications) {
            mNotifications.addAll(Arrays.asList(notifications));
        }
        Collections.sort(mNotifications, new Comparator<StatusBarNotification>() {
            @Override
            public int compare(StatusBarNotification o1, StatusBarNotification o2) {
                // Maps the sign of the difference to -1, 0 or 1 for oldest-first order. For post
                // times 1000 and 3000 the difference is -2000, so 1000 sorts first.
                long tmp = o1.getPostTime() - o2.getPostTime();
                return (tmp < 0) ? -1 : ((tmp == 0) ? 0 : 1);
            }
        });
        dumpCurrentNotification();
        // The singleton records receive and removal times from this snapshot;
        // notifyOnNotificationChanged is skipped while unbound.
        NotificationDataForPreAlpha.getInstance().setCurrentOSNotifications(mNotifications);
        if (null != mGattClientService) {
            mGattClientService.notifyOnNotificationChanged();
        }
    }

    /**
     * Pushes the current list to each watch client's manager, skipping clients without one.
     * Callers must refresh mNotifications first.
     */
    private void updateNotificationsForWatch() {
        if(mGattClientService == null){
            return;
        }

        List<ConnectWatchClient> clients = mGattClientService.getConnectWatchClientList();
        for(ConnectWatchClient client : clients){
            NotificationManagerServer notificationManagerServer = client.getNotificationManagerServer();
            if(notificationManagerServer == null){
                continue;
            }

            notificationManagerServer.updateNotifications(mNotifications);
        }

    }

    /**
     * The list is built before binding, so onGattClientServiceConnected has a snapshot to deliver
     * once the connection arrives. At this point mGattClientService is still null, so
     * updateNotifications only stores and records the list.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onCreate()");
        updateNotifications();
        GattClientService.bindService(this, mGattClientServiceConnection);
        CasioLib.getInstance().getActivityLifecycleCallbacks().setNotificationListenerService(this);

        registerPhoneStateListener();
    }

    /**
     * Undoes onCreate: clears the singleton's history, unbinds, deregisters from the lifecycle
     * callbacks and stops call-state updates with LISTEN_NONE. Nulling mPhoneListener lets a later
     * registerPhoneStateListener build a fresh listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onDestroy()");
        NotificationDataForPreAlpha.getInstance().clearAllData();
        unbindService(mGattClientServiceConnection);
        CasioLib.getInstance().getActivityLifecycleCallbacks().setNotificationListenerService(null);

        if(mPhoneListener != null){
            TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }
    }

    /**
     * Refreshes the snapshot when the system connects the listener but does not push it to
     * watches; that happens on the next post, removal or GATT connection.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onListenerConnected()");
        updateNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onListenerDisconnected()");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onNotificationPosted() notification=" + notification);
        // The refresh must come before delivery so the watches receive a list that includes this
        // notification.
        updateNotifications();
        updateNotificationsForWatch();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        Log.d(Log$Tag.OTHER, "CasioLibNotificationListenerService - onNotificationRemoved() notification=" + notification);
        // The refresh runs first so the list sent to the watches no longer holds this
        // notification.
        updateNotifications();
        updateNotificationsForWatch();
    }

    /**
     * Created lazily by registerPhoneStateListener, reused on later calls and cleared in
     * onDestroy.
     */
    private PhoneStateListener mPhoneListener = null;

    /**
     * Repeated calls keep the same listener instance and only register it again for
     * LISTEN_CALL_STATE.
     */
    public void registerPhoneStateListener(){
        if(mPhoneListener == null) {
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Only the ringing state is handled; other call states are ignored. The
                    // timestamp is taken before the contacts scan, so it reflects when ringing was
                    // reported.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {

                        String contact = null;
                        long nCurrentTime = new Date().getTime();
                        Log.d(Log$Tag.BLUETOOTH, "Ringing call: " + incomingNumber + ", PostTime=" + nCurrentTime);

                        // The do-while(false) block only groups the lookup. An empty incoming
                        // number returns from the callback, so nothing is sent without a number.
                        // Without READ_CONTACTS, contact stays null and the number alone is sent.
                        do {
                            if (TextUtils.isEmpty(incomingNumber)) {
                                return;
                            }

                            // look up the caller's name in the contacts by matching the number without hyphens
                            if (checkSelfPermission(CasioLibNotificationListenerService.this,
                                    Manifest.permission.READ_CONTACTS)) {
                                // Scans every phone row in order and keeps the first whose number
                                // equals the incoming one once hyphens are removed from both; for
                                // example, 090-1234-5678 matches 09012345678. Rows with an empty
                                // name or number are skipped. The break ends the row loop only, so
                                // the cursor is still closed.
                                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                                int totalContact = cursor.getCount();
                                cursor.moveToFirst();
                                for (int i = 0; i < totalContact; i++) {
                                    int indexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                    String displayName = cursor.getString(indexDisplayName);
                                    int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                    String number = cursor.getString(indexNumber);
                                    if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(displayName)) {
                                        Log.d(Log$Tag.OTHER, "Record Index" + i + "=="
                                                + cursor.getColumnName(indexDisplayName) + ":" + displayName);
                                        Log.d(Log$Tag.OTHER, "Record Index" + i + "=="
                                                + cursor.getColumnName(indexNumber) + ":" + number);

                                        if (number.replace("-", "").equals(incomingNumber.replace("-", ""))) {
                                            contact = displayName;
                                            break;
                                        }
                                    }
                                    cursor.moveToNext();
                                }
                                cursor.close();
                            }
                        } while (false);

                        sendRingingNotificationForWatch(incomingNumber, contact, nCurrentTime);
                    }
                }
            };
        }
        TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        Log.d(Log$Tag.BLUETOOTH,"  Telephony set listener");
    }
}
