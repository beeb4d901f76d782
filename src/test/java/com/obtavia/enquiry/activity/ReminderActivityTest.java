/*
 * Exercises ReminderActivity's save path. The test types a note and picks a time through
 * ReminderFragmentTest.pickTime, which returns the Calendar the reminder should carry. It then
 * reads the saved reminder back from DBUtil and the next alarm from Robolectric's AlarmManager
 * shadow. The second test saves without picking a time and expects a prompt and no stored row.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.TextView;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.fragments.ReminderFragmentTest;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.util.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J19's ReminderActivity: a picked time saves a local reminder and arms its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {
    @Test
    public void savesTheLocalReminderAndItsAlarm() throws Exception {
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID("reminderSchool");
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        activity.findViewById(R.id.reminderTitle).performClick();
        ((TextView) activity.findViewById(R.id.reminderNote)).setText("Bring the forms");
        // pickTime fills the time view and returns the exact moment expected, so both the stored
        // date and the alarm trigger are compared with it.
        Calendar at = ReminderFragmentTest.pickTime(activity.findViewById(R.id.reminderTime), 2);
        activity.findViewById(R.id.saveReminder).performClick();

        // The check reads the first stored reminder and relies on it being the one saved just
        // above.
        EnquiryReminder saved = DBUtil.getAllReminder().get(0);
        assertEquals("Bring the forms", saved.getEnquiryReminderBody());
        assertEquals("reminderSchool", saved.getEnquiryReminderSchoolId());
        assertEquals(at.getTime(), saved.getReminderDateTime());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm's PendingIntent must carry an "id" extra of 4; the default of 0 would mean the
        // extra is missing.
        assertEquals(4, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void saveBeforePickingATimeAsksForOneAndSavesNothing() throws Exception {
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID("reminderSchool");
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        activity.findViewById(R.id.reminderTitle).performClick();
        ((TextView) activity.findViewById(R.id.reminderNote)).setText("Bring the forms");
        activity.findViewById(R.id.saveReminder).performClick();

        assertEquals("Please pick a date and time", ShadowToast.getTextOfLatestToast());
        // getAllReminder returns null rather than an empty list when there are no rows.
        assertNull(DBUtil.getAllReminder()); // no local row either
    }
}
