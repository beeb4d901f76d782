/*
 * Turns Parse push messages into a system notification for users with a stored profile.
 * onPushReceive copies values from the push JSON into instance fields and, when an enquiry or task
 * id is present, starts NotificationUpdate. Its onPostExecute reads those same fields to choose
 * the activity to open, set up the channel on Android O and later, and post the notification. The
 * fields must therefore be filled before execute is called.
 */
package com.obtavia.enquiry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obtavia.enquiry.activity.HomePageActivity;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class EnquiryParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    private final String TAG = "Parse Notification";
    private Context context;
    private String message = "", enquiryId = "", taskId, schoolId;
    private String title;
    private boolean showUser;
    /**
     * Static, so one EnquiryPreferences is created on the first push and reused by later receiver
     * instances in the same process.
     */
    private static EnquiryPreferences enquiryPreferences;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        this.context = context;
        showUser = true;

        if (enquiryPreferences == null)
            enquiryPreferences = new EnquiryPreferences(context);

        try {
            // Pushes are ignored until a profile name is stored.
            if (enquiryPreferences.getProfileName() == null)
                return;

            // Parse delivers the payload as a JSON string in the com.parse.Data extra; if it
            // cannot be parsed, the outer catch logs it and nothing is shown.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            try {
                // alert and title share one try, so a payload without alert leaves both message
                // and title at their earlier values, while one without title still sets message.
                message = json.getString("alert");
                title = json.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (json.has("enquiryId"))
                    enquiryId = json.getString("enquiryId");

                // JSONObject.get throws when the key is absent rather than returning null, so a
                // push without taskId jumps to the catch with taskId unchanged; enquiryId is read
                // first, so it is already set by then.
                if (json.get("taskId") != null)
                    taskId = json.getString("taskId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (json.get("schoolId") != null)
                    schoolId = json.getString("schoolId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a non-empty enquiryId or taskId leads to a notification; on a fresh receiver, a
            // payload with just alert and title leaves enquiryId at "" and taskId null, so the
            // method ends here without showing anything.
            if ((enquiryId != null && enquiryId.length() > 0) || // Enquiry notification
                    (taskId != null && taskId.length() > 0)) // Task notification
                new NotificationUpdate().execute();

        } catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }

    private class NotificationUpdate extends AsyncTask<Void, ParseObject, Boolean> {
        NotificationUpdate() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // No background work is done; returning true lets onPostExecute, which runs on the
            // main thread, build the notification.
            try {
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (showUser && result) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent;
                // A blank enquiryId, including one of only spaces, opens the home page. A
                // task-only push therefore lands there and its taskId is not passed on, since
                // TASK_ID is added only on the profile route.
                if (enquiryId == null || enquiryId.trim().length() <= 0) {
                    intent = new Intent(context, HomePageActivity.class);
                } else {
                    intent = new Intent(context, LeadProfileActivity.class).putExtra("objectId", enquiryId);

                    if (taskId != null)
                        intent.putExtra("TASK_ID", taskId);
                }

                // With request code 0 and FLAG_UPDATE_CURRENT, each new push overwrites the extras
                // of the previous pending intent, and FLAG_ONE_SHOT lets it be used only once.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (message == null || message.length() <= 0)
                    message = "New Enquiry";

                String NOTIFICATION_CHANNEL_ID = "EnquiryChannelUpdate";
                // Channels exist from Android O. The system keeps an existing channel with the
                // same id, so the sound, lights and vibration set here take effect only when the
                // channel is first created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes att = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();

                    NotificationChannel mChannel;
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("Channel description");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    // No initial delay, then one 100 ms vibration.
                    mChannel.setVibrationPattern(new long[]{0, 100});
                    mChannel.enableVibration(true);
                    mChannel.setSound(alarmSound, att);
                    mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);
                }

                // -3: no reminder's id (their local ids, from 1), nor the call's or the reminder
                // service's notification.
                notificationManager.notify(-3, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        new NotificationCompat.Builder(context, "obtavia")
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(message)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build() :
                        new Notification.Builder(context)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(message)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .setSound(alarmSound)
                                .build());

            }
        }
    }
}
