/*
 * Tests set a reminder from a lead's profile and follow it through to its notification. setUp logs
 * in to a fresh random school, creates a lead, opens its profile and taps the reminder menu item,
 * leaving the reminder form open. Saving writes the reminder to the server and the local database
 * and schedules an alarm at the picked time. Firing that alarm's pending intent starts
 * ReminderService, which the test runs by hand. The service posts a notification under the
 * reminder's local id, and that notification reopens the lead's profile.
 */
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
import android.app.Service;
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
    /**
     * A random school for each instance keeps the server queries from finding another test's
     * reminders.
     */
    private final String school = "reminder-" + UUID.randomUUID();
    private ParseObject enquiry;
    private LeadProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.logIn(school, 2);
        enquiry = LeadProfileActivityTest.lead(school);
        activity = Robolectric.buildActivity(LeadProfileActivity.class, LeadProfileActivityTest.fromRegister(enquiry.getObjectId())).setup().get();
        activity.findViewById(R.id.menu_item_reminder).performClick();
        // Lets the reminder form open before each test uses it.
        ShadowLooper.idleMainLooper();
    }

    /** The user's picks in the date and time dialogs; the app stores hh:mm:01. */
    public static Calendar pickTime(View reminderTime, int inDays) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, inDays);
        // Seconds are set to 1 and milliseconds to 0 so that this calendar equals, to the
        // millisecond, the time the app stores for 9:30 on the chosen day. With inDays 1 it is
        // tomorrow at 09:30:01.000; a negative inDays gives a past day.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 9, 30, 1);
        at.set(Calendar.MILLISECOND, 0);
        reminderTime.performClick();
        // The click opens the date dialog first; the time dialog follows only once the date is
        // confirmed.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Must match the hour and minute set on the calendar above, or the returned time would
        // differ from the one saved.
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return at;
    }

    private List<ParseObject> onServer() throws Exception {
        return find("EnquiryReminder", "enquiryId", enquiry.getObjectId());
    }

    private static String firstTitle(ListView list) {
        // The list's first item, read through its reminder's title.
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
        // The form hides its container once the save has finished, which marks the point where the
        // server and the database hold the reminder.
        waitFor(() -> container.getVisibility() == View.GONE);

        ParseObject saved = onServer().get(0);
        assertEquals("Call about fees", saved.getString("title"));
        // The saved date equals the picked one exactly, including the :01 seconds.
        assertEquals(at.getTime(), saved.getDate("reminderDateTime"));
        assertEquals(school, saved.getString("schoolId"));
        // The local row id is the key the notification is later posted under.
        int id = DBUtil.getEnquiryReminderFromDB("objectId", saved.getObjectId()).getId();
        assertEquals("Call about fees", firstTitle(activity.findViewById(R.id.remindersList)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm is set for exactly the picked time.
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());

        // Firing the alarm's pending intent only records a service start. Robolectric does not run
        // the service, so it is built and started by hand with the recorded intent.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, start).create();
        service.startCommand(0, 1);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // the reminder's notification, under its local id (1, the first reminder's)
        waitFor(() -> shadowOf(notifications).getNotification(id) != null
                && "Ask for the form".equals(String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("Call about fees", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The notification's saved intent is used to build the profile it would open.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        LeadProfileActivity opened = Robolectric.buildActivity(LeadProfileActivity.class, tap).setup().get();
        assertEquals("Asha", ((TextView) opened.findViewById(R.id.kidNameTV)).getText().toString());
        // The opened profile shows its reminders list, with the reminder just saved first.
        assertTrue(opened.findViewById(R.id.remindersList).isShown());
        assertEquals("Call about fees", firstTitle(opened.findViewById(R.id.remindersList)));

        // A second lead's reminder, fired while the first's notification shows, opens its own lead.
        LeadProfileActivity other = Robolectric.buildActivity(LeadProfileActivity.class,
                LeadProfileActivityTest.fromRegister(LeadProfileActivityTest.lead(school).getObjectId())).setup().get();
        other.findViewById(R.id.menu_item_reminder).performClick();
        ShadowLooper.idleMainLooper();
        pickTime(other.findViewById(R.id.reminderTime), 1);
        ((TextView) other.findViewById(R.id.reminderTitle)).setText("Call the second lead");
        other.findViewById(R.id.saveReminder).performClick();
        waitFor(() -> other.findViewById(R.id.reminderFragmentContainer).getVisibility() == View.GONE);
        // The second reminder's local id is found by its title.
        int second = DBUtil.getEnquiryReminderFromDB("title", "Call the second lead").getId();
        // Fires only the alarm whose intent carries the second reminder's id, so any alarm still
        // scheduled for the first reminder stays unfired.
        for (ShadowAlarmManager.ScheduledAlarm due : alarms().getScheduledAlarms()) {
            if (shadowOf(due.operation).getSavedIntent().getIntExtra("id", 0) == second) due.operation.send();
        }
        ShadowLooper.idleMainLooper();
        // The same service instance takes the second start, with start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).getNotification(second) != null);
        // The second notification opens the second lead, whose reminders list starts with its own
        // title.
        tap = shadowOf(shadowOf(notifications).getNotification(second).contentIntent).getSavedIntent();
        opened = Robolectric.buildActivity(LeadProfileActivity.class, tap).setup().get();
        assertEquals("Call the second lead", firstTitle(opened.findViewById(R.id.remindersList)));

        // The service stops when its work is done, and Android then takes its foreground
        // notification away; the reminders' notifications stay.
        service.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
        // With the service's foreground notification removed, the first reminder's notification is
        // still shown under its id with its title.
        assertEquals("Call about fees", String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aPastTimeIsSavedWithoutAnAlarm() throws Exception {
        // One day back gives a time already past.
        pickTime(activity.findViewById(R.id.reminderTime), -1);
        activity.findViewById(R.id.saveReminder).performClick();
        waitFor(() -> activity.findViewById(R.id.reminderFragmentContainer).getVisibility() == View.GONE);
        // No title was typed, so the reminder is saved under the default "Enquiry Reminder".
        assertEquals("Enquiry Reminder", onServer().get(0).getString("title"));
        // A past time gets no alarm at all.
        assertNull(alarms().getNextScheduledAlarm());
    }
}
