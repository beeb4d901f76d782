/*
 * Tests TasksActivity's day list, its pull-to-refresh, and assigning a task to staff. setUp points
 * the preferences at a school id made unique for each instance, so rows saved on the shared server
 * by other tests do not show up. The reminder helper saves server reminders and can also copy them
 * locally. At first the list shows only local rows for the chosen day, and a refresh pulls that
 * day's server rows into the local database. tapDay, pullToRefresh and titles drive the week
 * strip, the refresh listener and the adapter. The staff helper builds unsaved Teacher objects for
 * the assignment tests.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.ReminderNoteObject;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * J21 (the day's tasks with the week strip) and J15's task part (assigning a task to staff).
 * Native graphics: the legacy Typeface shadow cannot load the loader's asset font.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {
    /**
     * The random suffix keeps this instance's reminders and staff apart from every other test's
     * rows on the same server.
     */
    private final String school = "tasks-" + UUID.randomUUID();

    @Before
    public void setUp() {
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID("tasksUser");
        preferences.setSchoolID(school);
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** A reminder on the server at hh:mm:01 (as the app sets them), stored locally when asked. */
    private String reminder(String schoolId, String title, int inDays, int hour, int minute, boolean local) throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, inDays);
        // The date is read back after add(), so a move past the end of the month is kept. For
        // example, inDays 1, hour 9, minute 0 gives tomorrow at 09:00:01.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), hour, minute, 1);
        // Clearing the milliseconds keeps the stored times exact, so they sit inside day bounds
        // computed to the second.
        at.set(Calendar.MILLISECOND, 0);
        ParseObject reminder = new ParseObject("EnquiryReminder");
        reminder.put("schoolId", schoolId);
        reminder.put("title", title);
        reminder.put("body", title + " body");
        reminder.put("createdBy", "tasksUser");
        reminder.put("reminderDateTime", at.getTime());
        reminder.save();
        // When local is false, the reminder exists only on the server, and only a refresh can
        // bring it into the list.
        if (local) DBUtil.createEnquiryReminderParse(reminder);
        return reminder.getObjectId();
    }

    private TasksActivity open() {
        return Robolectric.buildActivity(TasksActivity.class).setup().get();
    }

    private void tapDay(TasksActivity activity, int inDays) {
        // The tests treat the week strip's child index as a count of days from today: 0 is today
        // and 1 is tomorrow.
        ViewGroup week = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.weekCalender).getView();
        week.getChildAt(inDays).performClick();
    }

    private void pullToRefresh(TasksActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.reminderRefreshLayout);
        // Robolectric cannot perform a swipe gesture, so the listener is read from
        // SwipeRefreshLayout's private mListener field and called directly; this depends on the
        // library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The layout stops refreshing when the activity's reload ends, so the assertions after
        // this line see the reloaded list.
        TestSupport.waitFor(() -> !layout.isRefreshing());
    }

    private List<String> titles(TasksActivity activity) {
        ListView list = activity.findViewById(R.id.remindersList);
        List<String> titles = new ArrayList<>();
        // The adapter items are read rather than the row views, so rows not yet laid out still
        // count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ReminderNoteObject) list.getAdapter().getItem(i)).enquiryReminder.getEnquiryReminderTitle());
        }
        return titles;
    }

    @Test
    public void listsTheChosenDaysTasksAndRefreshesThemFromTheServer() throws Exception {
        reminder(school, "Today call", 0, 10, 0, true);
        reminder(school, "Tomorrow visit", 1, 9, 0, true);
        String fromServer = reminder(school, "Tomorrow fees", 1, 8, 0, false);
        TasksActivity activity = open();
        // Only local reminders are shown on opening: today has "Today call", and the server-only
        // "Tomorrow fees" is absent.
        assertEquals(Arrays.asList("Today call"), titles(activity));

        tapDay(activity, 1);
        assertEquals(Arrays.asList("Tomorrow visit"), titles(activity));
        pullToRefresh(activity);
        // newest first: the reminder made last comes first although it is earlier in the day
        assertEquals(Arrays.asList("Tomorrow fees", "Tomorrow visit"), titles(activity));
        // The refresh also wrote the server-only reminder into the local database.
        assertNotNull(DBUtil.getEnquiryReminderFromDB("objectId", fromServer));

        // Going back to today shows that the refreshed rows for tomorrow do not leak into another
        // day.
        tapDay(activity, 0);
        assertEquals(Arrays.asList("Today call"), titles(activity));
    }

    @Test
    public void aDayRunsFromMidnightToMidnightOfTheBranchAndAnEmptyDaySaysSo() throws Exception {
        // Day 2 holds two server-only rows at 00:00:01 and 23:59:01. The local row at day 3,
        // 00:00:01 falls into the next day, and the local row of another school is filtered out,
        // so day 2 starts empty.
        reminder(school, "Midnight", 2, 0, 0, false);
        reminder(school, "Late", 2, 23, 59, false);
        reminder(school, "Next midnight", 3, 0, 0, true);
        reminder("other-" + school, "Other branch", 2, 12, 0, true);
        TasksActivity activity = open();
        View errorTv = activity.findViewById(R.id.errorTv);

        tapDay(activity, 2);
        assertEquals(0, titles(activity).size());
        assertEquals(View.VISIBLE, errorTv.getVisibility());
        pullToRefresh(activity);
        // "Late" was created after "Midnight", so it comes first although it is later in the day.
        assertEquals(Arrays.asList("Late", "Midnight"), titles(activity));
        assertEquals(View.GONE, errorTv.getVisibility());

        // Day 4 has no reminders anywhere, so even after a refresh the toast appears and the error
        // text stays visible.
        tapDay(activity, 4);
        pullToRefresh(activity);
        assertEquals("No Tasks for the day!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, errorTv.getVisibility());
    }

    @Test
    public void assignsATaskToTheBranchsStaff() throws Exception {
        // There are three staff members: role 2 in this school, role 2 in another school, and role
        // 3 in another school.
        ParseObject own = staff("Ravi " + school, 2, school);
        ParseObject elsewhere = staff("Elsewhere " + school, 2, "other-" + school);
        ParseObject director = staff("Director " + school, 3, "other-" + school);
        for (ParseObject teacher : Arrays.asList(own, elsewhere, director)) {
            teacher.save();
            DBUtil.createTeacher(teacher);
        }
        String reminderId = reminder(school, "Assign me", 0, 11, 0, true);
        TasksActivity activity = open();
        ListView list = activity.findViewById(R.id.remindersList);
        // The wait lets the row view be laid out before the test reads its text and its button.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // An unassigned reminder shows "you self" as the assignee.
        assertEquals("Assigned To : you self", ((TextView) list.getChildAt(0).findViewById(R.id.assigned)).getText().toString());

        list.getChildAt(0).findViewById(R.id.assign_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.layout_list_school_list_LST_school);
        // The picker holds this school's staff and the role-3 member from the other school, but
        // not the role-2 member from the other school.
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("Ravi " + school, choices.getAdapter().getItem(0));
        assertEquals("Director " + school, choices.getAdapter().getItem(1));
        // Position 1 is the role-3 member, so the reminder is assigned to them.
        choices.performItemClick(null, 1, 1);

        // The assignment finishes in the background, so the test polls the local row; then the
        // server row and assignedBy, taken from the preferences user, are checked.
        TestSupport.waitFor(() -> director.getObjectId().equals(DBUtil.getEnquiryReminderFromDB("objectId", reminderId).getAssignedTo()));
        EnquiryReminder local = DBUtil.getEnquiryReminderFromDB("objectId", reminderId);
        assertEquals("tasksUser", local.getAssignedBy());
        ParseObject onServer = ParseQuery.getQuery("EnquiryReminder").get(reminderId);
        assertEquals(director.getObjectId(), onServer.getString("assignedTo"));
        assertEquals("tasksUser", onServer.getString("assignedBy"));
        // The row refreshes to show the assignee's name in place of "you self".
        TestSupport.waitFor(() -> list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.assigned)).getText().toString().equals("Assigned To : Director " + school));
    }

    @Test
    public void aBranchWithOneStaffMemberCanAssignTheTaskToThem() throws Exception {
        ParseObject only = staff("Ravi " + school, 2, school);
        only.save();
        DBUtil.createTeacher(only);
        String reminderId = reminder(school, "Assign me", 0, 11, 0, true);
        TasksActivity activity = open();
        ListView list = activity.findViewById(R.id.remindersList);
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.assign_button).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
        // A single staff member still gets a one-entry picker, and choosing position 0 assigns the
        // task to them.
        assertEquals(1, choices.getAdapter().getCount());
        choices.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> only.getObjectId().equals(DBUtil.getEnquiryReminderFromDB("objectId", reminderId).getAssignedTo())
                && ((TextView) list.getChildAt(0).findViewById(R.id.assigned)).getText().toString().equals("Assigned To : Ravi " + school));
    }

    /**
     * The Teacher is returned unsaved; callers save it and then copy it into the local database
     * with DBUtil.createTeacher.
     */
    private ParseObject staff(String name, int role, String schoolId) {
        ParseObject teacher = new ParseObject("Teacher");
        teacher.put("Name", name);
        teacher.put("Role", role);
        teacher.put("SchoolID", schoolId);
        return teacher;
    }
}
