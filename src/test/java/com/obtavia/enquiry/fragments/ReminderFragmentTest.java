package com.obtavia.enquiry.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obtavia.enquiry.TestSupport.find;
import static com.obtavia.enquiry.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.activity.LeadProfileActivityTest;
import com.obtavia.enquiry.model.ReminderNoteObject;
import com.obtavia.enquiry.reminders.ReminderService;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** J19: a reminder set from the lead's profile; its alarm fires a notification that opens the lead. */
@RunWith(RobolectricTestRunner.class)
public class ReminderFragmentTest {
    private final String school = "reminder-" + UUID.randomUUID();
    private ParseObject enquiry;
    private LeadProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.logIn(school, 2);
        enquiry = LeadProfileActivityTest.lead(school);
        activity = Robolectric.buildActivity(LeadProfileActivity.class, LeadProfileActivityTest.fromRegister(enquiry.getObjectId())).setup().get();
        activity.findViewById(R.id.menu_item_reminder).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user's picks in the date and time dialogs; the app stores hh:mm:01. */
    public static Calendar pickTime(View reminderTime, int inDays) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, inDays);
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 9, 30, 1);
        at.set(Calendar.MILLISECOND, 0);
        reminderTime.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return at;
    }

    private List<ParseObject> onServer() throws Exception {
        return find("EnquiryReminder", "enquiryId", enquiry.getObjectId());
    }

    private static String firstTitle(ListView list) {
        return ((ReminderNoteObject) list.getAdapter().getItem(0)).enquiryReminder.getEnquiryReminderTitle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    @Test
    public void savesTheReminderAndItsAlarmNotifiesAndOpensTheLead() throws Exception {
        View container = activity.findViewById(R.id.reminderFragmentContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        Calendar at = pickTime(activity.findViewById(R.id.reminderTime), 1);
        ((TextView) activity.findViewById(R.id.reminderTitle)).setText("Call about fees");
        ((TextView) activity.findViewById(R.id.reminderNote)).setText("Ask for the form");
        activity.findViewById(R.id.saveReminder).performClick();
        waitFor(() -> container.getVisibility() == View.GONE);

        ParseObject saved = onServer().get(0);
        assertEquals("Call about fees", saved.getString("title"));
        assertEquals(at.getTime(), saved.getDate("reminderDateTime"));
        assertEquals(school, saved.getString("schoolId"));
        int id = DBUtil.getEnquiryReminderFromDB("objectId", saved.getObjectId()).getId();
        assertEquals("Call about fees", firstTitle(activity.findViewById(R.id.remindersList)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // the service's own foreground notification is id 1 too, the first local reminder's id
        waitFor(() -> shadowOf(notifications).getNotification(id) != null
                && "Ask for the form".equals(String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("Call about fees", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        LeadProfileActivity opened = Robolectric.buildActivity(LeadProfileActivity.class, tap).setup().get();
        assertEquals("Asha", ((TextView) opened.findViewById(R.id.kidNameTV)).getText().toString());
        assertTrue(opened.findViewById(R.id.remindersList).isShown());
        assertEquals("Call about fees", firstTitle(opened.findViewById(R.id.remindersList)));
    }

    /** Sets a reminder for tomorrow from the profile's open form and waits for its save. */
    private static void setReminder(LeadProfileActivity on, String title) throws Exception {
        pickTime(on.findViewById(R.id.reminderTime), 1);
        ((TextView) on.findViewById(R.id.reminderTitle)).setText(title);
        on.findViewById(R.id.saveReminder).performClick();
        waitFor(() -> on.findViewById(R.id.reminderFragmentContainer).getVisibility() == View.GONE);
    }

    private static Notification shown(String title) {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)))) return shown;
        }
        return null;
    }

    /** Taps the notification and opens the screen it starts. */
    private static LeadProfileActivity tap(Notification shown) throws Exception {
        shown.contentIntent.send();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(LeadProfileActivity.class, start).setup().get();
    }

    @Test
    public void twoFiredRemindersNotificationsEachOpenTheirOwnLead() throws Exception {
        setReminder(activity, "Call Asha");
        Intent second = LeadProfileActivityTest.fromRegister(LeadProfileActivityTest.lead(school).getObjectId());
        LeadProfileActivity other = Robolectric.buildActivity(LeadProfileActivity.class, second).setup().get();
        other.findViewById(R.id.menu_item_reminder).performClick();
        ShadowLooper.idleMainLooper();
        setReminder(other, "Call the second lead");

        // Both are due at 9:30: the second start reaches the running service.
        List<ShadowAlarmManager.ScheduledAlarm> due = alarms().getScheduledAlarms();
        ServiceController<ReminderService> service = null;
        for (int i = 0; i < due.size(); i++) {
            due.get(i).operation.send();
            ShadowLooper.idleMainLooper();
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            service = service == null ? Robolectric.buildService(ReminderService.class, start).create() : service.withIntent(start);
            service.startCommand(0, i + 1);
            waitFor(() -> shown(start.getStringExtra("title")) != null);
        }
        assertEquals("Call the second lead", firstTitle(tap(shown("Call the second lead")).findViewById(R.id.remindersList)));
        assertEquals("Call Asha", firstTitle(tap(shown("Call Asha")).findViewById(R.id.remindersList)));
    }

    @Test
    public void aPastTimeIsSavedWithoutAnAlarm() throws Exception {
        pickTime(activity.findViewById(R.id.reminderTime), -1);
        activity.findViewById(R.id.saveReminder).performClick();
        waitFor(() -> activity.findViewById(R.id.reminderFragmentContainer).getVisibility() == View.GONE);
        assertEquals("Enquiry Reminder", onServer().get(0).getString("title"));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
