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
     * The state InformationActivity leaves after login (J4): the branch and user in the
     * preferences, a signed-in Parse user in the branch's _Admin role (the enquiries' ACL).
     */
    public static EnquiryPreferences logIn(String schoolId, int role) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(schoolId);
        user.setPassword("secret");
        user.signUp();
        ParseACL roleAcl = new ParseACL();
        roleAcl.setPublicReadAccess(true);
        ParseRole admin = new ParseRole(schoolId + "_Admin", roleAcl);
        admin.getUsers().add(user);
        admin.save();
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setSchoolID(schoolId);
        preferences.setSchoolName("Green Valley");
        preferences.setUserID(user.getObjectId());
        preferences.setUserRole(role);
        preferences.setLoggedIn(true);
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        return preferences;
    }

    /** An enquiry saved on the server (key, value pairs) and copied into the local table. */
    public static ParseObject lead(String schoolId, Object... keyValues) throws Exception {
        ParseObject lead = new ParseObject("Enquiry");
        lead.put("schoolId", schoolId);
        for (int i = 0; i < keyValues.length; i += 2) lead.put((String) keyValues[i], keyValues[i + 1]);
        lead.save();
        DBUtil.createEnquiryEntryFromParse(lead);
        return lead;
    }
}
