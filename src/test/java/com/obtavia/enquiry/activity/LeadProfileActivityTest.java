package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.tagview.TagView;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** J12–J18: the lead profile opened from the register (extra "Enquiry") on a lead made on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeadProfileActivityTest {
    private final String school = "profile-" + UUID.randomUUID();
    private final String family = "fam-" + school;
    private ParseUser user;
    private ParseObject enquiry;
    private ActivityController<LeadProfileActivity> controller;

    @Before
    public void setUp() throws Exception {
        user = TestSupport.logIn(school);
        enquiry = lead(school);
    }

    /** A lead as the enquiry form saves it (the school's admins read and write it), also stored locally. */
    public static ParseObject lead(String school) throws Exception {
        ParseACL admin = new ParseACL();
        admin.setRoleReadAccess(school + "_Admin", true);
        admin.setRoleWriteAccess(school + "_Admin", true);
        ParseObject enquiry = row("Enquiry", "schoolId", school, "kidName", "Asha", "fatherName", "Ravi", "fatherMobile", "9876543210",
                "fatherEmail", "ravi@example.com", "familyId", "fam-" + school, "enquiryFor", Arrays.asList("Nursery", "LKG"), "status", 0);
        enquiry.setACL(admin);
        enquiry.save();
        DBUtil.createEnquiryEntryFromParse(enquiry);
        return enquiry;
    }

    public static ParseObject row(String className, Object... keysAndValues) throws Exception {
        ParseObject row = new ParseObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        row.save();
        return row;
    }

    public static Intent fromRegister(String enquiryId) throws Exception {
        EnquiryEntry entry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryId);
        return new Intent(RuntimeEnvironment.getApplication(), LeadProfileActivity.class).putExtra("Enquiry", entry);
    }

    /** Opens the profile and waits for its load from the server (the answers list gets its adapter). */
    private LeadProfileActivity open() throws Exception {
        controller = Robolectric.buildActivity(LeadProfileActivity.class, fromRegister(enquiry.getObjectId())).setup();
        ListView answers = controller.get().findViewById(R.id.detailsListView);
        TestSupport.waitFor(() -> answers.getAdapter() != null);
        return controller.get();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void pick(ListView choices, String name) {
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (name.equals(choices.getAdapter().getItem(i))) choices.performItemClick(null, i, i);
        }
    }

    private static ListView choices() throws Exception {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
    }

    private void select(LeadProfileActivity activity, String status) throws Exception {
        Spinner spinner = activity.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (status.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
    }

    private int status() throws Exception {
        return enquiry.fetch().getInt("status");
    }

    private List<String> notes() throws Exception {
        List<String> messages = new ArrayList<>();
        for (ParseObject note : TestSupport.find("EnquiryNotes", "enquiryId", enquiry.getObjectId())) messages.add(note.getString("noteMessage"));
        return messages;
    }

    private ParseObject teacher(String name, int role, String schoolId) throws Exception {
        ParseObject teacher = row("Teacher", "Name", name, "Role", role, "SchoolID", schoolId);
        DBUtil.createTeacher(teacher);
        return teacher;
    }

    private static Calendar inDays(int days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        return at;
    }

    @Test
    public void showsTheLeadItsAnswersRemindersNotesAndHistory() throws Exception {
        row("Parent", "FamilyID", family, "Relation", "Father", "Occupation", "Engineer");
        ParseFile file = new ParseFile("birth.pdf", "%PDF-1.4".getBytes());
        file.save();
        row("ChildAdditionalDetails", "enquiryId", enquiry.getObjectId(), "allergies", "Peanuts", "birthCertificate", file);
        question(1, "Parent", "Occupation", "STRING", 1, 2, "Father's occupation");
        question(2, "ChildAdditionalDetails", "allergies", "STRING", 1, 1, "Allergies");
        question(3, "ChildAdditionalDetails", "birthCertificate", "FILE", 17, 1, "Birth certificate");
        question(4, "Enquiry", "fatherName", "STRING", 1, 1, "Father");
        row("EnquiryNotes", "enquiryId", enquiry.getObjectId(), "noteMessage", "Visited the campus", "schoolId", school);
        row("EnquiryReminder", "enquiryId", enquiry.getObjectId(), "title", "Call back", "reminderDateTime", inDays(1).getTime(), "schoolId", school, "createdBy", user.getObjectId());
        row("EnquiryReminder", "enquiryId", enquiry.getObjectId(), "title", "Past", "reminderDateTime", inDays(-1).getTime(), "schoolId", school, "createdBy", user.getObjectId());
        row("EnquiryFollowupLog", "enquiryId", enquiry.getObjectId(), "followupType", 3, "contact", "9876543210", "duration", 125, "schoolId", school);

        LeadProfileActivity activity = open();
        assertEquals("Asha", ((TextView) activity.findViewById(R.id.kidNameTV)).getText().toString());
        assertEquals("Nursery, LKG", ((TextView) activity.findViewById(R.id.classNameTv)).getText().toString());
        ListView answers = activity.findViewById(R.id.detailsListView);
        activity.findViewById(R.id.option_one).performClick();
        assertEquals(View.VISIBLE, answers.getVisibility());
        assertEquals(4, answers.getAdapter().getCount());
        assertEquals("Engineer", text(answers, 0, R.id.answet_tv));
        assertEquals("Peanuts", text(answers, 1, R.id.answet_tv));
        assertEquals("Ravi", text(answers, 3, R.id.answet_tv));
        answers.getAdapter().getView(2, null, answers).findViewById(R.id.answer_File).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals(file.getUrl(), document.getDataString());

        ListView reminders = activity.findViewById(R.id.remindersList);
        TestSupport.waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 2);
        row("EnquiryNotes", "enquiryId", enquiry.getObjectId(), "title", "Fees", "noteMessage", "Asked about fees", "schoolId", school);
        activity.findViewById(R.id.option_two).performClick();
        TestSupport.pullToRefresh(activity.findViewById(R.id.reminderRefreshLayout));
        TestSupport.waitFor(() -> reminders.getAdapter().getCount() == 3);
        assertEquals("Fees", text(reminders, 0, R.id.reminderTitle));
        assertEquals("Call back", text(reminders, 1, R.id.reminderTitle));
        assertEquals("Visited the campus", text(reminders, 2, R.id.reminderMessage));

        Map<String, Object> sms = new HashMap<>();
        sms.put("schoolId", school);
        sms.put("message", "Fees are due");
        sms.put("leadIds", "[\"" + enquiry.getObjectId() + "\"]");
        ParseCloud.callFunction("function_sendSMStoLeads", sms);
        ParseObject status = TestSupport.find("SMSMessageStatus", "enquiryId", enquiry.getObjectId()).get(0);
        status.put("status", "1");
        status.save();
        activity.findViewById(R.id.option_three).performClick();
        ListView history = activity.findViewById(R.id.noteList);
        TestSupport.pullToRefresh(activity.findViewById(R.id.notesRefreshLayout));
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Fees are due", text(history, 0, R.id.list_message));
        assertEquals("SMS Status: Delivered  to 9876543210", text(history, 0, R.id.reminderTime));
        assertTrue(text(history, 1, R.id.list_message).endsWith("Call duration: 2 min:5 sec"));
    }

    private void question(int order, String table, String field, String dataType, int type, int objectType, String text) throws Exception {
        EnquiryQuestions q = new EnquiryQuestions();
        q.setObjectId(school + order);
        q.setSchoolId(school);
        q.setOrder(order);
        q.setDatabaseTableName(table);
        q.setDatabaseFieldName(field);
        q.setDataType(dataType);
        q.setQuestionType(type);
        q.setObjectType(objectType);
        q.setQuestion(text);
        DBUtil.createEnquiryQuestions(q);
    }

    @Test
    public void aStatusChangeSavesTheStatusAndASystemNoteAndLostAsksWhy() throws Exception {
        LeadProfileActivity activity = open();
        select(activity, "Hot");
        TestSupport.waitFor(() -> notes().size() == 1);
        assertEquals(6, status());
        assertTrue(enquiry.getACL().getPublicReadAccess());
        ParseObject note = TestSupport.find("EnquiryNotes", "enquiryId", enquiry.getObjectId()).get(0);
        assertEquals("Enquiry to Hot", note.getString("noteMessage"));
        assertTrue(note.getBoolean("systemLog"));

        Spinner spinner = activity.findViewById(R.id.spinner);
        TestSupport.waitFor(() -> "Hot".equals(spinner.getAdapter().getItem(0)));
        select(activity, "Lost");
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.save_lost_reason).performClick();
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());
        TagView reasons = sheet.findViewById(R.id.tag_view);
        reasons.getChildAt(0).performClick();
        reasons.getChildAt(5).performClick();
        sheet.findViewById(R.id.save_lost_reason).performClick();
        TestSupport.waitFor(() -> notes().size() == 2);
        assertTrue(notes().contains("Hot to Lost due to Pricing, Safety"));
        assertEquals(7, status());
        assertEquals(Arrays.asList("Pricing", "Safety"), enquiry.getList("lostReasons"));

        select(activity, "Admitted");
        assertEquals("Are you sure, you want to move this enquiry to Admissions",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(7, status());
    }

    @Test
    public void admissionMakesTheKidThenMovesItToAClassroom() throws Exception {
        ParseObject father = row("Parent", "FamilyID", family, "Relation", "Father", "Name", "Ravi");
        ParseObject details = row("ChildAdditionalDetails", "enquiryId", enquiry.getObjectId());
        ParseObject nursery = row("ClassRoom", "SchoolID", school, "Name", "Nursery A", "isDeleted", false);
        ParseObject lkg = row("ClassRoom", "SchoolID", school, "Name", "LKG B");
        LeadProfileActivity activity = open();
        select(activity, "Admitted");
        confirm();
        TestSupport.waitFor(() -> "Admission taken".equals(activity.statusTv.getText().toString()));
        assertEquals(Arrays.asList("Enquiry to Admitted"), notes());
        assertEquals(1, status());
        assertFalse(enquiry.getACL().getPublicReadAccess());
        ParseObject kid = TestSupport.find("Kid", "enquiryId", enquiry.getObjectId()).get(0);
        assertEquals("Asha", kid.getString("Name"));
        assertEquals(school, kid.getString("schoolAdmitted"));
        assertEquals(family, kid.getString("FamilyID"));
        assertEquals(kid.getObjectId(), details.fetch().getString("kidId"));
        assertEquals("9876543210", father.fetch().getString("PhoneNumber"));
        assertEquals(2, TestSupport.find("Parent", "FamilyID", family).size());

        activity.findViewById(R.id.menu_item_admissions).performClick();
        pick(choices(), "LKG B");
        TestSupport.waitFor(() -> lkg.getObjectId().equals(kid.fetch().getString("ClassRoomID")));
        assertEquals(school, kid.getString("SchoolID"));
        assertNull(kid.get("schoolAdmitted"));

        kid.put("Deleted", true);
        kid.save();
        ShadowDialog.reset();
        activity.findViewById(R.id.menu_item_admissions).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        pick(choices(), "Nursery A");
        TestSupport.waitFor(() -> nursery.getObjectId().equals(kid.fetch().getString("ClassRoomID")));
        assertFalse(kid.getBoolean("Deleted"));
    }

    @Test
    public void assignsTheLeadAndItsTaskToStaff() throws Exception {
        ParseObject meena = teacher("Meena", 2, school);
        ParseObject director = teacher("Director", 3, "other-" + school);
        teacher("Elsewhere", 2, "other-" + school);
        ParseObject task = row("EnquiryReminder", "enquiryId", enquiry.getObjectId(), "title", "Visit", "reminderDateTime", inDays(1).getTime(),
                "schoolId", school, "createdBy", user.getObjectId());
        LeadProfileActivity activity = open();
        activity.findViewById(R.id.menu_item_assign).performClick();
        ListView staff = choices();
        assertEquals(2, staff.getAdapter().getCount());
        pick(staff, "Meena");
        TestSupport.waitFor(() -> meena.getObjectId().equals(enquiry.fetch().getString("assignedTo")));
        assertEquals(user.getObjectId(), enquiry.getString("assignedBy"));
        TestSupport.waitFor(() -> activity.teacherTv.isShown() && "Meena".equals(activity.teacherTv.getText().toString()));
        assertEquals(meena.getObjectId(), DBUtil.getEnquiryEntryFromDB("objectId", enquiry.getObjectId()).getAssignedTo());

        ListView reminders = activity.findViewById(R.id.remindersList);
        TestSupport.waitFor(() -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 1);
        activity.findViewById(R.id.option_two).performClick();
        reminders.getAdapter().getView(0, null, reminders).findViewById(R.id.assign_button).performClick();
        pick(choices(), "Director");
        TestSupport.waitFor(() -> director.getObjectId().equals(task.fetch().getString("assignedTo")));
        assertEquals(user.getObjectId(), task.getString("assignedBy"));
        TestSupport.waitFor(() -> "Assigned To : Director".equals(text(reminders, 0, R.id.assigned)));
    }

    @Test
    public void callsAndMailsAParent() throws Exception {
        LeadProfileActivity activity = open();
        activity.findViewById(R.id.fatherMobileTv).performClick();
        confirm();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());

        activity.findViewById(R.id.fatherEmailTv).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("ravi@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("From :Green Valley", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deleteMarksTheLeadDropsItsTagsAndCloses() throws Exception {
        ParseObject map = row("EnquiryForTagMap", "enquiryId", enquiry.getObjectId(), "tagId", "t-" + school, "tagType", "enquiryfor");
        DBUtil.createEnquiryForTagMapFromParse(map);
        LeadProfileActivity activity = open();
        activity.findViewById(R.id.menu_item_delete).performClick();
        confirm();
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(enquiry.fetch().getBoolean("isDeleted"));
        assertEquals(user.getObjectId(), enquiry.getString("deletedBy"));
        assertTrue(TestSupport.find("EnquiryForTagMap", "enquiryId", enquiry.getObjectId()).isEmpty());
        assertTrue(DBUtil.getEnquiryForTagsMapFromDB("enquiryId", enquiry.getObjectId()).isEmpty());
        assertNull(DBUtil.getEnquiryEntryFromDB("objectId", enquiry.getObjectId()));
    }

    @Test
    public void addNoteOpensTheNoteScreenAndTheNoteIsListed() throws Exception {
        LeadProfileActivity activity = open();
        activity.findViewById(R.id.menu_item_note).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(enquiry.getObjectId(), next.getStringExtra("Enquiry"));
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, next).setup().get();
        ((TextView) note.findViewById(R.id.noteMessage)).setText("Wants a school bus");
        note.findViewById(R.id.saveButton).performClick();
        TestSupport.waitFor(note::isFinishing);
        controller.pause().resume();
        ListView reminders = activity.findViewById(R.id.remindersList);
        assertTrue(reminders.isShown());
        assertEquals("Wants a school bus", text(reminders, 0, R.id.reminderMessage));
    }
}
