package com.obtavia.enquiry;

import com.obtavia.enquiry.data.DatabaseHelper;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the tests: a fresh local database per test, waits, and server look-ups. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric gives each test a new database file; the app's helpers are process-wide. */
    static void resetDatabase() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        DBUtil.databaseHelper = null;
    }

    /** Runs the main looper until the condition holds (background Parse calls post back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static List<ParseObject> find(String className, String key, Object value) throws Exception {
        return ParseQuery.getQuery(className).whereEqualTo(key, value).find();
    }

    /**
     * The logged-in state InformationActivity leaves (J2–J4): a new School on the server, a staff
     * user signed in and in its "_Admin" role, the school's local row and the preferences.
     */
    public static String logIn(String schoolName) throws Exception {
        ParseObject school = new ParseObject("School");
        school.put("Name", schoolName);
        school.save();
        ParseUser user = new ParseUser();
        user.setUsername("staff" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        ParseACL roleAcl = new ParseACL();
        roleAcl.setPublicReadAccess(true);
        ParseRole role = new ParseRole(school.getObjectId() + "_Admin", roleAcl);
        role.getUsers().add(user);
        role.save();
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        DBUtil.insertSchool(school);
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setSchoolID(school.getObjectId());
        preferences.setSchoolName(schoolName);
        preferences.setUserID(user.getObjectId());
        preferences.setUserRole(3);
        preferences.setProfileName("Asha Menon");
        preferences.setLoggedIn(true);
        return school.getObjectId();
    }
}
