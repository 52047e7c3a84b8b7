/*
 * Keeps a process-wide history of at most 30 OS notifications, with the times each was seen,
 * removed, and sent to or removed from the watch. The listener service passes each fresh
 * active-notification snapshot to setCurrentOSNotifications. That call adds unseen entries, stamps
 * or clears removal times, sorts newest first and trims the oldest. updateNotifyWatchNotifications
 * stamps watch times on entries already held, and clearAllData empties the history when the
 * listener service is destroyed. Entries are matched with
 * NotificationManagerServer.isEqualsNotification, not by object identity.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the OS notification data and the times it was received and sent to the watch.
 */
public final class NotificationDataForPreAlpha {

    private static final int MAX_COUNT = 30;///< maximum record count of list

    private static final NotificationDataForPreAlpha INSTANCE = new NotificationDataForPreAlpha();

    private final List mNotificationInfoList = new ArrayList();

    private NotificationDataForPreAlpha() {
    }

    /**
     * True when any element of the raw collection matches sbn by isEqualsNotification; an empty
     * collection gives false.
     */
    private static boolean contains(Collection collection, StatusBarNotification sbn) {
        for (Object notification : collection) {
            if (NotificationManagerServer.isEqualsNotification((StatusBarNotification) notification, sbn)) {
                return true;
            }
        }
        return false;
    }

    public static NotificationDataForPreAlpha getInstance() {
        return INSTANCE;
    }

    public void clearAllData() {
        mNotificationInfoList.clear();
    }

    /**
     * Returns a shallow copy. Callers may change the list freely, but the NotificationInfo
     * objects, including their mutable times, are shared.
     */
    public List getNotificationInfoList() {
        return new ArrayList(mNotificationInfoList);
    }

    public void setCurrentOSNotifications(Collection currentNotifications) {
        // Every entry stamped by one call gets this same time.
        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        // register notifications that are not in the list yet
        for (Object obj : currentNotifications) {
            StatusBarNotification sbn = (StatusBarNotification) obj;
            boolean bExistSbn = false;
            for (Object tmpObj : mNotificationInfoList) {
                if (NotificationManagerServer.isEqualsNotification(
                        ((NotificationDataForPreAlpha.NotificationInfo) tmpObj).mStatusBarNotification, sbn)) {
                    bExistSbn = true;
                    break;
                }
            }
            if (!bExistSbn) {
                mNotificationInfoList.add(new NotificationInfo(sbn, currentTime));
            }
        }
        // set the removed time when the OS no longer has the notification, reset it when it is back
        for (Object obj : mNotificationInfoList) {
            NotificationInfo info = (NotificationInfo) obj;

            boolean bRemoveStatus = !contains(currentNotifications, info.mStatusBarNotification);

            // A value of -1 means the entry is still active. An entry missing from the snapshot at
            // time 5000 gets 5000 and keeps it on later calls while still missing; it returns to
            // -1 if the OS shows it again.
            if (0 > info.mAppReceiveRemoveTime && bRemoveStatus) {
                info.mAppReceiveRemoveTime = currentTime;
            } else if (0 <= info.mAppReceiveRemoveTime && !bRemoveStatus) {
                info.mAppReceiveRemoveTime = -1;
            }
        }
        //sort list by OS post time, newest first
        Collections.sort(mNotificationInfoList, new Comparator<NotificationInfo>() {
            @Override
            public int compare(NotificationInfo o1, NotificationInfo o2) {
                // For post times 3000 as o1 and 1000 as o2, tmp is -2000, so the call returns -1
                // and 3000 stays ahead.
                long tmp = o2.mOSPostTime - o1.mOSPostTime;
                return (tmp < 0) ? -1 : ((tmp == 0) ? 0 : 1);
            }
        });
        //adjust list size
        while (MAX_COUNT < mNotificationInfoList.size()) {
            mNotificationInfoList.remove(mNotificationInfoList.size() - 1);
        }
    }

    /**
     * Stamps the current time on held entries found in listPost or listRemove. An entry in both
     * lists gets both times, and notifications not in the history are ignored.
     */
    public void updateNotifyWatchNotifications(Collection listPost, Collection listRemove) {
        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        for (Object obj : mNotificationInfoList) {
            NotificationInfo info = (NotificationInfo) obj;
            if (contains(listPost, info.mStatusBarNotification)) {
                info.mNotifyWatchPostTime = currentTime;
            }
            if (contains(listRemove, info.mStatusBarNotification)) {
                info.mNotifyWatchRemoveTime = currentTime;
            }
        }
    }

    /**
     * One history record, in which -1 means the event has not happened yet. The receive and watch
     * times come from TimeCorrectInfo. The package, title, category, flags and OS post time are
     * fixed when the record is created and never refreshed.
     */
    public static class NotificationInfo {
        final StatusBarNotification mStatusBarNotification;
        public final String mPackageName;
        public final String mTitle;
        public final String mCategory;
        public final int mFlags;
        public final long mOSPostTime;
        public final long mAppReceivePostTime;
        public long mAppReceiveRemoveTime = -1;
        public long mNotifyWatchPostTime = -1;
        public long mNotifyWatchRemoveTime = -1;

        public NotificationInfo(StatusBarNotification sbn, long appReceivePostTime) {
            mStatusBarNotification = sbn;
            mPackageName = sbn.getPackageName();
            Notification notification = sbn.getNotification();
            mCategory = notification.category;
            mFlags = notification.flags;
            mTitle = NotificationManagerServer.getNotificationTitle(sbn);
            mOSPostTime = sbn.getPostTime();
            mAppReceivePostTime = appReceivePostTime;
        }
    }
}
