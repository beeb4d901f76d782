/*
 * Schedules and cancels one-shot RTC_WAKEUP alarms that broadcast to OnAlarmReceiver, one per
 * reminder id. The AlarmManager and the context are static, so all instances share them, and later
 * calls use the context of the last instance constructed.
 */
package com.obtavia.enquiry.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ReminderManager {

    public static AlarmManager mAlarmManager;
    public static Context mContext;


    public ReminderManager(Context context) {
        mContext = context;

        // Looked up only once and then reused by every later instance.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
    }




    public void setReminder(int id, Calendar when,String title,String body,int reminderFrequency) {

        Intent alarmIntent = new Intent(mContext, OnAlarmReceiver.class);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("body", body);
        // A negative reminderFrequency leaves out the time extra, so when the alarm fires
        // ReminderService cancels instead of rescheduling. A value of 0 or more includes the time.
        if(reminderFrequency >= 0)
        {
            alarmIntent.putExtra("reminderDateTime", when.getTimeInMillis());
        }


        // Using the id as request code gives one PendingIntent per reminder, and
        // FLAG_UPDATE_CURRENT swaps in the new extras. Setting an alarm with a matching
        // PendingIntent replaces any earlier alarm for that id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext,
                id,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // only schedule alarms whose time is still in the future
        Calendar now = Calendar.getInstance();
        if (when.compareTo(now) > 0){
            mAlarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    when.getTimeInMillis(),
                    pendingIntent
            );
        }
    }


    public void cancelReminder(int id)
    {
        Intent cancelIntent = new Intent(mContext, OnAlarmReceiver.class);
        cancelIntent.putExtra("id", id);

        // This matches the alarm set by setReminder because PendingIntent matching compares
        // component and request code but not extras.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                mContext,
                id,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mAlarmManager.cancel(cancelPendingIntent);
    }

}
