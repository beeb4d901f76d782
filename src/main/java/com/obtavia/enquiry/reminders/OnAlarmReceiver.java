/*
 * Receives a fired reminder alarm, takes a static wake lock through WakeReminderIntentService, and
 * passes the id, title, body and any reminder time on to ReminderService as a started service.
 */
package com.obtavia.enquiry.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getExtras().getInt("id");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // -1 marks a missing time, and only values above 1 are forwarded, so an alarm without this
        // extra leads ReminderService into its cancel branch.
        Long reminderDateTime = intent.getLongExtra("reminderDateTime", -1);

        // start the reminder service
        WakeReminderIntentService.acquireStaticLock(context);
        Intent new_intent = new Intent(context, ReminderService.class);
        new_intent.putExtra("id", id);
        new_intent.putExtra("title", title);
        new_intent.putExtra("body", body);
        if (reminderDateTime > 1) new_intent.putExtra("reminderDateTime", reminderDateTime);

        context.startService(new_intent);
    }

}
