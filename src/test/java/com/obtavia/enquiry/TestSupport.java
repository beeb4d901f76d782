package com.obtavia.enquiry;

import com.obtavia.enquiry.data.DatabaseHelper;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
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
     * A request to the stand-in's REST API with the master key of stubs/parse-server/index.js; the
     * tests read the OTP codes this way (class OTP is master-key only; the stand-in prints them to its log).
     */
    public static JSONObject masterRest(String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("enquiry.parse.server") + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_PROD_APP_ID");
        http.setRequestProperty("X-Parse-Master-Key", System.getProperty("enquiry.parse.masterKey", "enquiry-stub-master-key"));
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = http.getInputStream(); Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(text.next());
        }
    }

    /** The OTP row (code, expiresAt) the stand-in keeps for a user, or null. */
    public static JSONObject otp(String userId) throws Exception {
        JSONArray rows = masterRest("GET", "classes/OTP?where=" + URLEncoder.encode("{\"userId\":\"" + userId + "\"}", "UTF-8"), null)
                .getJSONArray("results");
        return rows.length() == 0 ? null : rows.getJSONObject(0);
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

    /** Waits for the app's own answer to a save, the alert a user sees, so that no callback is left for the next test. */
    public static void waitForAlert(String message) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** A pull on a SwipeRefreshLayout (its listener), waiting for the refresh to end. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }

    /**
     * logIn at a new School on the server, whose local row the screens read; answers its id.
     */
    public static String logInAtNewSchool(String schoolName) throws Exception {
        ParseObject school = new ParseObject("School");
        school.put("Name", schoolName);
        school.save();
        EnquiryPreferences preferences = logIn(school.getObjectId(), 3);
        DBUtil.insertSchool(school);
        preferences.setSchoolName(schoolName);
        preferences.setProfileName("Asha Menon");
        return school.getObjectId();
    }
}
