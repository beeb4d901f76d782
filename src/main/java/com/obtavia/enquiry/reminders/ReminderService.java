/*
 * Posts the reminder notification for each intent OnAlarmReceiver forwards, then either re-arms or
 * cancels that reminder's alarm. doReminderWork reads the id, title and body, fills in default
 * text, and posts a notification that opens LeadProfileActivity with the id. It then schedules or
 * cancels the broadcast alarm for that id, depending on whether a reminder time came with the
 * intent. On API 26 and up, onCreate first puts the service in the foreground through
 * startMyOwnForeground, and both that and doReminderWork use the same channel id.
 */
package com.obtavia.enquiry.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.activity.LeadProfileActivity;

public class ReminderService extends WakeReminderIntentService {

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and up the service runs in the foreground with notification id -1, which no
        // reminder takes (reminders notify under their local ids, which start at 1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
    }

    @Override
    void doReminderWork(Intent intent)
    {
        // A missing id falls back to 0, which then serves as the notification id, the activity
        // request code and the alarm request code alike.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // The value is -1 when the extra is absent, and the check further down treats anything at
        // or below 1 as having no time.
        Long reminderDateTime = intent.getLongExtra("reminderDateTime", -1);

        // Empty or missing text is replaced here, so the posted notification always has both a
        // title and a body.
        if (title == null || title.length()<1) {
            title = "EnquiryReminder";
        }
        if (body == null || body.length()<1) {
            body = "Please click to see the details";
        }

        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notifyIntent;
        PendingIntent pendingIntent ;
        notifyIntent = new Intent(this, LeadProfileActivity.class);
        notifyIntent.putExtra("id",id);
        // The id as request code keeps one content PendingIntent per reminder, and FLAG_ONE_SHOT
        // lets it be sent only once.
        pendingIntent = PendingIntent.getActivity(this, id, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification;

        // From API 26 on, notifications need a channel, so sound, lights and vibration are set on
        // the channel here. Older versions set the sound on the notification itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "Enquiry_remainder";
            String channelName = getApplicationContext().getString(R.string.app_name);

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 100});
            mChannel.enableVibration(true);
            mChannel.setSound(alarmSound,audioAttributes);
            // Creating a channel whose id already exists does not throw, so this can run for every
            // reminder.
            notifyManager.createNotificationChannel(mChannel);

            notification =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setChannelId(NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.reminder_icon)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();
        }
        else
        {
            notification =
                    new Notification.Builder(this)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSmallIcon(R.drawable.reminder_icon)
                            .setSound(alarmSound)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();
        }


        // Posting under the reminder id replaces any notification still shown for that reminder
        // instead of adding a second one.
        notifyManager.notify(id, notification);


        // set the next alarm
        if(reminderDateTime > 1) {
            Intent intentSetAlarm = new Intent(getApplicationContext(), OnAlarmReceiver.class);
            intentSetAlarm.putExtra("id", id);
            intentSetAlarm.putExtra("title", title);
            intentSetAlarm.putExtra("body", body);

            // This uses the same component and request code as ReminderManager.setReminder, so it
            // matches that PendingIntent, refreshes its extras and replaces its alarm.
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    id,
                    intentSetAlarm,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );


            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderDateTime, alarmIntent);
        }
        else
        {
            // cancel the previous alarm
            final PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntentCancel);
        }
    }




    /**
     * Builds the channel without a sound and posts the foreground notification under id -1.
     */
    private void startMyOwnForeground(){
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Checked again because the channel API exists only from API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Enquiry_remainder";
            String channelName = getApplicationContext().getString(R.string.app_name);

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 100});
            mChannel.enableVibration(true);
            notifyManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            // The foreground notification carries no title or text, only an icon, a priority and
            // the service category.
            Notification notification = notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.reminder_icon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            startForeground(-1, notification);
        }
    }

}
