package com.obtavia.enquiry;

import com.obtavia.enquiry.data.DatabaseHelper;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
     * The logged-in state InformationActivity leaves: the staff member's ids in the preferences and
     * a signed-in Parse user in the school's _Admin role (the readers and writers of its leads).
     */
    public static ParseUser logIn(String schoolId) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(schoolId);
        user.setPassword("secret");
        user.signUp();
        ParseACL roleAcl = new ParseACL();
        roleAcl.setPublicReadAccess(true);
        ParseRole role = new ParseRole(schoolId + "_Admin", roleAcl);
        role.getUsers().add(user);
        role.save();
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID(user.getObjectId());
        preferences.setSchoolID(schoolId);
        preferences.setSchoolName("Green Valley");
        preferences.setUserRole(2);
        preferences.setLoggedIn(true);
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        return user;
    }

    /** A pull on a SwipeRefreshLayout (its listener), waiting for the refresh to end. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }
}
