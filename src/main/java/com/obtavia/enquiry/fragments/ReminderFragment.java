/*
 * Collects a date, time, title and note, then saves a reminder tied to one enquiry. Tapping the
 * time field runs the date picker and then the time picker, which sets reminderDateTime.
 * saveReminder requires that value, writes a ParseObject in the background, and only after the
 * server confirms creates the local row and arms its alarm. close is the single exit for save and
 * cancel. The fragment needs arguments holding "objectId" before onCreateView runs.
 */
package com.obtavia.enquiry.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sets a reminder for the enquiry whose objectId arrives in the "objectId" argument. Saves the
 * EnquiryReminder on Parse and locally, arms its alarm, and on save or cancel sends the local
 * broadcast "REMINDER_FRAGMENT" so the profile screen closes this form.
 */
public class ReminderFragment extends Fragment {
    private EnquiryPreferences enquiryPreferences;
    private TextView reminderTime;
    private EditText reminderTitle, reminderNote;
    private Button saveButton;
    private String enquiryObjectId;
    /**
     * Null until the time picker is confirmed; saveReminder refuses to save while it is null.
     */
    private Date reminderDateTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());
        // Throws if the fragment has no arguments. A Bundle without the key yields null, and that
        // null is then stored as the reminder's enquiry id.
        enquiryObjectId = getArguments().getString("objectId");
        reminderTime = view.findViewById(R.id.reminderTime);
        reminderTitle = view.findViewById(R.id.reminderTitle);
        reminderNote = view.findViewById(R.id.reminderNote);
        saveButton = view.findViewById(R.id.saveReminder);

        reminderTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminder();
            }
        });
        view.findViewById(R.id.cancelReminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    private void saveReminder() {
        if (reminderDateTime == null) {
            Toast.makeText(getContext(), "Please pick a date and time", Toast.LENGTH_SHORT).show();
            return;
        }
        // A blank or whitespace-only title becomes "Enquiry Reminder". The note is kept as typed,
        // untrimmed and possibly empty.
        final String title = reminderTitle.getText().toString().trim().length() > 0
                ? reminderTitle.getText().toString().trim() : "Enquiry Reminder";
        final String body = reminderNote.getText().toString();
        // The application context is captured now because the save callback may arrive after the
        // fragment is detached, when getActivity() returns null.
        final Context context = getActivity().getApplicationContext();
        // Blocks a second tap from creating a second Parse object; the button is enabled again
        // only if the save fails.
        saveButton.setClickable(false);

        final ParseObject parseObject = new ParseObject(EnquiryReminder.ENQUIRY_REMINDER);
        parseObject.put(EnquiryReminder.ENQUIRY_REMINDER_TITLE, title);
        parseObject.put(EnquiryReminder.ENQUIRY_REMINDER_BODY, body);
        parseObject.put(EnquiryReminder.ENQUIRY_REMINDER_DATE_TIME, reminderDateTime);
        parseObject.put(EnquiryReminder.ENQUIRY_REMINDER_SCHOOL_ID, enquiryPreferences.getSchoolID());
        parseObject.put(EnquiryReminder.REMINDER_ENQUIRY_ID, enquiryObjectId);
        parseObject.put(EnquiryReminder.ENQUIRY_REMINDER_CREATED_BY, enquiryPreferences.getUserID());
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The local row's id is the alarm id, which the notification hands back to
                    // LeadProfileActivity as "id".
                    EnquiryReminder enquiryReminder = DBUtil.createEnquiryReminderParse(parseObject);
                    // If the local row cannot be made, no alarm is armed, yet the form still
                    // closes and the server copy remains.
                    if (enquiryReminder != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reminderDateTime);
                        new ReminderManager(context).setReminder(enquiryReminder.getId(), calendar, title, body, 1);
                    }
                    close();
                } else {
                    saveButton.setClickable(true);
                    Toast.makeText(context, "Could not save the reminder, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void close() {
        // When the callback lands after the user has left, neither the broadcast nor the removal
        // happens.
        if (getActivity() == null) {
            return;
        }
        // The broadcast stays inside the app process, and the listener hears it before this
        // fragment removes itself.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REMINDER_FRAGMENT"));
        // Allowing state loss lets the removal go through even after the activity has saved its
        // state, for example when the save finishes while the activity is stopped.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Opens on today's date and chains into the time picker, as ReminderActivity does.
     */
    private void datePicker() {
        // The dialog's month is zero-based, and onDateSet hands it back the same way, so it passes
        // unchanged into Calendar.set.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                timePicker(year, month, day);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void timePicker(final int year, final int month, final int day) {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens at the current hour and minute; false selects the 12-hour display.
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                Calendar picked = Calendar.getInstance();
                // Seconds are set to 1 and milliseconds to 0, so picking 9:05 gives 9:05:01.000 on
                // the chosen day.
                picked.set(year, month, day, hour, minute, 1);
                picked.set(Calendar.MILLISECOND, 0);
                reminderDateTime = picked.getTime();
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                // The date and time use the device's locale formats, joined by " , ".
                reminderTime.setText(dateFormat.format(reminderDateTime) + " , " + timeFormat.format(reminderDateTime));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }
}
