/*
 * Drives EnquiryParsePushBroadcastReceiver with Parse push intents and reads back the
 * notifications it posts through Robolectric's notification manager shadow. The push helper clears
 * earlier notifications, checks that the manifest routes the RECEIVE action to this receiver,
 * delivers the intent, and returns what a tap would launch. The test then checks which screen each
 * payload opens, that a pending reminder notification survives a push, and that pushes after
 * logout post nothing.
 */
package com.obtavia.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.obtavia.enquiry.activity.HomePageActivity;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.reminders.ReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** J30: a Parse push (com.parse.push.intent.RECEIVE, JSON in com.parse.Data) as a notification. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryParsePushBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * push reads this shadow's count and first entry, so it relies on each push starting from an
     * empty list.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Each push reaches a new receiver, as the system delivers it; returns what a tap opens, or null. */
    private Intent push(String data) throws Exception {
        // Clearing first makes get(0) this push's notification, and makes a size of 0 mean nothing
        // was posted.
        app.getSystemService(NotificationManager.class).cancelAll();
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data);
        // Fails if the manifest stops resolving the receive action to this receiver, the route a
        // delivered push takes.
        assertEquals(EnquiryParsePushBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new EnquiryParsePushBroadcastReceiver().onReceive(app, intent);
        ShadowLooper.idleMainLooper();
        // Only payloads with a key ending in Id are waited for, and only while a profile name is
        // set; other payloads are judged after the single idle of the main looper above.
        if (data.contains("Id\"") && new EnquiryPreferences(app).getProfileName() != null)
            TestSupport.waitFor(() -> notifications.size() == 1); // posted from an AsyncTask
        if (notifications.size() == 0) return null;
        Notification shown = notifications.getAllNotifications().get(0);
        // Every alert payload here carries the same text, so a fixed string is checked.
        if (data.contains("alert")) assertEquals("Visit at 5 pm", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the content PendingIntent launches when the notification is
        // tapped.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void enquiryAndTaskPushesOpenTheLeadOthersHomeOrNothing() throws Exception {
        new EnquiryPreferences(app).setProfileName("Asha Menon");

        // An enquiryId push opens the lead profile with objectId E1 and carries no task id.
        Intent lead = push("{\"alert\":\"Visit at 5 pm\",\"title\":\"Enquiry\",\"enquiryId\":\"E1\",\"schoolId\":\"S1\"}");
        assertEquals(LeadProfileActivity.class.getName(), lead.getComponent().getClassName());
        assertEquals("E1", lead.getStringExtra("objectId"));
        assertTrue(!lead.hasExtra("TASK_ID"));

        Intent task = push("{\"alert\":\"Visit at 5 pm\",\"enquiryId\":\"E1\",\"taskId\":\"T1\"}");
        assertEquals("E1", task.getStringExtra("objectId"));
        assertEquals("T1", task.getStringExtra("TASK_ID"));

        // A taskId alone opens the home page, and a bare alert with no id posts nothing, so push
        // returns null.
        assertEquals(HomePageActivity.class.getName(), push("{\"taskId\":\"T2\"}").getComponent().getClassName());
        assertNull(push("{\"alert\":\"Hello\"}"));

        // A push leaves the first reminder's notification (its id is the reminder's local id, 1).
        Intent fired = new Intent(app, ReminderService.class).putExtra("id", 1).putExtra("title", "Call about fees");
        // Starts ReminderService the way an alarm would, with local id 1, so notification 1 exists
        // before the push arrives.
        Robolectric.buildService(ReminderService.class, fired).create().startCommand(0, 1);
        TestSupport.waitFor(() -> notifications.getNotification(1) != null
                && "Call about fees".equals(String.valueOf(notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE))));
        // Delivered directly rather than through push, because push calls cancelAll and would
        // remove the reminder this step checks.
        new EnquiryParsePushBroadcastReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("com.parse.Data", "{\"alert\":\"Visit at 5 pm\",\"enquiryId\":\"E1\"}"));
        // Two notifications are now shown, so the push's own notification is searched for by its
        // text instead of taken from index 0.
        TestSupport.waitFor(() -> notifications.getAllNotifications().stream()
                .anyMatch(shown -> "Visit at 5 pm".equals(shown.extras.getString(Notification.EXTRA_TEXT))));
        assertEquals("Call about fees", String.valueOf(notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));

        new EnquiryPreferences(app).clear(); // logged out (HomePageActivity.logOut)
        // With the preferences cleared, no profile name is set, so push skips the wait and finds
        // no notification.
        assertNull(push("{\"alert\":\"Visit at 5 pm\",\"enquiryId\":\"E1\"}"));
    }
}
