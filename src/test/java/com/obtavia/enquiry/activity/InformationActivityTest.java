/*
 * Drives InformationActivity under Robolectric as OtpActivity would start it: a "phoneNumber"
 * extra holding a Teacher row's objectId and an "otp" extra, checked against rows saved through
 * the Parse SDK. requestCode asks the requestOTPNew cloud function for a code and reads it back
 * through TestSupport. checkCode builds the activity, waits for it to finish and returns the
 * intent it started, or null. A successful check leads to CarouselSetUpActivity, whose skip button
 * afterAlbumStep presses to learn the next screen. The tests then read EnquiryPreferences, the
 * local DBUtil tables and toasts to see which staff row won and what the first sync stored.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** J4: the OTP check, sign-in and first sync, and the login's branches. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    /**
     * Every Teacher row this instance makes shares one number, so they count as one person. The
     * nanoTime suffix keeps it apart from rows left by other runs; e.g. 123456789012 % 100000000
     * gives "+917756789012".
     */
    private final String phone = "+9177" + (System.nanoTime() % 100000000L);
    /**
     * Reads the same application preferences the activity writes, so the tests can see the login's
     * outcome.
     */
    private final EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());

    /**
     * Takes alternating key/value arguments and saves synchronously. Keys must be Strings, and an
     * odd count fails on the missing last value.
     */
    static ParseObject save(ParseObject object, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
        object.save();
        return object;
    }

    /**
     * The single-entry "schools" list and "SchoolID" name the same school; "deleted" lets a test
     * mark a row dead from the start.
     */
    private ParseObject staff(int role, String schoolId, boolean deleted) throws Exception {
        return save(new ParseObject("Teacher"), "Name", "Staff " + role, "PhoneNumber", phone, "Role", role,
                "SchoolID", schoolId, "schools", Arrays.asList(schoolId), "deleted", deleted);
    }

    /** Asks for a code as OtpActivity does; the code the stand-in keeps for that user. */
    static String requestCode(String userId) throws Exception {
        // The user's objectId goes in as "userPhoneNumber", matching the activity's "phoneNumber"
        // extra. The code is then read from the row the cloud call left for that user.
        Map<String, Object> params = new HashMap<>();
        params.put("userPhoneNumber", userId);
        ParseCloud.callFunction("requestOTPNew", params);
        return TestSupport.otp(userId).getString("code");
    }

    /** InformationActivity as OtpActivity starts it; the screen it opens, or null when it closes. */
    private Intent checkCode(String userId, String code) throws Exception {
        // Both extras carry the same userId, so the code checked belongs to the row that requested
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class)
                .putExtra("phoneNumber", userId).putExtra("otp", code);
        // setup() runs create, start and resume, which starts the check. The check finishes
        // asynchronously, so the test waits for isFinishing before reading the outcome.
        Activity activity = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        // Null when the activity finished without starting another screen, which is how a failed
        // check shows.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** CarouselSetUpActivity as the login opens it; the screen its skip button opens. */
    private String afterAlbumStep(Intent carousel) {
        // The login must hand the carousel the isTroughLogin flag. Without it, the skip button's
        // destination would not be the login's.
        assertEquals(CarouselSetUpActivity.class.getName(), carousel.getComponent().getClassName());
        assertTrue(carousel.getBooleanExtra("isTroughLogin", false));
        Activity setUp = Robolectric.buildActivity(CarouselSetUpActivity.class, carousel).setup().get();
        setUp.findViewById(R.id.skipButton).performClick();
        // The class name of whatever the skip started, compared by callers to the screen expected
        // for the chosen role.
        return shadowOf(setUp).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theRightCodeSignsInSyncsAndOpensTheAlbumStepThenHome() throws Exception {
        String albumId = "album-" + phone;
        // The school carries the album id the first sync looks up and a features list; the test
        // later checks the value preferences.getVisitorFeature() reports from it.
        ParseObject school = save(new ParseObject("School"), "Name", "Login School " + phone, "enquiryAlbumId", albumId,
                "featuresList", Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2));
        String schoolId = school.getObjectId();
        ParseObject album = save(new ParseObject("Album"), "albumId", albumId, "order", 1);
        ParseObject director = staff(3, schoolId, false);
        // The reminder is due a day ahead and created by the director, so the sync has a live
        // reminder to store locally.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ParseObject reminder = save(new ParseObject("EnquiryReminder"), "schoolId", schoolId, "title", "Call back",
                "createdBy", director.getObjectId(), "reminderDateTime", tomorrow.getTime());

        // requestCode runs first as an argument, so the code exists on the server before the
        // activity checks it.
        Intent next = checkCode(director.getObjectId(), requestCode(director.getObjectId()));

        // The Parse user's username is the Teacher objectId, not the phone number.
        assertEquals(director.getObjectId(), ParseUser.getCurrentUser().getUsername());
        assertTrue(preferences.isLoggedIn());
        assertEquals(director.getObjectId(), preferences.getUserID());
        assertEquals(schoolId, preferences.getSchoolID());
        assertEquals(3, preferences.getUserRole());
        assertEquals(1, preferences.getVisitorFeature());
        assertEquals(schoolId, DBUtil.getSchoolFromDB(schoolId).getBranchId());
        assertEquals(23, DBUtil.getTagListsForGivenSchoolId(schoolId).size()); // the default tags, made now
        // the default questions, made now and readable through the school's role the login granted
        assertEquals(22, DBUtil.getEnquiryQuestionsFroSchool(schoolId).size());
        assertNotNull(DBUtil.getTeacherFromDB("objectId", director.getObjectId()));
        // The album saved under the school's enquiryAlbumId must be the first one stored locally
        // for that id.
        assertEquals(album.getObjectId(), DBUtil.getAllAlbumsGivenId(albumId).get(0).getObjectId());
        assertNotNull(DBUtil.getEnquiryReminderFromDB("objectId", reminder.getObjectId()));
        assertNull("the code is used up", TestSupport.otp(director.getObjectId()));

        assertEquals(HomePageActivity.class.getName(), afterAlbumStep(next));
    }

    @Test
    public void wrongOrExpiredCodesCloseTheStaffRowIsPickedByRoleAndNoLiveRowHasNoAccess() throws Exception {
        // Three rows for one phone: a live teacher (role 1), a deleted director (role 3), and a
        // live centre head (role 2), saved in that order.
        ParseObject school = save(new ParseObject("School"), "Name", "Roles School " + phone);
        ParseObject teacher = staff(1, school.getObjectId(), false);
        staff(3, school.getObjectId(), true);
        ParseObject centreHead = staff(2, school.getObjectId(), false);
        String userId = teacher.getObjectId(); // the oldest live row is the person's key

        String code = requestCode(userId);
        // Sends whichever of two fixed codes differs from the real one, so the check always fails:
        // a real "000000" makes it send "111111".
        assertNull(checkCode(userId, code.equals("000000") ? "111111" : "000000"));
        assertEquals("OTP invalid or it got expired", ShadowToast.getTextOfLatestToast());
        // The OTP row's objectId is needed to address it in the master-key REST update below.
        String otpId = TestSupport.otp(userId).getString("objectId");
        // Moves expiresAt into the past, so the correct code must now be refused as expired.
        TestSupport.masterRest("PUT", "classes/OTP/" + otpId, "{\"expiresAt\":{\"__type\":\"Date\",\"iso\":\"2000-01-01T00:00:00Z\"}}");
        assertNull(checkCode(userId, code));
        // Neither failure may leave a session in preferences.
        assertFalse(preferences.isLoggedIn());

        // a live centre head is picked before a teacher; a deleted director is skipped
        afterAlbumStep(checkCode(userId, requestCode(userId)));
        // The centre head's row becomes the stored user even though the code was requested through
        // the teacher's id.
        assertEquals(centreHead.getObjectId(), preferences.getUserID());
        assertEquals(2, preferences.getUserRole());

        // that row gone: the teacher's, whose album step goes on to the enquiry form
        save(centreHead, "deleted", true);
        assertEquals(NewEnquiryFormActivity.class.getName(), afterAlbumStep(checkCode(userId, requestCode(userId))));
        assertEquals(teacher.getObjectId(), preferences.getUserID());

        // a person's only row deleted after the code was sent: signed in, but no access
        preferences.clear();
        // A different number (phone + "1") keeps this row apart from the person above, and it has
        // no "deleted" field yet.
        ParseObject only = save(new ParseObject("Teacher"), "Name", "Only", "PhoneNumber", phone + "1", "Role", 2, "SchoolID", school.getObjectId());
        String lastCode = requestCode(only.getObjectId());
        // Deleting after the request means the code is valid, but no live row remains when it is
        // checked.
        save(only, "deleted", true);
        // Same toast as a bad code: the check reports no access the same way as an invalid OTP.
        assertNull(checkCode(only.getObjectId(), lastCode));
        assertEquals("OTP invalid or it got expired", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.isLoggedIn());
    }

    @Test
    public void aStaffMemberWhoseSchoolIsDeletedIsToldTheProfileCantBeSetUp() throws Exception {
        // The staff row is live, but its only school is marked deleted.
        ParseObject school = save(new ParseObject("School"), "Name", "Closed School " + phone, "deleted", true);
        ParseObject centreHead = staff(2, school.getObjectId(), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class)
                .putExtra("phoneNumber", centreHead.getObjectId()).putExtra("otp", requestCode(centreHead.getObjectId()));
        // The activity is not awaited for finishing here; the distinct toast marks the end of the
        // attempt instead.
        Robolectric.buildActivity(InformationActivity.class, intent).setup();
        TestSupport.waitFor(() -> "Not able to update your profile, please contact school or customer support for more information."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The refusal must also leave the app signed out.
        assertFalse(preferences.isLoggedIn());
    }
}
