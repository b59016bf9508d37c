package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Background tasks: each holds a partial wake lock under its own id until it is stopped.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    /**
     * Keyed by task id; an entry leaves when its task stops.
     */
    private final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Holds a partial wake lock and returns the new task's id. */
    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and only increase, so 0 is never handed out.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        // Acquired with no timeout: the lock stays held until stopBackgroundTask runs with this
        // id.
        wakeLock.acquire();
        wakeLocks.put(taskId, wakeLock);
        return taskId;
    }

    /** Releases the task's wake lock. */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = wakeLocks.get(taskId);
        // An unknown or already stopped id is ignored, so a second stop does nothing.
        if (wakeLock != null) {
            wakeLocks.remove(taskId);
            wakeLock.release();
        }
    }
}
