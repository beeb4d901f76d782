/*
 * Sends SMS from a template or from typed text to chosen leads, under Robolectric against a Parse
 * server, and checks the rows left behind. The template list starts the compose screen with the
 * selected lead ids. Compose finishes with a result that the list must receive before it sends and
 * closes. Separate tests cover the credit alert, the per-SMS character count, and the refusals for
 * blank text or no recipients.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J23: a template sent to selected leads leaves the SMS bookkeeping on the server. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {
    /**
     * Both ids carry the nanosecond clock so that server rows from earlier runs do not match this
     * test's queries.
     */
    private final String userId = "smsUser" + System.nanoTime();
    private final String schoolId = "smsSchool" + System.nanoTime();
    private EnquiryPreferences preferences;

    @Before
    public void setUp() {
        preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID(userId);
        preferences.setSchoolID(schoolId);
        // Points the local database helper at the test application before any screen reads it.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static String lead(String fatherMobile, String motherMobile) throws Exception {
        ParseObject enquiry = new ParseObject("Enquiry");
        enquiry.put("fatherMobile", fatherMobile);
        // A lead without a mother's number gets no motherMobile field, so it yields one contact
        // instead of two.
        if (motherMobile != null) enquiry.put("motherMobile", motherMobile);
        enquiry.save();
        return enquiry.getObjectId();
    }

    @Test
    public void sendsATemplateToTwoLeads() throws Exception {
        // The current user is saved so it can be added to the school's admin role, whose
        // membership grants reading the SMS rows checked below.
        ParseUser staff = ParseUser.getCurrentUser(); // the school's staff may read the SMS rows
        staff.save();
        ParseRole role = new ParseRole(schoolId + "_Admin", new ParseACL());
        role.getACL().setPublicReadAccess(true);
        role.getUsers().add(staff);
        role.save();
        ParseObject template = new ParseObject("Template");
        template.put("userId", userId);
        template.put("templateTitle", "Open house");
        template.put("templateSting", "Open house on Saturday at 10");
        template.save();
        // Two leads with three numbers between them, so three follow-up logs are expected.
        ArrayList<String> leads = new ArrayList<>(Arrays.asList(lead("9811100001", "9811100002"), lead("9811100003", null)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateListActivity.class).putExtra("selectedKids", leads);
        TemplateListActivity list = Robolectric.buildActivity(TemplateListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.templateList);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        // The start intent is peeked before next() takes it, because it is needed later to route
        // compose's result back to the list.
        Intent started = shadowOf(list).peekNextStartedActivity();
        ComposeMessageActivity compose = MessageTemplateActivityTest.next(list, ComposeMessageActivity.class);
        assertEquals("Open house on Saturday at 10", ((EditText) compose.findViewById(R.id.message)).getText().toString());
        compose.findViewById(R.id.next).performClick();
        TestSupport.waitFor(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // The list only sends and finishes once compose's result is delivered to it; the toast
        // arrives after the send completes in the background.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertTrue(list.isFinishing());
        TestSupport.waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));

        List<ParseObject> logs = ParseQuery.getQuery("EnquiryFollowupLog").whereContainedIn("enquiryId", leads).find();
        // One follow-up log per mobile number: two from the first lead and one from the second,
        // all sharing one SMS request id.
        assertEquals(3, logs.size());
        String requestId = logs.get(0).getString("smsRequestId");
        HashSet<String> contacts = new HashSet<>();
        for (ParseObject log : logs) {
            assertEquals(1, log.getInt("followupType"));
            assertEquals(requestId, log.getString("smsRequestId"));
            contacts.add(log.getString("contact"));
        }
        HashSet<String> mobiles = new HashSet<>(Arrays.asList("9811100001", "9811100002", "9811100003"));
        assertEquals(mobiles, contacts);
        // The request id ties the logs to the SMSMessages row holding the text and to one status
        // row per phone number.
        List<ParseObject> messages = TestSupport.find("SMSMessages", "requestId", requestId);
        assertEquals("Open house on Saturday at 10", messages.get(0).getString("message"));
        HashSet<String> statusNumbers = new HashSet<>();
        for (ParseObject status : TestSupport.find("SMSMessageStatus", "requestId", requestId)) statusNumbers.add(status.getString("PhoneNumber"));
        assertEquals(mobiles, statusNumbers);
    }

    @Test
    public void countsCreditsAndRefusesEmptyTextOrNoLeads() throws Exception {
        // With the alert feature on and a limit of 500, the screen shows the low-credit alert once
        // the limit has been read.
        preferences.setSMSOnAlertFeature(1);
        ParseObject limit = new ParseObject("FeatureLimits");
        limit.put("schoolId", schoolId);
        limit.put("limit", 500);
        limit.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class)
                .putExtra("isTemplate", false).putExtra("selectedKids", new ArrayList<String>());
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> compose.findViewById(R.id.alert_layout).getVisibility() == View.VISIBLE);
        assertEquals("Low on SMS credits!", ((TextView) compose.findViewById(R.id.featureLimitTitle)).getText().toString());
        EditText message = compose.findViewById(R.id.message);
        TextView counter = compose.findViewById(R.id.textinput_counter);
        // 160 characters fit in one SMS; one more character, making 161, turns the counter to two.
        message.setText(new String(new char[160]).replace('\0', 'a'));
        assertEquals("1 SMS", counter.getText().toString());
        message.append("b");
        assertEquals("2 SMS", counter.getText().toString());

        // With text present but no leads, the recipients check fires.
        compose.findViewById(R.id.next).performClick();
        assertEquals("Please Select recipients", ShadowToast.getTextOfLatestToast());
        // With blank text and still no leads the text error is shown, so blank text is checked
        // before recipients; the screen stays open in both cases.
        message.setText("   ");
        compose.findViewById(R.id.next).performClick();
        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void aTemplatesTextIsCountedOnceTheLimitIsRead() throws Exception {
        preferences.setSMSOnAlertFeature(1);
        ParseObject limit = new ParseObject("FeatureLimits");
        limit.put("schoolId", schoolId);
        limit.put("limit", 500);
        limit.save();
        Template template = new Template();
        template.setTemplateTitle("Open house");
        // A template text of 170 characters counts as two SMS once the limit has been read and the
        // alert shown.
        template.setTemplateString(new String(new char[170]).replace('\0', 'a'));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class)
                .putExtra("isTemplate", true).putExtra("Template", template).putExtra("selectedKids", new ArrayList<String>());
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> compose.findViewById(R.id.alert_layout).getVisibility() == View.VISIBLE);
        assertEquals("Low on SMS credits!", ((TextView) compose.findViewById(R.id.featureLimitTitle)).getText().toString());
        assertEquals("2 SMS", ((TextView) compose.findViewById(R.id.textinput_counter)).getText().toString());
    }
}
