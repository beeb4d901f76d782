/*
 * Opens LeadProfileActivity the way the enquiry register does, passing an EnquiryEntry read from
 * the local database as the "Enquiry" extra, for a lead saved on the server with an ACL limited to
 * the school's admin role. Each test signs in as role 2 for a fresh school id, seeds server rows
 * with row() (and local copies through DBUtil where the screen reads them), then drives the screen
 * through clicks, spinner selections and dialogs. Because saves run in the background, checks poll
 * with waitFor, either on the server rows (fetch, find) or until no PageLoader is still showing.
 * Helpers read list rows through their adapters and pick entries from the shared chooser dialog by
 * name. A nested ContentProvider answers call-log queries for the call-logging test.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obtavia.enquiry.TestSupport.find;
import static com.obtavia.enquiry.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.adapter.EnquiryLogListAdapter;
import com.obtavia.enquiry.adapter.EnquiryProfileItemsAdapter;
import com.obtavia.enquiry.adapter.NotesListAdapter;
import com.obtavia.enquiry.adapter.ReminderAndNoteAdapter;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.UUID;

/** J12–J18: the lead profile opened from the register (extra "Enquiry") on a lead made on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeadProfileActivityTest {
    /**
     * A random school id per test keeps role names like school + "_Admin" and every seeded row
     * separate from other tests.
     */
    private final String school = "profile-" + UUID.randomUUID();
    /**
     * Must equal the "fam-" + school familyId that lead() writes, so Parent rows seeded here
     * belong to the lead's family.
     */
    private final String family = "fam-" + school;
    private ParseUser user;
    private ParseObject enquiry;
    private ActivityController<LeadProfileActivity> controller;
    private LeadProfileActivity activity;

    private String id;

    @Before
    public void setUp() throws Exception {
        // Signs in as role 2 for this school before each test; user is captured after, for the
        // createdBy and assignedBy checks.
        TestSupport.logIn(school, 2);
        user = ParseUser.getCurrentUser();
        enquiry = lead(school);
        id = enquiry.getObjectId();
    }

    /** A lead as the enquiry form saves it (the school's admins read and write it), also stored locally. */
    public static ParseObject lead(String school) throws Exception {
        // Only the school's admin role can read or write the lead; there is no public access.
        // Later tests assert that status changes, admission and assignment keep it this way.
        ParseACL admin = new ParseACL();
        admin.setRoleReadAccess(school + "_Admin", true);
        admin.setRoleWriteAccess(school + "_Admin", true);
        ParseObject enquiry = row("Enquiry", "schoolId", school, "kidName", "Asha", "fatherName", "Ravi", "fatherMobile", "9876543210",
                "fatherEmail", "ravi@example.com", "familyId", "fam-" + school, "enquiryFor", Arrays.asList("Nursery", "LKG"), "status", 0);
        enquiry.setACL(admin);
        enquiry.save();
        // The local copy is what fromRegister reads. Without it, the intent would carry a null
        // entry.
        DBUtil.createEnquiryEntryFromParse(enquiry);
        return enquiry;
    }

    /**
     * Same contract as save in the login tests: alternating String keys and values, saved
     * synchronously.
     */
    public static ParseObject row(String className, Object... keysAndValues) throws Exception {
        ParseObject row = new ParseObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        row.save();
        return row;
    }

    /**
     * Reads the entry from the local database, not the server, so a lead deleted on the server
     * still opens from its local copy.
     */
    public static Intent fromRegister(String enquiryId) throws Exception {
        EnquiryEntry entry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryId);
        return new Intent(RuntimeEnvironment.getApplication(), LeadProfileActivity.class).putExtra("Enquiry", entry);
    }

    /** Opens the profile and waits for its load from the server. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(LeadProfileActivity.class, fromRegister(id)).setup();
        activity = controller.get();
        // The details list gets its adapter only once the server load completes, so this marks the
        // screen as ready.
        waitFor(() -> ((ListView) v(R.id.detailsListView)).getAdapter() != null);
    }

    private <T extends View> T v(int viewId) {
        return activity.findViewById(viewId);
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
    }

    /**
     * Builds a fresh row from the adapter with no convertView and reads one TextView. This
     * reflects the adapter's data even when the list is hidden or not laid out.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Finds the name's position in the dialog's string adapter and clicks that position, passing
     * the position as the row id too.
     */
    private static void pick(ListView choices, String name) {
        int i = ((ArrayAdapter<String>) choices.getAdapter()).getPosition(name);
        choices.performItemClick(null, i, i);
    }

    /**
     * Waits for a dialog that actually holds the chooser list. A dialog shown earlier without that
     * list, such as a confirmation, does not count.
     */
    private static ListView choices() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
    }

    /**
     * Selects by label, so the tests do not depend on the spinner's item order, which changes
     * after each status change.
     */
    private void select(String status) {
        Spinner spinner = v(R.id.spinner);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(status));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the layout pass reports the selection
    }

    /**
     * Fetches the lead again from the server, so the status read is the saved one and not the
     * local object's.
     */
    private int status() throws Exception {
        return enquiry.fetch().getInt("status");
    }

    /**
     * Each note message for this lead on the server, in the order find returns them.
     */
    private List<String> notes() throws Exception {
        List<String> messages = new ArrayList<>();
        for (ParseObject note : find("EnquiryNotes", "enquiryId", id)) messages.add(note.getString("noteMessage"));
        return messages;
    }

    /**
     * Saved on the server and copied locally through DBUtil.createTeacher.
     */
    private ParseObject teacher(String name, int role, String schoolId) throws Exception {
        ParseObject teacher = row("Teacher", "Name", name, "Role", role, "SchoolID", schoolId);
        DBUtil.createTeacher(teacher);
        return teacher;
    }

    /**
     * The day count is multiplied as a long, so large values do not overflow int; inDays(-1) is 24
     * hours ago.
     */
    private static Date inDays(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    @Test
    public void showsTheLeadItsAnswersRemindersNotesAndHistory() throws Exception {
        // The Parent row is tied to the lead by the family id, not by the enquiry id.
        row("Parent", "FamilyID", family, "Relation", "Father", "Occupation", "Engineer");
        ParseFile file = new ParseFile("birth.pdf", "%PDF-1.4".getBytes());
        file.save();
        row("ChildAdditionalDetails", "enquiryId", id, "allergies", "Peanuts", "birthCertificate", file);
        // Four questions in order 1 to 4, each naming the table and field its answer is read from.
        // Row indexes 0 to 3 in the answers list follow that order.
        question(1, "Parent", "Occupation", "STRING", 1, 2);
        question(2, "ChildAdditionalDetails", "allergies", "STRING", 1, 1);
        question(3, "ChildAdditionalDetails", "birthCertificate", "FILE", 17, 1);
        question(4, "Enquiry", "fatherName", "STRING", 1, 1);
        row("EnquiryNotes", "enquiryId", id, "noteMessage", "Visited the campus", "schoolId", school);
        // One reminder a day ahead and one a day past. The list counts two rows at first, the
        // future reminder and the note, so the past reminder is not shown.
        row("EnquiryReminder", "enquiryId", id, "title", "Call back", "reminderDateTime", inDays(1), "schoolId", school, "createdBy", user.getObjectId());
        row("EnquiryReminder", "enquiryId", id, "title", "Past", "reminderDateTime", inDays(-1), "schoolId", school, "createdBy", user.getObjectId());
        // Duration 125 is in seconds; the history shows it as 2 min:5 sec (125 = 2 × 60 + 5).
        row("EnquiryFollowupLog", "enquiryId", id, "followupType", 3, "contact", "9876543210", "duration", 125, "schoolId", school);

        open();
        assertEquals("Asha", ((TextView) v(R.id.kidNameTV)).getText().toString());
        assertEquals("Nursery, LKG", ((TextView) v(R.id.classNameTv)).getText().toString());
        ListView answers = v(R.id.detailsListView);
        click(R.id.option_one);
        assertTrue(answers.isShown());
        assertEquals(4, answers.getAdapter().getCount());
        assertEquals("Engineer", text(answers, 0, R.id.answet_tv));
        assertEquals("Peanuts", text(answers, 1, R.id.answet_tv));
        assertEquals("Ravi", text(answers, 3, R.id.answet_tv));
        // The FILE answer's row opens an intent whose data is the stored file's URL.
        answers.getAdapter().getView(2, null, answers).findViewById(R.id.answer_File).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(file.getUrl(), document.getDataString());

        ListView reminders = v(R.id.remindersList);
        waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 2);
        // Added on the server after the profile loaded, so only the pull-to-refresh below can
        // bring it in. It then lists first, ahead of the reminder and the older note.
        row("EnquiryNotes", "enquiryId", id, "title", "Fees", "noteMessage", "Asked about fees", "schoolId", school);
        click(R.id.option_two);
        TestSupport.pullToRefresh(v(R.id.reminderRefreshLayout));
        waitFor(() -> reminders.getAdapter().getCount() == 3);
        assertEquals("Fees", text(reminders, 0, R.id.reminderTitle));
        assertEquals("Call back", text(reminders, 1, R.id.reminderTitle));
        assertEquals("Visited the campus", text(reminders, 2, R.id.reminderMessage));

        // leadIds is a JSON array in a string; the call leaves an SMSMessageStatus row for this
        // lead.
        ParseCloud.callFunction("function_sendSMStoLeads", Map.of("schoolId", school, "message", "Fees are due", "leadIds", "[\"" + id + "\"]"));
        ParseObject status = find("SMSMessageStatus", "enquiryId", id).get(0);
        // A status of "1" is expected to show as "Delivered" in the history row checked below.
        status.put("status", "1");
        status.save();
        click(R.id.option_three);
        ListView history = v(R.id.noteList);
        TestSupport.pullToRefresh(v(R.id.notesRefreshLayout));
        // Two history rows: the SMS first, then the call log.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Fees are due", text(history, 0, R.id.list_message));
        assertEquals("SMS Status: Delivered  to 9876543210", text(history, 0, R.id.reminderTime));
        assertTrue(text(history, 1, R.id.list_message).endsWith("Call duration: 2 min:5 sec"));
    }

    /**
     * The field name doubles as the question text, and the question is stored locally, where the
     * profile reads its questions.
     */
    private void question(int order, String table, String field, String dataType, int type, int objectType) throws Exception {
        DBUtil.createEnquiryQuestionFromParse(row("EnquiryQuestions", "schoolId", school, "order", order, "databaseTableName", table,
                "databaseFieldName", field, "dataType", dataType, "questionType", type, "objectType", objectType, "question", field));
    }

    @Test
    public void aStatusChangeSavesTheStatusAndASystemNoteAndLostAsksWhy() throws Exception {
        open();
        // Hot is saved as status 6, with a system note worded "Enquiry to Hot".
        select("Hot");
        waitFor(() -> notes().contains("Enquiry to Hot"));
        assertEquals(6, status());
        assertFalse(enquiry.getACL().getPublicReadAccess()); // still the school's admins' only
        assertTrue(enquiry.getACL().getRoleWriteAccess(school + "_Admin"));
        // The only note at this point is the status change's, and it is flagged as a system log.
        assertTrue(find("EnquiryNotes", "enquiryId", id).get(0).getBoolean("systemLog"));

        Spinner spinner = v(R.id.spinner);
        // The spinner's first item becomes the current status once the change is applied; this
        // waits for that before the next selection.
        waitFor(() -> "Hot".equals(spinner.getAdapter().getItem(0)));
        select("Lost");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Saving with no reason selected is refused with a toast and no status change.
        sheet.findViewById(R.id.save_lost_reason).performClick();
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());
        TagView reasons = sheet.findViewById(R.id.tag_view);
        // Tags 0 and 5 are the ones read back as "Pricing" and "Safety", in that order, in both
        // the note and lostReasons.
        reasons.getChildAt(0).performClick();
        reasons.getChildAt(5).performClick();
        sheet.findViewById(R.id.save_lost_reason).performClick();
        waitFor(() -> notes().contains("Hot to Lost due to Pricing, Safety") && "Lost".equals(spinner.getAdapter().getItem(0)));
        assertEquals(7, status());
        assertEquals(Arrays.asList("Pricing", "Safety"), enquiry.getList("lostReasons"));

        // Admitted asks for confirmation first. Left unconfirmed, the status stays Lost (7).
        select("Admitted");
        assertEquals("Are you sure, you want to move this enquiry to Admissions",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(7, status());
    }

    @Test
    public void admissionMakesTheKidThenMovesItToAClassroom() throws Exception {
        // The father row has no phone number yet; admission is expected to copy the lead's
        // fatherMobile onto it.
        ParseObject father = row("Parent", "FamilyID", family, "Relation", "Father", "Name", "Ravi");
        ParseObject details = row("ChildAdditionalDetails", "enquiryId", id);
        // Only Nursery A carries isDeleted false; LKG B has no such field. Both still appear in
        // the class chooser.
        ParseObject nursery = row("ClassRoom", "SchoolID", school, "Name", "Nursery A", "isDeleted", false);
        ParseObject lkg = row("ClassRoom", "SchoolID", school, "Name", "LKG B");
        open();
        // Confirming Admitted stores status 1, creates a Kid row from the lead, and links the
        // child details row to that kid.
        select("Admitted");
        confirm();
        waitFor(() -> "Admission taken".equals(activity.statusTv.getText().toString()));
        assertEquals(Arrays.asList("Enquiry to Admitted"), notes());
        assertEquals(1, status());
        assertFalse(enquiry.getACL().getPublicReadAccess());
        ParseObject kid = find("Kid", "enquiryId", id).get(0);
        assertEquals("Asha", kid.getString("Name"));
        assertEquals(school, kid.getString("schoolAdmitted"));
        assertEquals(kid.getObjectId(), details.fetch().getString("kidId"));
        assertEquals("9876543210", father.fetch().getString("PhoneNumber"));
        // Admission adds a second Parent row to the family besides the father's.
        assertEquals(2, find("Parent", "FamilyID", family).size());

        // The admissions menu lists the school's classrooms. Moving the kid sets ClassRoomID and
        // SchoolID and clears schoolAdmitted.
        click(R.id.menu_item_admissions);
        pick(choices(), "LKG B");
        TestSupport.waitForAlert("This child has been moved to LKG B successfully");
        assertEquals(lkg.getObjectId(), kid.fetch().getString("ClassRoomID"));
        assertEquals(school, kid.getString("SchoolID"));
        assertNull(kid.get("schoolAdmitted"));

        // With the kid marked deleted, the admissions menu shows a confirmation before the class
        // chooser.
        kid.put("Deleted", true);
        kid.save();
        // Drops earlier dialogs, so the next wait sees only the dialog this click opens.
        ShadowDialog.reset();
        click(R.id.menu_item_admissions);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        pick(choices(), "Nursery A");
        TestSupport.waitForAlert("This child has been moved to Nursery A successfully");
        assertEquals(nursery.getObjectId(), kid.fetch().getString("ClassRoomID"));
        // Moving a deleted kid into a class also clears its Deleted flag.
        assertFalse(kid.getBoolean("Deleted"));
    }

    @Test
    public void assignsTheLeadAndItsTaskToStaff() throws Exception {
        // Meena is role 2 in this school; the Director is role 3 in another school yet is still
        // offered for the task.
        ParseObject meena = teacher("Meena", 2, school);
        ParseObject director = teacher("Director", 3, "other-" + school);
        ParseObject task = row("EnquiryReminder", "enquiryId", id, "title", "Visit", "reminderDateTime", inDays(1),
                "schoolId", school, "createdBy", user.getObjectId());
        open();
        click(R.id.menu_item_assign);
        pick(choices(), "Meena");
        // Assigning writes assignedTo and assignedBy on the server lead, then the header and the
        // local entry follow.
        waitFor(() -> meena.getObjectId().equals(enquiry.fetch().getString("assignedTo")));
        assertEquals(user.getObjectId(), enquiry.getString("assignedBy"));
        waitFor(() -> activity.teacherTv.isShown() && "Meena".equals(activity.teacherTv.getText().toString()));
        assertEquals(meena.getObjectId(), DBUtil.getEnquiryEntryFromDB("objectId", id).getAssignedTo());

        ListView reminders = v(R.id.remindersList);
        waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 1);
        click(R.id.option_two);
        // Each reminder row has its own assign button, which opens the same staff chooser for that
        // task.
        reminders.getAdapter().getView(0, null, reminders).findViewById(R.id.assign_button).performClick();
        pick(choices(), "Director");
        waitFor(() -> director.getObjectId().equals(task.fetch().getString("assignedTo")));
        assertEquals(user.getObjectId(), task.getString("assignedBy"));
        waitFor(() -> "Assigned To : Director".equals(text(reminders, 0, R.id.assigned)) // the row reads the reminder the background save changes: wait for the loader too
                && ShadowDialog.getShownDialogs().stream().noneMatch(loader -> loader instanceof PageLoader && loader.isShowing()));
    }

    @Test
    public void admissionKeepsTheParentsToTheSchoolAndTheFamily() throws Exception {
        // Admission makes a second parent. The loop checks that both rows, old and new, get the
        // same ACL with no public access.
        row("Parent", "FamilyID", family, "Relation", "Father", "Name", "Ravi");
        open();
        select("Admitted");
        confirm();
        waitFor(() -> "Admission taken".equals(activity.statusTv.getText().toString()));
        List<ParseObject> parents = find("Parent", "FamilyID", family);
        assertEquals(2, parents.size());
        for (ParseObject parent : parents) {
            ParseACL acl = parent.getACL();
            assertFalse(acl.getPublicReadAccess());
            assertFalse(acl.getPublicWriteAccess());
            assertTrue(acl.getRoleWriteAccess(school + "_Admin"));
            assertTrue(acl.getRoleReadAccess(school + "_Teacher"));
            assertTrue(acl.getRoleWriteAccess(family + "_Role"));
        }
    }

    /**
     * Saves status 1 on the server and refreshes the local copy, so the profile opens already
     * admitted.
     */
    private void admitted() throws Exception {
        enquiry.put("status", 1);
        enquiry.save();
        DBUtil.createEnquiryEntryFromParse(enquiry);
    }

    @Test
    public void aKidInNoClassroomIsMovedToTheSchoolsOnlyClassroom() throws Exception {
        admitted();
        // The kid has no ClassRoomID; the admissions menu moves it into a class.
        ParseObject kid = row("Kid", "enquiryId", id, "Name", "Asha", "FamilyID", family);
        ParseObject nursery = row("ClassRoom", "SchoolID", school, "Name", "Nursery A", "isDeleted", false);
        open();
        click(R.id.menu_item_admissions);
        ListView classes = choices();
        // The chooser must list exactly the one classroom the school has.
        assertEquals(1, classes.getAdapter().getCount());
        pick(classes, "Nursery A");
        TestSupport.waitForAlert("This child has been moved to Nursery A successfully");
        assertEquals(nursery.getObjectId(), kid.fetch().getString("ClassRoomID"));
    }

    @Test
    public void theOnlyStaffMemberGetsAnAdmittedLeadAndItsTaskAndTheLeadStaysTheAdmins() throws Exception {
        admitted();
        ParseObject meena = teacher("Meena", 2, school);
        ParseObject task = row("EnquiryReminder", "enquiryId", id, "title", "Visit", "reminderDateTime", inDays(1),
                "schoolId", school, "createdBy", user.getObjectId());
        open();
        click(R.id.menu_item_assign);
        pick(choices(), "Meena");
        waitFor(() -> meena.getObjectId().equals(enquiry.fetch().getString("assignedTo")));
        // Assigning an admitted lead must keep its ACL admin-only.
        assertFalse(enquiry.getACL().getPublicReadAccess());
        assertTrue(enquiry.getACL().getRoleWriteAccess(school + "_Admin"));
        waitFor(() -> activity.teacherTv.isShown() && "Meena".equals(activity.teacherTv.getText().toString()));

        ListView reminders = v(R.id.remindersList);
        waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 1);
        click(R.id.option_two);
        // Drops the first chooser, so choices() finds the task's chooser and not the lead's.
        ShadowDialog.reset();
        reminders.getAdapter().getView(0, null, reminders).findViewById(R.id.assign_button).performClick();
        pick(choices(), "Meena");
        waitFor(() -> meena.getObjectId().equals(task.fetch().getString("assignedTo"))
                && "Assigned To : Meena".equals(text(reminders, 0, R.id.assigned))
                && ShadowDialog.getShownDialogs().stream().noneMatch(loader -> loader instanceof PageLoader && loader.isShowing()));
    }

    @Test
    public void aStatusChangeOnALeadGoneFromTheServerSaysSoAndFreesTheScreen() throws Exception {
        enquiry.delete(); // removed by another staff member: the profile loads from the local copy
        open();
        select("Hot");
        waitFor(() -> "something went wrong please try again".equals(ShadowToast.getTextOfLatestToast())
                && ShadowDialog.getShownDialogs().stream().noneMatch(loader -> loader instanceof PageLoader && loader.isShowing()));

        teacher("Meena", 2, school);
        // Clears the status change's toast, so the next wait can pass only on a toast from the
        // assignment.
        ShadowToast.reset();
        click(R.id.menu_item_assign); // so is an assignment
        pick(choices(), "Meena");
        waitFor(() -> "something went wrong please try again".equals(ShadowToast.getTextOfLatestToast())
                && ShadowDialog.getShownDialogs().stream().noneMatch(loader -> loader instanceof PageLoader && loader.isShowing()));
    }

    @Test
    public void aClosedProfileNoLongerAnswersTheReminderBroadcast() throws Exception {
        open();
        // Shows the reminder container, so its visibility can reveal whether the destroyed screen
        // still reacts to the broadcast.
        activity.goToReminderActivity(null);
        controller.pause().stop().destroy();
        // Sent synchronously after destroy; the container still being visible shows no receiver
        // acted on it.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("REMINDER_FRAGMENT"));
        assertEquals(View.VISIBLE, v(R.id.reminderFragmentContainer).getVisibility());
    }

    /** The phone's call log as Android's provider answers: newest first unless the query asks for another order. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the four columns the call handling reads. The projection, selection and URI are
            // ignored.
            MatrixCursor calls = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION});
            // Two calls to the same number: an older 30-second one and a later 125-second one.
            Object[] older = {"9876543210", CallLog.Calls.OUTGOING_TYPE, 1000L, 30};
            Object[] latest = {"9876543210", CallLog.Calls.OUTGOING_TYPE, 2000L, 125};
            // Oldest first only when the sort order ends in ASC, trimmed and case-insensitive;
            // null or "date DESC" gives the latest first.
            boolean oldestFirst = sortOrder != null && sortOrder.trim().toUpperCase().endsWith("ASC");
            calls.addRow(oldestFirst ? older : latest);
            calls.addRow(oldestFirst ? latest : older);
            return calls;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aCallToAParentLogsTheLatestCall() throws Exception {
        // Registers the provider under the call log's authority, so the activity's CallLog queries
        // reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Without READ_CALL_LOG the profile cannot query the log, and no follow-up row would
        // appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        open();
        activity.callParent("9876543210");
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Off-hook then idle is a call that started and ended, which starts the profile's delayed
        // read of the log.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the profile reads the log a second after the call
        waitFor(() -> !find("EnquiryFollowupLog", "enquiryId", id).isEmpty());
        // 125 is the later call's duration, so the profile picked the newest call whatever sort
        // order it asked for.
        assertEquals(125, find("EnquiryFollowupLog", "enquiryId", id).get(0).getInt("duration"));
    }

    @Test
    public void callsAndMailsAParent() throws Exception {
        open();
        click(R.id.fatherMobileTv);
        // Tapping the number asks for confirmation before the ACTION_VIEW tel: intent is started.
        confirm();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());

        click(R.id.fatherEmailTv);
        // The mail intent is wrapped in a chooser, so the real ACTION_SENDTO intent is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is percent-encoded in the mailto URI, so @ appears as %40.
        assertEquals("mailto:ravi%40example.com", mail.getDataString());
        assertEquals("From :Green Valley", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deleteMarksTheLeadDropsItsTagsAndCloses() throws Exception {
        // The tag map exists both on the server and locally, so the test can check that deletion
        // clears both copies.
        ParseObject map = row("EnquiryForTagMap", "enquiryId", id, "tagId", "t-" + school, "tagType", "enquiryfor");
        DBUtil.createEnquiryForTagMapFromParse(map);
        open();
        click(R.id.menu_item_delete);
        confirm();
        // Delete flags the lead isDeleted on the server, removes its tag maps, drops the local
        // entry, then finishes.
        waitFor(activity::isFinishing);
        assertTrue(enquiry.fetch().getBoolean("isDeleted"));
        assertTrue(find("EnquiryForTagMap", "enquiryId", id).isEmpty());
        assertTrue(DBUtil.getEnquiryForTagsMapFromDB("enquiryId", id).isEmpty());
        assertNull(DBUtil.getEnquiryEntryFromDB("objectId", id));
    }

    @Test
    public void addNoteOpensTheNoteScreenAndTheNoteIsListed() throws Exception {
        open();
        click(R.id.menu_item_note);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Here the "Enquiry" extra is the lead's objectId string, not the EnquiryEntry the profile
        // itself received.
        assertEquals(id, next.getStringExtra("Enquiry"));
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, next).setup().get();
        ((TextView) note.findViewById(R.id.noteMessage)).setText("Wants a school bus");
        note.findViewById(R.id.saveButton).performClick();
        waitFor(note::isFinishing);
        // Pausing and resuming brings the profile back after the note screen closes, and it lists
        // the new note.
        controller.pause().resume();
        ListView reminders = v(R.id.remindersList);
        assertTrue(reminders.isShown());
        assertEquals("Wants a school bus", text(reminders, 0, R.id.reminderMessage));
    }

    /**
     * Each of the profile's lists counts and shows a shorter list handed to it (setList), and an
     * SMS row without a stored text, drawn in a call's row, shows no call details.
     */
    @Test
    public void theListsShowAShorterListTheyAreGivenAndAnSmsRowTakesNoCallText() throws Exception {
        // Two answers, the father's name and then the email; keeping only index 1 later leaves the
        // email.
        question(1, "Enquiry", "fatherName", "STRING", 1, 1);
        question(2, "Enquiry", "fatherEmail", "STRING", 1, 1);
        row("EnquiryNotes", "enquiryId", id, "noteMessage", "Visited the campus", "schoolId", school);
        row("EnquiryNotes", "enquiryId", id, "noteMessage", "Asked about fees", "schoolId", school);
        // A call (type 3) with a duration and an SMS (type 1) with no text, so the SMS row has
        // nothing to show.
        row("EnquiryFollowupLog", "enquiryId", id, "followupType", 3, "contact", "9876543210", "duration", 125, "schoolId", school);
        row("EnquiryFollowupLog", "enquiryId", id, "followupType", 1, "contact", "9876543210", "schoolId", school);
        open();
        ListView answers = v(R.id.detailsListView);
        ListView reminders = v(R.id.remindersList);
        ListView history = v(R.id.noteList);
        // Two rows, one for each seeded note.
        waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 2);
        click(R.id.option_three);
        TestSupport.pullToRefresh(v(R.id.notesRefreshLayout));
        EnquiryLogListAdapter logs = (EnquiryLogListAdapter) history.getAdapter();
        // The two history rows may come in either order; sms is the SMS row's index and 1 - sms
        // the call's.
        int sms = logs.getList().get(0).getFollowupType() == 1 ? 0 : 1;
        View callRow = logs.getView(1 - sms, null, history);
        // The call's row is passed as convertView for the SMS row. The empty text checked at the
        // end shows it does not keep the call's details.
        String smsText = ((TextView) logs.getView(sms, callRow, history).findViewById(R.id.list_message)).getText().toString();

        // Each adapter gets a one-item list through setList; the counts below must follow the new
        // list, not the original.
        logs.setList(new ArrayList<>(logs.getList().subList(sms, sms + 1)));
        EnquiryProfileItemsAdapter items = (EnquiryProfileItemsAdapter) answers.getAdapter();
        items.setList(new ArrayList<>(items.getList().subList(1, 2)));
        ReminderAndNoteAdapter notes = (ReminderAndNoteAdapter) reminders.getAdapter();
        notes.setList(new ArrayList<>(notes.getList().subList(1, 2)));
        EnquiryNotes note = new EnquiryNotes();
        note.setEnquiryNotesMessage("Visited the campus");
        note.setEnquiryNotesCreatedAt(new Date());
        // Built with two copies of one note, then given a one-note list.
        NotesListAdapter noteRows = new NotesListAdapter(activity, activity.getLayoutInflater(), new ArrayList<>(Arrays.asList(note, note)));
        noteRows.setList(Arrays.asList(note));
        List<Integer> counts = new ArrayList<>();
        // Each adapter is notified before counting, as a list view would be after setList.
        for (ArrayAdapter<?> shorter : Arrays.<ArrayAdapter<?>>asList(logs, items, notes, noteRows)) {
            shorter.notifyDataSetChanged();
            counts.add(shorter.getCount());
        }
        assertEquals(Arrays.asList(1, 1, 1, 1), counts);
        assertEquals(logs.getList().get(0), logs.getItem(0));
        assertEquals("ravi@example.com", text(answers, 0, R.id.answet_tv));
        assertEquals(notes.getList().get(0).enquiryNotes.getEnquiryNotesMessage(), text(reminders, 0, R.id.reminderMessage));
        assertEquals("", smsText);
    }
}
