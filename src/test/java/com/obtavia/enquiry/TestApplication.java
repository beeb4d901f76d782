package com.obtavia.enquiry;

import com.obtavia.enquiry.reminders.ReminderManager;
import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's own Application for every test (robolectric.properties). Robolectric makes a new
 * Application for each test in one process, so the process-wide state that the app sets up once
 * per run (Parse, the local database helper) is dropped first.
 */
public class TestApplication extends ApplicationClass {
    @Override
    public void onCreate() {
        try {
            Method initialized = Parse.class.getDeclaredMethod("isInitialized");
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            initialized.setAccessible(true);
            destroy.setAccessible(true);
            Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
            eventuallyQueue.setAccessible(true);
            eventuallyQueue.set(null, null); // its shutdown fails under Robolectric; nothing is queued
            if ((Boolean) initialized.invoke(null)) destroy.invoke(null);
            TestSupport.resetDatabase();
            ReminderManager.mAlarmManager = null; // the last test's AlarmManager
            // The manifest's install-time permissions, granted before the app starts as on a device
            // (Parse's command cache for saveEventually reads the network state once, at initialize).
            org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET,
                    android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WAKE_LOCK,
                    android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
