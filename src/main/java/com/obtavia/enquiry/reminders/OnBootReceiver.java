/*
 * Loads every stored reminder through DBUtil and hands each one to ReminderManager.setReminder
 * with its id, date, title, body and reminding preference, so its alarm is registered again.
 * Reminders whose time has already passed are dropped by setReminder's future-time check. Any
 * failure while reading the database is swallowed by the outer catch, so nothing is rescheduled in
 * that case.
 */
package com.obtavia.enquiry.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.util.DBUtil;

import java.util.Calendar;
import java.util.List;

public class OnBootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderManager rm = new ReminderManager(context);
        try
        {
            DBUtil.updateDatabaseHelper(context);
            List<EnquiryReminder>lr = DBUtil.getAllReminder();

            if(lr != null)
            {
                for(EnquiryReminder remainderItem : lr)
                {
                    int id = remainderItem.getId();
                    Calendar calendar = Calendar.getInstance();
                    // Failures are caught per reminder, so an entry that throws is skipped and the
                    // loop goes on. For example, a null date makes Calendar.setTime fail.
                    try
                    {
                        calendar.setTime(remainderItem.getReminderDateTime());

                        rm.setReminder(id,
                                calendar,
                                remainderItem.getEnquiryReminderTitle(),
                                remainderItem.getEnquiryReminderBody(),
                                remainderItem.getRemindingPreference());
                    }catch (Exception ex){}
                }
            }

        }catch (Exception ex){}
    }

}
