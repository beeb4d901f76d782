/*
 * Tests NewEnquiryFormActivity, the enquiry form built from a school's EnquiryQuestions. setUp
 * logs in to a new school. questions() stores fourteen questions, with thirteen distinct
 * questionType values, on the server and in the local table. The row helpers bind views straight
 * from the list's adapter, so each read or tap works on a freshly bound row; the assertions
 * therefore rely on answers being kept with the questions rather than in the views. The main test
 * fills every row, checks the Enquiry, ChildAdditionalDetails and Parent rows it saves, and then
 * edits the enquiry from LeadProfileActivity. Other tests cover the fixed-form redirect when no
 * questions exist and rows reused across questions.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.adapter.NewEnquiryFormAdapter;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J11: the form built from the school's questions, new and edit; no questions: the fixed form. */
@RunWith(RobolectricTestRunner.class)
public class NewEnquiryFormActivityTest {
    private String schoolId;
    private NewEnquiryFormActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new school per test means finds by schoolId see only this test's records.
        schoolId = "customSchool" + System.nanoTime();
        TestSupport.logIn(schoolId, 2);
    }

    /** A question on the server and in the local table, as the login and home syncs store it. */
    public static ParseObject question(String schoolId, int order, String table, String field, int type, String dataType,
                                       boolean mandatory, int objectType, String text, String... choices) throws Exception {
        ParseObject question = new ParseObject("EnquiryQuestions");
        question.put("schoolId", schoolId);
        question.put("order", order);
        question.put("databaseTableName", table);
        question.put("databaseFieldName", field);
        question.put("questionType", type);
        question.put("dataType", dataType);
        question.put("isMandatory", mandatory);
        question.put("objectType", objectType);
        question.put("question", text);
        // A question without choices gets no "choice" key at all.
        if (choices.length > 0) question.put("choice", Arrays.asList(choices));
        question.save();
        // The local copy lets the form build without fetching, matching what the syncs leave
        // behind.
        DBUtil.createEnquiryQuestionFromParse(question);
        return question;
    }

    private void questions() throws Exception {
        // objectType chooses whose field a Parent answer fills: PhoneNumber with objectType 2 is
        // saved as the enquiry's fatherMobile, and EMail with objectType 3 as motherEmail.
        String e = "Enquiry", c = "ChildAdditionalDetails", p = "Parent";
        question(schoolId, 0, e, "kidName", 1, "STRING", true, 1, "Child name");
        question(schoolId, 1, e, "dateOfBirth", 7, "DATE", false, 1, "Date of birth");
        question(schoolId, 2, e, "kidGender", 4, "STRING", false, 1, "Gender", "Male", "Female");
        question(schoolId, 3, p, "Name", 1, "STRING", false, 2, "Father name");
        question(schoolId, 4, p, "PhoneNumber", 14, "STRING", true, 2, "Father phone");
        question(schoolId, 5, p, "EMail", 13, "STRING", false, 3, "Mother e-mail");
        question(schoolId, 6, e, "year", 5, "STRING", false, 1, "Year", "2030-2031");
        question(schoolId, 7, e, "enquiryFor", 6, "ARRAY", false, 1, "Class", "LKG", "UKG");
        question(schoolId, 8, c, "siblings", 3, "NUMBER", false, 1, "Siblings");
        question(schoolId, 9, c, "schoolBus", 10, "BOOLEAN", false, 1, "Transport");
        question(schoolId, 10, c, "allergy", 11, "STRING", false, 1, "Allergy free");
        question(schoolId, 11, c, "visitTime", 8, "ARRAY", false, 1, "Visit time");
        question(schoolId, 12, c, "notes", 2, "STRING", false, 1, "Notes");
        question(schoolId, 13, c, "previousSchool", 12, "STRING", false, 1, "Other school");
    }

    /**
     * Each call binds a new view, so a value typed into one row view is read back later only
     * through what the adapter kept.
     */
    private View row(int position) {
        return row(position, null);
    }

    /** The row at position, bound into shown when given, as the list reuses the view it shows. */
    private View row(int position, View shown) {
        StickyListHeadersListView list = activity.findViewById(R.id.enquiryListView);
        return list.getAdapter().getView(position, shown, list.getWrappedList());
    }

    private void type(int position, String text) {
        ((TextView) row(position).findViewById(R.id.text)).setText(text);
    }

    private void tap(int position, int id) {
        row(position).findViewById(id).performClick();
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tapTag(int position, int tag) {
        ((TagView) row(position).findViewById(R.id.tag_view)).getChildAt(tag).performClick();
    }

    /**
     * Date and time pickers are platform AlertDialogs, while the save alert may be the appcompat
     * kind, so both are handled; idling then delivers the button's callback.
     */
    private static void ok(Dialog dialog) {
        (dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void saveAndWaitFor(String message) throws Exception {
        activity.findViewById(R.id.saveButton).performClick();
        TestSupport.waitForAlert(message);
    }

    @Test
    public void takesEachQuestionTypeRefusesMissingOnesSavesAndEdits() throws Exception {
        questions();
        activity = Robolectric.buildActivity(NewEnquiryFormActivity.class).setup().get();
        // Only mandatory questions are checked, in order: first "Child name" (order 0), then, once
        // that is typed, "Father phone" (order 4), skipping the optional rows between them.
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("Child name is missing", ShadowToast.getTextOfLatestToast());
        type(0, "Anu");
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("Father phone is missing", ShadowToast.getTextOfLatestToast());

        tap(1, R.id.click_tv);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picked day shows as "17-May-2021" and is saved as that day's local midnight,
        // matching new GregorianCalendar(2021, MAY, 17).
        date.updateDate(2021, Calendar.MAY, 17);
        ok(date);
        // This view is kept so it can later be passed back as the reused view.
        View dateRow = row(1);
        assertEquals("17-May-2021", ((TextView) dateRow.findViewById(R.id.click_tv)).getText().toString());
        // The second button of the choices "Male" and "Female" saves "Female".
        tap(2, R.id.radioButton2);
        type(3, "Kiran");
        // Spaces are removed before saving: "98765 43210" is stored as "9876543210".
        type(4, "98765 43210");
        type(5, "latha@example.com");
        tapTag(6, 0);
        tapTag(7, 0);
        // Tapping both class tags saves the list ["LKG", "UKG"].
        tapTag(7, 1);
        type(8, "2");
        // Yes on the BOOLEAN transport question saves schoolBus as true; Yes on the STRING allergy
        // question saves the text "Yes".
        tap(9, R.id.radioButton1);
        type(9, "Route 4");
        tap(10, R.id.radioButton1);
        tap(11, R.id.from_date);
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:30 is stored as "09:30 AM" and shown again as "From: 09:30 AM" when the form is
        // edited.
        from.updateTime(9, 30);
        ok(from);
        View timeRow = row(11);
        type(12, "Likes music");
        tap(13, R.id.radioButton1);
        // Yes plus the typed school is saved as "Yes, Green Meadows".
        type(13, "Green Meadows");
        saveAndWaitFor("Enquiry saved");

        ParseObject enquiry = TestSupport.find("Enquiry", "schoolId", schoolId).get(0);
        assertEquals("Anu", enquiry.getString("kidName"));
        assertEquals(new GregorianCalendar(2021, Calendar.MAY, 17).getTime(), enquiry.getDate("dateOfBirth"));
        assertEquals("Female", enquiry.getString("kidGender"));
        assertEquals("2030-2031", enquiry.getString("year"));
        assertEquals(Arrays.asList("LKG", "UKG"), enquiry.getList("enquiryFor"));
        assertEquals("9876543210", enquiry.getString("fatherMobile"));
        assertEquals("latha@example.com", enquiry.getString("motherEmail"));
        ParseObject details = TestSupport.find("ChildAdditionalDetails", "enquiryId", enquiry.getObjectId()).get(0);
        assertEquals(2, details.getInt("siblings"));
        assertEquals(true, details.getBoolean("schoolBus"));
        assertEquals("Yes", details.getString("allergy"));
        assertEquals(Arrays.asList("09:30 AM"), details.getList("visitTime"));
        assertEquals("Yes, Green Meadows", details.getString("previousSchool"));
        assertEquals("Likes music", details.getString("notes"));
        // The father's and mother's answers create two Parent rows that share the enquiry's
        // familyId.
        assertEquals(2, TestSupport.find("Parent", "FamilyID", enquiry.getString("familyId")).size());
        assertEquals("Anu", DBUtil.getEnquiryEntryFromDB("objectId", enquiry.getObjectId()).getEnquiryEntryKidName());
        // Confirming the save clears the form for another child; rebinding the kept date and time
        // views shows them blank, with the "From" placeholder back.
        ok(ShadowDialog.getLatestDialog());
        assertEquals("", text(0, R.id.text));
        assertEquals("", ((TextView) row(1, dateRow).findViewById(R.id.click_tv)).getText().toString()); // the rows reused for the next child
        assertEquals("From", ((TextView) row(11, timeRow).findViewById(R.id.from_date)).getText().toString());

        // The lead's profile shows the answers; its edit opens the form with the stored answers.
        LeadProfileActivity profile = Robolectric.buildActivity(LeadProfileActivity.class,
                LeadProfileActivityTest.fromRegister(enquiry.getObjectId())).setup().get();
        ListView answers = profile.findViewById(R.id.detailsListView);
        TestSupport.waitFor(() -> answers.getAdapter() != null);
        // Position 8 of the profile's answer list shows the visit time.
        assertEquals("09:30 AM", ((TextView) answers.getAdapter().getView(8, null, answers).findViewById(R.id.answet_tv)).getText().toString());
        profile.findViewById(R.id.menu_item_edit).performClick();
        activity = Robolectric.buildActivity(NewEnquiryFormActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // The stored answers load asynchronously, so the test waits until the first row shows the
        // saved name.
        TestSupport.waitFor(() -> "Anu".equals(text(0, R.id.text)));
        assertEquals("17-May-2021", text(1, R.id.click_tv));
        assertTrue(((RadioButton) row(2).findViewById(R.id.radioButton2)).isChecked());
        assertEquals("2", text(8, R.id.text));
        assertTrue(((RadioButton) row(9).findViewById(R.id.radioButton1)).isChecked());
        assertTrue(((RadioButton) row(10).findViewById(R.id.radioButton1)).isChecked());
        assertEquals("From: 09:30 AM", text(11, R.id.from_date));
        assertTrue(((RadioButton) row(13).findViewById(R.id.radioButton1)).isChecked());
        assertEquals("Green Meadows", text(13, R.id.text));
        type(0, "Anu Rao");
        // Clearing notes removes the field on the server, and the update reuses the single details
        // row instead of adding a second one.
        type(12, "");
        saveAndWaitFor("Enquiry updated");
        assertEquals("Anu Rao", enquiry.fetch().getString("kidName"));
        assertEquals(1, TestSupport.find("ChildAdditionalDetails", "enquiryId", enquiry.getObjectId()).size());
        assertFalse(details.fetch().has("notes"));
        assertEquals("Anu Rao", DBUtil.getEnquiryEntryFromDB("objectId", enquiry.getObjectId()).getEnquiryEntryKidName());
        ok(ShadowDialog.getLatestDialog());
        // After an update, confirming the alert closes the form instead of clearing it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSchoolWithoutQuestionsGetsTheFixedForm() throws Exception {
        ParseObject lead = TestSupport.lead(schoolId, "kidName", "Anu");
        activity = Robolectric.buildActivity(NewEnquiryFormActivity.class, new Intent()
                .putExtra("Enquiry", DBUtil.getEnquiryEntryFromDB("objectId", lead.getObjectId()))
                .putExtra("isEdit", true)).setup().get();
        // With no questions stored for the school, the form hands off to EnquiryFormActivity,
        // passing isEdit along, and finishes itself.
        Intent fixed = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnquiryFormActivity.class.getName(), fixed.getComponent().getClassName());
        assertTrue(fixed.getBooleanExtra("isEdit", false));
        assertTrue(activity.isFinishing());
    }

    /** The list reuses the gender row, its first button checked, for the year: the year keeps its answer. */
    @Test
    public void aRowReusedForAnotherQuestionLeavesThatQuestionsAnswer() throws Exception {
        questions();
        activity = Robolectric.buildActivity(NewEnquiryFormActivity.class).setup().get();
        type(0, "Anu");
        type(4, "9876543210");
        tapTag(6, 0);
        View gender = row(2);
        // Male is chosen on this view, and the same view is then rebound for the year row; the
        // year must keep its tapped tag and the gender must stay Male.
        gender.findViewById(R.id.radioButton1).performClick();
        row(6, gender);
        saveAndWaitFor("Enquiry saved");
        ParseObject enquiry = TestSupport.find("Enquiry", "schoolId", schoolId).get(0);
        assertEquals("2030-2031", enquiry.getString("year"));
        assertEquals("Male", enquiry.getString("kidGender"));
    }

    /** NewEnquiryFormAdapter's row reused from a phone question to free text, and from a checked yes/no to another. */
    @Test
    public void theQuestionListsReusedRowTakesTheNewQuestionsKeyboardAndNoOldChoice() throws Exception {
        questions();
        activity = Robolectric.buildActivity(NewEnquiryFormActivity.class).setup().get();
        List<CustomEnquiryObject> form = new ArrayList<>();
        // The types used are a number question, then plain text, then two yes/no-with-text
        // questions.
        for (int type : new int[]{3, 1, 10, 10}) {
            CustomEnquiryObject question = new CustomEnquiryObject();
            question.questionType = type;
            form.add(question);
        }
        NewEnquiryFormAdapter adapter = new NewEnquiryFormAdapter(activity, activity.getLayoutInflater(), form);
        FrameLayout parent = new FrameLayout(activity);
        // The input type of a freshly created holder serves as the baseline keyboard.
        int plain = ((EditText) adapter.onCreateViewHolder(parent, 1).itemView.findViewById(R.id.text)).getInputType();
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 1);
        EditText text = row.itemView.findViewById(R.id.text);
        adapter.onBindViewHolder(row, 0);
        // The same holder bound first to the number question and then to text must return to the
        // plain keyboard.
        adapter.onBindViewHolder(row, 1);
        assertEquals(plain, text.getInputType());

        adapter.onBindViewHolder(row, 2);
        row.itemView.findViewById(R.id.radioButton1).performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        // Rebinding a checked yes/no row to another yes/no question clears the check and hides its
        // text field again.
        adapter.onBindViewHolder(row, 3);
        assertFalse(((RadioButton) row.itemView.findViewById(R.id.radioButton1)).isChecked());
        assertEquals(View.GONE, text.getVisibility());
    }
}
