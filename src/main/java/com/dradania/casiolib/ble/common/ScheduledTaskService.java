/*
 * Keeps a map from type key to that key's scheduled tasks, and posts each task to a Handler on a
 * private HandlerThread that onCreate starts and onDestroy stops. schedule adds a ScheduledTask
 * wrapper to the map and posts it. When the wrapper runs, it checks under the map lock that it is
 * still listed, reposts or drops itself, and only then runs the caller's task outside the lock.
 * cancel removes both the list and the pending posts, so a wrapper the looper already took finds
 * itself unlisted and does nothing. onCreate must run before any other call, since the handler is
 * made there.
 */
package com.dradania.casiolib.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service that runs timer tasks on its own timer thread. Tasks are kept by a type key; several
 * tasks may share one key, and cancel removes them all.
 */
public abstract class ScheduledTaskService extends Service {

    private HandlerThread mTimerThread;
    private Handler mTimerHandler;

    /**
     * Scheduled tasks by type. Guarded by itself.
     */
    private final Map<String, List<ScheduledTask>> mScheduledTaskMap = new HashMap<>();

    /**
     * One scheduled task. A periodic task posts its next run before running the task.
     */
    private final class ScheduledTask implements Runnable {
        final String mType;
        final Runnable mTask;
        final long mPeriod;

        ScheduledTask(String type, Runnable task, long period) {
            mType = type;
            mTask = task;
            mPeriod = period;
        }

        @Override
        public void run() {
            // Holds the map lock so the membership check and the repost or removal happen as one
            // step against cancel and onDestroy.
            synchronized (mScheduledTaskMap) {
                List<ScheduledTask> tasks = mScheduledTaskMap.get(mType);
                // This is an identity check. cancel or onDestroy may have removed this wrapper
                // after the looper took it, and removeCallbacks cannot stop a run that has already
                // begun.
                if (tasks == null || !tasks.contains(this)) {
                    // cancelled
                    return;
                }
                if (mPeriod > 0) {
                    // The next run is posted before mTask runs, so the period counts from the
                    // start of each run. A cancel called from inside the task also still finds and
                    // removes the new post. Example: with a period of 1000, a run at t=0 posts the
                    // next one for about t=1000, even if the task takes 300 ms.
                    mTimerHandler.postDelayed(this, mPeriod);
                } else {
                    // Dropping empty lists keeps the rule that no list in the map is empty, which
                    // hasTask and getScheduledTaskPeriod rely on.
                    tasks.remove(this);
                    if (tasks.isEmpty()) {
                        mScheduledTaskMap.remove(mType);
                    }
                }
            }
            // Runs outside the lock so other threads can schedule or cancel while the task works.
            mTask.run();
        }
    }

    /**
     * Gets the task type of a device. The same name and device always give the same type.
     *
     * @param name   task name
     * @param device device
     * @return "name/address"
     */
    public static String getType(String name, BluetoothDevice device) {
        // The device must not be null. Different devices get different keys for the same name, so
        // a cancel affects only one watch's tasks.
        return name + "/" + device.getAddress();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTimerThread = new HandlerThread("ScheduledTaskService");
        mTimerThread.start();
        mTimerHandler = new Handler(mTimerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        synchronized (mScheduledTaskMap) {
            // Clearing first makes any wrapper that is already running skip its task, before the
            // queued posts are dropped.
            mScheduledTaskMap.clear();
        }
        mTimerHandler.removeCallbacksAndMessages(null);
        // Ends the thread's looper; the handler cannot be used after this.
        mTimerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Runs the task once after the delay. An existing task of the same type is kept.
     *
     * @param type    task type
     * @param task    task
     * @param delayMs delay in ms
     */
    public void schedule(String type, Runnable task, long delayMs) {
        // A period of 0 makes the wrapper remove itself after its one run.
        schedule(type, task, delayMs, 0);
    }

    /**
     * Runs the task after the delay, then every period. An existing task of the same type is kept.
     *
     * @param type     task type
     * @param task     task
     * @param delayMs  delay in ms
     * @param periodMs period in ms (0: once)
     */
    public void schedule(String type, Runnable task, long delayMs, long periodMs) {
        // Each call creates a new wrapper, so two schedules of one type give two entries. Both
        // run, and one cancel stops both.
        ScheduledTask scheduledTask = new ScheduledTask(type, task, periodMs);
        synchronized (mScheduledTaskMap) {
            List<ScheduledTask> tasks = mScheduledTaskMap.get(type);
            if (tasks == null) {
                tasks = new ArrayList<>();
                mScheduledTaskMap.put(type, tasks);
            }
            tasks.add(scheduledTask);
            // Posting inside the lock means a concurrent cancel sees either both the entry and the
            // post or neither.
            mTimerHandler.postDelayed(scheduledTask, delayMs);
        }
    }

    /**
     * Cancels every task of the type. Nothing happens if there is none.
     *
     * @param type task type
     */
    public void cancel(String type) {
        synchronized (mScheduledTaskMap) {
            // The whole list is removed in one step. removeCallbacks then matches each post by its
            // wrapper instance.
            List<ScheduledTask> tasks = mScheduledTaskMap.remove(type);
            if (tasks != null) {
                for (ScheduledTask task : tasks) {
                    mTimerHandler.removeCallbacks(task);
                }
            }
        }
    }

    /**
     * @param type task type
     * @return whether a task of the type is waiting to run
     */
    public boolean hasTask(String type) {
        synchronized (mScheduledTaskMap) {
            // A periodic task stays in the map until it is cancelled, so this returns true for it
            // even between runs.
            return mScheduledTaskMap.containsKey(type);
        }
    }

    /**
     * @param type task type
     * @return period of the first task of the type in ms, 0 for a one-shot task or no task
     */
    public long getScheduledTaskPeriod(String type) {
        synchronized (mScheduledTaskMap) {
            List<ScheduledTask> tasks = mScheduledTaskMap.get(type);
            // get(0) never fails, because lists in the map are never empty. With several tasks
            // only the first one added counts: schedule(t, a, 0, 5000) followed by schedule(t, b,
            // 0, 0) returns 5000.
            return tasks == null ? 0 : tasks.get(0).mPeriod;
        }
    }
}
