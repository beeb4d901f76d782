package com.obtavia.enquiry;

import com.parse.Parse;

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
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            TestSupport.resetDatabase();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
