/*
 * Tests drive caller identification end to end. They send phone-state broadcasts to the
 * Robolectric application, then read back the notifications posted, the activities started and the
 * follow-up logs saved on the server and in the local database. Each call is a sequence of
 * RINGING, optionally OFFHOOK, then IDLE. The ringing helper checks the notification raised on
 * RINGING, and dialogAfterTheCall checks the activity started on IDLE. Nothing is expected unless
 * the call-identification preference is on.
 */
package com.obtavia.enquiry.callIdentifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.activity.CallSettingsActivity;
import com.obtavia.enquiry.activity.EnquiryFormActivity;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryFollowupLog;
import com.obtavia.enquiry.reminders.ReminderService;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J29: caller identification, set up in CallSettingsActivity, on the phone's PHONE_STATE broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    /**
     * One application instance holds the notification manager, the granted permissions and the
     * started-activity queue that every helper inspects.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void phone(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Draining the main looper lets the receiver finish its work before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Notification ringing() {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification must be shown, so a later call's notification has to replace an
        // earlier one rather than sit beside it.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private MyCustomDialog dialogAfterTheCall() {
        // Takes the oldest started activity off the queue, so it must be the dialog started when
        // the call ended and not an earlier start left unread.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MyCustomDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyCustomDialog.class, intent).setup().get();
    }

    @Test
    public void aLeadsParentCallingIsNamedLoggedAndOffersTheLead() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Call School");
        ParseObject lead = new ParseObject("Enquiry");
        lead.put("schoolId", schoolId);
        lead.put("kidName", "Riya");
        lead.put("fatherName", "Vikram Rao");
        lead.put("fatherMobile", "+919812345678");
        lead.save();
        EnquiryEntry entry = DBUtil.createEnquiryEntryFromParse(lead);

        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        SwitchCompat toggle = settings.findViewById(R.id.callIdentificationSwitch);
        // Switching on stores the preference and requests the phone-state and call-log permissions
        // in that order, then asks for the overlay permission through a dialog.
        toggle.performClick();
        assertTrue(new EnquiryPreferences(app).getCallIdentification());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
                Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions));
        // Under Robolectric the permission request shows up as a started activity with this
        // action; reading it here leaves the overlay settings screen next in the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        // The permissions are granted before the first call, since the feature asks for them when
        // switched on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);

        long before = System.currentTimeMillis();
        // The incoming number carries spaces while the lead stores "+919812345678", so the match
        // has to ignore that formatting.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+91 98123 45678");
        Notification notification = ringing();
        assertEquals("Call from Vikram Rao", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LeadProfileActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens the profile by the entry's local database id, passed as an int
        // extra.
        assertEquals((int) entry.getId(), open.getIntExtra("id", 0));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Sleeping past a second makes the whole-second duration at least 1.
        Thread.sleep(1100); // the call lasts a second
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Upper bound for the logged duration, measured from before the ringing broadcast; the
        // logged value must fall between 1 and this.
        long seconds = (System.currentTimeMillis() - before) / 1000;

        MyCustomDialog dialog = dialogAfterTheCall();
        assertEquals("Vikram Rao", ((TextView) dialog.findViewById(R.id.enquiryName)).getText().toString());
        dialog.findViewById(R.id.gotoEnquiryButton).performClick();
        Intent profile = shadowOf(dialog).getNextStartedActivity();
        assertEquals(LeadProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The dialog's button passes the whole entry, serialized under "Enquiry", instead of the
        // int id the notification uses.
        assertEquals(lead.getObjectId(), ((EnquiryEntry) profile.getSerializableExtra("Enquiry")).getEnquiryEntryObjectId());

        // Polls until the follow-up log is both on the server and in the local table.
        TestSupport.waitFor(() -> !TestSupport.find("EnquiryFollowupLog", "enquiryId", lead.getObjectId()).isEmpty()
                && DBUtil.getAllEnquiryFollowupLog("enquiryId", lead.getObjectId()) != null);
        ParseObject log = TestSupport.find("EnquiryFollowupLog", "enquiryId", lead.getObjectId()).get(0);
        // The call log is expected with followupType 3 and with the number as stored on the lead,
        // not as it rang. The local row must have the same duration as the server row.
        assertEquals(3, log.getInt("followupType"));
        assertEquals("+919812345678", log.getString("contact"));
        assertTrue(log.getInt("duration") >= 1 && log.getInt("duration") <= seconds);
        EnquiryFollowupLog local = DBUtil.getAllEnquiryFollowupLog("enquiryId", lead.getObjectId()).get(0);
        assertEquals(3, local.getFollowupType());
        assertEquals(log.getInt("duration"), local.getDuration());
    }

    @Test
    public void anUnknownNumberOffersANewEnquiryAndTheSettingOffLogsNothing() throws Exception {
        TestSupport.logInAtNewSchool("Call School");
        new EnquiryPreferences(app).setCallIdentification(true);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919000000001");
        // With no lead matching, the notification opens the enquiry form instead, with the number
        // prefilled in "newPhone".
        Intent newLead = shadowOf(ringing().contentIntent).getSavedIntent();
        assertEquals(EnquiryFormActivity.class.getName(), newLead.getComponent().getClassName());
        assertEquals("+919000000001", newLead.getStringExtra("newPhone"));
        // No OFFHOOK here: an unanswered call still raises the dialog when it ends.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        MyCustomDialog dialog = dialogAfterTheCall();
        dialog.findViewById(R.id.gotoEnquiryButton).performClick();
        Intent form = shadowOf(dialog).getNextStartedActivity();
        assertEquals(EnquiryFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("+919000000001", form.getStringExtra("newPhone"));

        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        // This click turns the preference, switched on above, back off.
        settings.findViewById(R.id.callIdentificationSwitch).performClick();
        assertTrue(!new EnquiryPreferences(app).getCallIdentification());
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919000000001");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With the setting off, the call ends without starting the dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Null means no follow-up log at all. So neither the unknown number's call earlier in this
        // test nor the call with the setting off was logged.
        assertNull(DBUtil.getAllEnquiryFollowupLog());
    }

    @Test
    public void callLengthIsTheWholeSeconds() {
        CallReceiver receiver = new CallReceiver();
        // Whole seconds are truncated: 126900 - 1000 = 125900 ms, which gives 125, not 126.
        assertEquals(125, receiver.calculateDuration(new Date(1000), new Date(126_900)));
        // A missing start time yields 0 rather than failing.
        assertEquals(0, receiver.calculateDuration(null, new Date()));
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void theWindowFollowsTheFingerFromWhereItWasLeftAndCloseLeavesTheAppsScreens() throws Exception {
        TestSupport.logInAtNewSchool("Call School");
        EnquiryPreferences preferences = new EnquiryPreferences(app);
        preferences.setCallIdentification(true);
        // The dialog's saved position, which the drag starts from.
        preferences.setCallDialogX(200);
        preferences.setCallDialogY(300);
        // An app screen left open, to show that closing the dialog finishes only the dialog.
        CallSettingsActivity openScreen = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919000000001");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        MyCustomDialog dialog = dialogAfterTheCall();

        View window = dialog.findViewById(R.id.call_layout);
        touch(window, MotionEvent.ACTION_DOWN, 500, 600);
        touch(window, MotionEvent.ACTION_MOVE, 510, 620);
        WindowManager.LayoutParams at = dialog.getWindow().getAttributes();
        // The finger moves by (10, 20), from (500, 600) to (510, 620). That is added to the stored
        // (200, 300) to give (210, 320), and the new position is also saved to the preferences.
        assertEquals(210, at.x);
        assertEquals(320, at.y);
        assertEquals(210, preferences.getCallDialogX());
        assertEquals(320, preferences.getCallDialogY());

        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(!openScreen.isFinishing());
    }

    @Test
    public void aSecondCallersNotificationOpensItsOwnLead() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Call School");
        EnquiryEntry[] leads = new EnquiryEntry[2];
        for (int i = 0; i < 2; i++) {
            ParseObject lead = new ParseObject("Enquiry");
            lead.put("schoolId", schoolId);
            lead.put("fatherName", "Father " + i);
            // Gives "+919812345670" and "+919812345671", which differ only in the last digit, so
            // matching has to compare the whole number.
            lead.put("fatherMobile", "+91981234567" + i);
            lead.save();
            leads[i] = DBUtil.createEnquiryEntryFromParse(lead);
        }
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919812345670");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919812345671"); // before the first notification is tapped
        // ringing() requires exactly one notification, so the second call's notification has
        // replaced the first. The checks below make sure it names and opens the second lead.
        Notification second = ringing();
        assertEquals("Call from Father 1", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals((int) leads[1].getId(), shadowOf(second.contentIntent).getSavedIntent().getIntExtra("id", 0));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void aRingingCallLeavesTheFirstRemindersNotification() throws Exception {
        TestSupport.logInAtNewSchool("Call School");
        // A reminder with local id 1, whose notification is posted under id 1.
        Intent fired = new Intent(app, ReminderService.class).putExtra("id", 1).putExtra("title", "Call about fees");
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        // Polls until the reminder's notification is posted with its title.
        TestSupport.waitFor(() -> shown.getNotification(1) != null
                && "Call about fees".equals(String.valueOf(shown.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE))));
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919000000001");
        // The reminder's title is still there after the phone rings, so the call notification has
        // not taken the reminder's notification id.
        assertEquals("Call about fees", String.valueOf(shown.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }
}
