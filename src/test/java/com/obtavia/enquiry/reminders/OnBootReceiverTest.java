/*
 * Stores three reminders in the local database, one and two days ahead and one a day past. It then
 * sends BOOT_COMPLETED to the application and checks the alarms left scheduled.
 */
package com.obtavia.enquiry.reminders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.util.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/** J20: after a reboot every stored reminder still to come is armed again. */
@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {
    /**
     * A reminder dated inHours from now, stored in the local database; the returned object is read
     * back for its id and time.
     */
    private EnquiryReminder stored(String title, int inHours) throws Exception {
        Calendar at = Calendar.getInstance();
        // A negative count gives a time already past.
        at.add(Calendar.HOUR_OF_DAY, inHours);
        EnquiryReminder reminder = new EnquiryReminder();
        reminder.setEnquiryReminderTitle(title);
        reminder.setReminderDateTime(at.getTime());
        DBUtil.createEnquiryReminder(reminder);
        return reminder;
    }

    @Test
    public void bootRearmsTheStoredRemindersToCome() throws Exception {
        // Points the database layer at the application before anything is stored.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        EnquiryReminder tomorrow = stored("Tomorrow", 24);
        EnquiryReminder later = stored("Later", 48);
        stored("Yesterday", -24);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver before the alarms are read.
        ShadowLooper.idleMainLooper();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // The reminder in the past is not rearmed, leaving two alarms.
        assertEquals(2, alarms.size());
        // The first alarm is tomorrow's, the second the later one's, each set for its reminder's
        // stored time.
        assertEquals(tomorrow.getReminderDateTime().getTime(), alarms.get(0).getTriggerAtMs());
        // The pending intent carries the reminder's local id under "id" and its title under
        // "title".
        assertEquals(tomorrow.getId(), shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("id", 0));
        assertEquals(later.getReminderDateTime().getTime(), alarms.get(1).getTriggerAtMs());
        assertEquals("Later", shadowOf(alarms.get(1).operation).getSavedIntent().getStringExtra("title"));
    }
}
