/*
 * Lets the user pick a date and time, type a note and save it as a reminder for the current
 * school. Tapping the time label opens a date dialog whose callback opens a time dialog. The
 * picked parts are kept in fields across the two dialogs and combined into reminderDateTime, which
 * the save path needs before it stores anything. Saving writes the reminder to the local database
 * through DBUtil, then schedules it with ReminderManager. Tapping the title reveals the note
 * editor and its close button, and closeReminder hides them again.
 */
package com.obtavia.enquiry.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderActivity extends AppCompatActivity {

    EnquiryPreferences enquiryPreferences;
    private ImageButton leftButton;
    private TextView headername;
    private ImageButton closeReminder, reminderButton;
    private RelativeLayout reminderOptionLayout;
    private TextView reminderTime, saveReminder, reminderTitle;
    private EditText reminderNote;
    /**
     * Picker state shared between the two dialogs. datePicker seeds year, month and day with
     * today, and the date callback overwrites them with the picked values. timePicker then does
     * the same for hour and minute. Month is zero-based, as in Calendar.
     */
    private int year, month, day, hour, minute, am_pm;
    /**
     * Stays null until a time is chosen in the second dialog, and saveReminderInDb refuses to save
     * while it is null.
     */
    private Date reminderDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);

        leftButton = (ImageButton) findViewById(R.id.leftButton);
        leftButton.setImageResource(R.drawable.backward_white);
        headername = (TextView) findViewById(R.id.headername);
        headername.setText("REMINDERS");

        closeReminder = (ImageButton) findViewById(R.id.close_reminder);
        reminderButton = (ImageButton) findViewById(R.id.btn_reminder);
        reminderOptionLayout = (RelativeLayout) findViewById(R.id.reminderOptionLayout);
        reminderTime = (TextView) findViewById(R.id.reminderTime);
        reminderNote = (EditText) findViewById(R.id.reminderNote);
        saveReminder = (TextView) findViewById(R.id.saveReminder);
        reminderTitle = (TextView) findViewById(R.id.reminderTitle);

        // The note editor, its option row and its close button start hidden. Tapping the title
        // shows them, and closeReminder hides them.
        reminderNote.setVisibility(View.GONE);
        reminderOptionLayout.setVisibility(View.GONE);
        closeReminder.setVisibility(View.GONE);

        reminderTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker();
            }
        });

        reminderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderNote.setVisibility(View.VISIBLE);
                reminderOptionLayout.setVisibility(View.VISIBLE);
                closeReminder.setVisibility(View.VISIBLE);
            }
        });

        saveReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminderInDb();
            }
        });
    }

    /**
     * Without a picked date and time nothing is saved and the user is asked to pick one.
     * Inserts the local row first and schedules the notification only after it succeeds. A
     * SQLException skips scheduling and leaves the save label uncolored, so green means both steps
     * ran.
     */
    private void saveReminderInDb() {
        if (reminderDateTime == null) {
            Toast.makeText(getApplicationContext(), "Please pick a date and time", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            EnquiryReminder reminder = new EnquiryReminder();
            reminder.setEnquiryReminderTitle("Enquiry Reminder");
            reminder.setEnquiryReminderBody(reminderNote.getText().toString());
            reminder.setReminderDateTime(reminderDateTime);
            reminder.setEnquiryReminderSchoolId(enquiryPreferences.getSchoolID());
            DBUtil.createEnquiryReminder(reminder);
            ReminderManager reminderManager = new ReminderManager(getApplicationContext());
            // Scheduling uses getCalender, a Calendar built from the same reminderDateTime that
            // was just stored in the row.
            reminderManager.setReminder(4, getCalender(), "Enquiry Reminder", reminder.getEnquiryReminderBody(), 1);
            saveReminder.setTextColor(getResources().getColor(R.color.green));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps reminderDateTime in a Calendar for ReminderManager. It is only called after
     * saveReminderInDb has checked the value is non-null, since setTime cannot take null.
     */
    private Calendar getCalender() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reminderDateTime);
        return calendar;
    }

    public void leftButtonClicked(View view) {
        finish();
    }

    public void closeReminder(View view) {
        reminderNote.setVisibility(View.GONE);
        reminderOptionLayout.setVisibility(View.GONE);
        closeReminder.setVisibility(View.GONE);
    }

    public void reminderTimeAndDatePicker(View view) {
        datePicker();
    }

    /**
     * Opens on today's date. The callback stores the picked year, month and day and only then
     * opens the time dialog, so getDate later combines the new date with the chosen time.
     */
    private void datePicker() {
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                ReminderActivity.this.year = year;
                ReminderActivity.this.month = month;
                ReminderActivity.this.day = day;
                timePicker();
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateListener, year, month, day);
        datePickerDialog.show();
    }

    /**
     * The last dialog argument, false, shows a 12-hour clock, but the callback still receives the
     * hour in 24-hour form: picking 2:30 PM gives hour 14 and minute 30.
     */
    private void timePicker() {
        final Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        am_pm = calendar.get(Calendar.AM_PM);
        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                ReminderActivity.this.hour = hour;
                // Year, month and day come from the fields set by the date callback. getDate sets
                // the seconds to 1 and the milliseconds to 0.
                reminderDateTime = getDate(year, month, day, ReminderActivity.this.hour, minute, 1);

                reminderTime.setText("");
                reminderTime.setVisibility(View.VISIBLE);
                // Once a time is chosen, the formatted label takes the place of the picker button.
                reminderButton.setVisibility(View.GONE);
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                reminderTime.setText(dateFormat.format(reminderDateTime)
                        + " , " + timeFormat.format(reminderDateTime));
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, timeListener, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Starts from the current instant and overrides every field down to milliseconds, so nothing
     * of the current time is left in the result. The month is zero-based, matching what
     * DatePickerDialog reports.
     */
    private Date getDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
