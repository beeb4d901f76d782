package com.obtavia.enquiry.reminders;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake while a reminder is handled. The caller takes the shared
 * partial wake lock with acquireStaticLock before starting the service; onHandleIntent runs
 * doReminderWork and then lets the lock go.
 */
public abstract class WakeReminderIntentService extends IntentService {

    private static final String LOCK_NAME_STATIC = "com.obtavia.enquiry:ReminderLock";
    private static PowerManager.WakeLock lockStatic = null;

    abstract void doReminderWork(Intent intent);

    public WakeReminderIntentService(String name) {
        super(name);
    }

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
        }
        return lockStatic;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doReminderWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld())
                lock.release();
        }
    }
}
