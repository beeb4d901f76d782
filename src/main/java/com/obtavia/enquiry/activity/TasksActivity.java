/*
 * Lists the current school's local reminders for one day, newest first. The user can pull to fetch
 * that day's tasks from Parse, or assign a reminder to a teacher. The calendar field holds the
 * selected day: it starts at the current moment, changes when the week calendar fragment reports a
 * date through onClickDate, and is read by both the local query and the remote fetch. Both
 * background tasks write to the local database and then call updateReminderAndNotes, so the list
 * shows only local rows, and remote data appears once it has been stored.
 */
package com.obtavia.enquiry.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.ReminderAndNoteAdapter;
import com.obtavia.enquiry.fragments.WeekCalenderView;
import com.obtavia.enquiry.interfaces.DateChangeListener;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.ReminderNoteObject;
import com.obtavia.enquiry.model.Teacher;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.threeten.bp.LocalDate;

public class TasksActivity extends AppCompatActivity implements DateChangeListener {

    /**
     * Shared with the background tasks, whose onPostExecute stops its spinner.
     */
    private static SwipeRefreshLayout reminderNoteRefreshLayout;
    private List<EnquiryReminder> enquiryReminderList;
    private List<ReminderNoteObject> reminderNoteObjectList;
    private ListView reminderNoteListView;
    private TextView errorTv;
    /**
     * Selected day for the local query and the remote fetch. It is the current moment at start and
     * midnight of the tapped day after onClickDate.
     */
    private Calendar calendar;
    private EnquiryPreferences enquiryPreferences;
    private ReminderAndNoteAdapter reminderAndNoteAdapter;
    private PageLoader progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskes);

        calendar = Calendar.getInstance();
        reminderNoteListView = (ListView) findViewById(R.id.remindersList);
        errorTv = (TextView) findViewById(R.id.errorTv);
        enquiryPreferences = new EnquiryPreferences(this);
        progressDialog = new PageLoader(this, "Loading...");

        reminderNoteRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.reminderRefreshLayout);
        reminderNoteRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reminderNoteRefreshLayout.setRefreshing(true);
                // The fetch runs off the main thread, and TaskForTheDay.onPostExecute stops the
                // spinner.
                new TaskForTheDay().execute();
            }
        });
        // The first load shows today's local reminders without any network request.
        updateReminderAndNotes();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Registers this activity with the week calendar fragment as it attaches, so date taps
        // there reach onClickDate.
        if (fragment instanceof WeekCalenderView) {
            WeekCalenderView calenderView = (WeekCalenderView) fragment;
            calenderView.setDateChangeListener(this);
        }
    }

    @Override
    public void onClickDate(LocalDate date) {
        getDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 5, 00, 00);
        // Replacing calendar before the reload makes both the list and the next pull-to-refresh
        // use the tapped day.
        calendar = localDateToDate(date);
        updateReminderAndNotes();
    }

    /**
     * Builds a Calendar at midnight of the given day: clear() resets every field, the time
     * included, before the date is set. LocalDate months run 1 to 12 and Calendar months run 0 to
     * 11, so month 3, March, becomes Calendar month 2.
     */
    public static Calendar localDateToDate(LocalDate date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        return calendar;
    }

    /**
     * Starts from the current instant and sets each field down to milliseconds, so only the given
     * values remain.
     */
    private Date getDate(int year, int month, int dayOfMonth, int hour, int minute, int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Wraps a Date in a Calendar that uses the default time zone and locale.
     */
    public static Calendar DateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Rebuilds the list from the local database for the day in calendar, wrapping each reminder in
     * a ReminderNoteObject that carries its creation time. The adapter is recreated on every call,
     * and an empty day shows errorTv instead. A SQLException is only logged, which leaves the
     * previous list and the refresh spinner as they were.
     */
    private void updateReminderAndNotes() {
        try {
            reminderNoteObjectList = new ArrayList<>();
            enquiryReminderList = DBUtil.GetRemindersForParticularDay(calendar, enquiryPreferences.getSchoolID());
            if (enquiryReminderList != null) {
                for (EnquiryReminder enquiryReminder : enquiryReminderList) {
                    ReminderNoteObject enquiryReminderNoteObject = new ReminderNoteObject();
                    enquiryReminderNoteObject.enquiryReminder = enquiryReminder;
                    // Only reminders are listed here, so the notes slot stays empty.
                    enquiryReminderNoteObject.enquiryNotes = null;
                    enquiryReminderNoteObject.createdAt = enquiryReminder.getRemainderCreatedAt();
                    reminderNoteObjectList.add(enquiryReminderNoteObject);
                }
            }
            if (reminderNoteObjectList != null) {
                // newest first
                for (int j = 0; j < reminderNoteObjectList.size() - 1; j++) {
                    // Each inner pass swaps neighbours whose left item was created earlier, and
                    // size minus one passes are enough. For items created at 10:00 and then 12:00,
                    // the pair is swapped to give 12:00 first. An empty or one-item list skips
                    // both loops.
                    for (int i = 0; i < reminderNoteObjectList.size() - 1; i++) {
                        if (reminderNoteObjectList.get(i + 1) != null) {
                            if (reminderNoteObjectList.get(i).createdAt.before(reminderNoteObjectList
                                    .get(i + 1).createdAt)) {
                                ReminderNoteObject reminderNoteObject = reminderNoteObjectList.get(i);
                                reminderNoteObjectList.set(i, reminderNoteObjectList.get(i + 1));
                                reminderNoteObjectList.set(i + 1, reminderNoteObject);
                            }
                        }
                    }
                }
                reminderNoteRefreshLayout.setRefreshing(false);
                reminderAndNoteAdapter = new ReminderAndNoteAdapter(getApplicationContext(), getLayoutInflater(),
                        reminderNoteObjectList, enquiryPreferences);
                reminderNoteListView.setAdapter(reminderAndNoteAdapter);

                // errorTv is hidden first and shown again only when the day has no reminders.
                errorTv.setVisibility(View.GONE);
                if (reminderNoteObjectList.size() == 0) {
                    errorTv.setVisibility(View.VISIBLE);
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the tapped row view, whose tag must hold the EnquiryReminder to assign.
     * Candidates are centre heads of the current school followed by directors of any school. Names
     * are added in that same order, so a tapped position in the dialog indexes teachersToShow
     * directly.
     */
    public void onClickAssignTeacherToTask(View view) {
        try {
            final EnquiryReminder enquiryReminder = ((EnquiryReminder) view.getTag());
            ArrayList<String> teacherNameList = new ArrayList<>();
            final List<Teacher> teachersToShow = new ArrayList<>();
            final List<Teacher> teacherList = DBUtil.getTeachersFromDB();
            if (teacherList != null) {

                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.CENTERHEAD) {
                        if (teacher.getSchoolID().equals(enquiryPreferences.getSchoolID()))
                            teachersToShow.add(teacher);
                    }
                }

                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.DIRECTOR) {
                        teachersToShow.add(teacher);
                    }
                }

                if (teacherList.size() > 0) {
                    for (Teacher teacher : teachersToShow) {
                        teacherNameList.add(teacher.getName());
                    }
                }
            }

            // With no candidate no dialog is shown and nothing is assigned.
            if (teacherNameList.size() > 0) {
                final Dialog alertDialog = new Dialog(TasksActivity.this);
                LayoutInflater layoutInflater = getLayoutInflater();
                final View layout = layoutInflater.inflate(R.layout.selection_item_list, null);
                alertDialog.setContentView(layout);

                TextView titleTV = (TextView) layout.findViewById(R.id.title);
                titleTV.setVisibility(View.VISIBLE);
                titleTV.setText("Select Teacher");

                ListView listView = (ListView) layout.findViewById(R.id.layout_list_school_list_LST_school);
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, teacherNameList.toArray(new String[teacherNameList.size()]));

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Teacher teacher = teachersToShow.get(i);
                        // Passes the teacher's Parse objectId, which becomes the reminder's
                        // assignedTo value. The dialog closes at once while the update runs in the
                        // background.
                        new AssignTeacherToTask(teacher.getObjectId(), enquiryReminder).execute();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh fetch for the day in calendar. It stores every returned Parse reminder
     * locally and reports false when the day has none or the request failed.
     */
    public class TaskForTheDay extends AsyncTask<ParseObject, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(ParseObject... params) {
            try {
                List<ParseObject> reminders = ParseUtil.getTasksForTheDay(enquiryPreferences.getSchoolID(), calendar);
                if (reminders != null && reminders.size() > 0) {
                    for (ParseObject reminder : reminders) {
                        DBUtil.createEnquiryReminderParse(reminder);
                    }
                } else {
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            reminderNoteRefreshLayout.setRefreshing(false);
            // The list is rebuilt from the local database whatever the result. The toast appears
            // both for an empty day and for a failed request.
            updateReminderAndNotes();
            if (!aBoolean) {
                Toast.makeText(TasksActivity.this, "No Tasks for the day!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records on Parse that teacherId was assigned to the reminder by the current user, then
     * copies the two fields into the local row.
     */
    public class AssignTeacherToTask extends AsyncTask<ParseObject, ParseObject, Boolean> {

        EnquiryReminder enquiryReminder;
        String teacherId;

        public AssignTeacherToTask(String teacherId, EnquiryReminder enquiryReminder) {
            super();
            this.teacherId = teacherId;
            this.enquiryReminder = enquiryReminder;
        }

        @Override
        protected Boolean doInBackground(ParseObject... params) {
            try {
                // Giving the new ParseObject the reminder's existing objectId makes the save
                // change that stored object rather than create a new one.
                ParseObject parseObject = new ParseObject("EnquiryReminder");
                parseObject.setObjectId(enquiryReminder.getEnquiryReminderObjectId());
                parseObject.put("assignedTo", teacherId);
                parseObject.put("assignedBy", enquiryPreferences.getUserID());
                parseObject.save();
                // The local copy is updated only after the remote save returns without throwing.
                // An exception before this point skips the local update and returns false.
                enquiryReminder.setAssignedTo(teacherId);
                enquiryReminder.setAssignedBy(enquiryPreferences.getUserID());
                DBUtil.updateEnquiryReminder(enquiryReminder);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loader unless it is already visible, for example when a second assignment
            // starts before the first one ends.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            reminderNoteRefreshLayout.setRefreshing(false);
            // The result is not checked: the list is reloaded from the local database whether or
            // not the assignment was saved.
            updateReminderAndNotes();
        }
    }
}
