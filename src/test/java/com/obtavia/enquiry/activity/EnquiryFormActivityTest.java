/*
 * Fills, edits and validates the fixed enquiry form under Robolectric against a Parse server,
 * checking the Enquiry, Parent and tag-map rows on the server and in the local database. Tags are
 * seeded locally in setUp and picked through the form's tag fragment, whose answer returns by a
 * local broadcast. Helpers open each picker, select a tag by name, and remove the fragment so the
 * next picker starts fresh. Later tests move between the register and profile tabs, checking the
 * message selection, a refresh that ends after its tab is gone, and a form destroyed before a tag
 * answer arrives.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.fragments.LeadsFragment;
import com.obtavia.enquiry.fragments.ProfileFragment;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

/** J9 and J10: the fixed enquiry form, new and edit, with the tag maps a lead's delete (J17) removes. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryFormActivityTest {
    private String schoolId;
    /**
     * Set by open() or by a test's own controller; every helper below reads this field, so each
     * test must open a form first.
     */
    private EnquiryFormActivity activity;

    @Before
    public void setUp() throws Exception {
        schoolId = "formSchool" + System.nanoTime();
        TestSupport.logIn(schoolId, 2);
        // Four local tags, two classes, one year and one source, each with an id built from the
        // school id so the tag maps can be matched by id later.
        AddTagActivityTest.localTag(schoolId + "-c", "enquiryfor", "LKG", schoolId);
        AddTagActivityTest.localTag(schoolId + "-n", "enquiryfor", "Nursery", schoolId);
        AddTagActivityTest.localTag(schoolId + "-y", "year", "2030-2031", schoolId);
        AddTagActivityTest.localTag(schoolId + "-s", "source", "Website", schoolId);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(EnquiryFormActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a tag picker by its field and takes the tag named name. */
    private void pick(int field, String name) throws Exception {
        activity.findViewById(field).performClick();
        // The picker is added asynchronously, so the wait holds until its list of available tags
        // exists.
        TestSupport.waitFor(() -> activity.findViewById(R.id.actual_list) != null);
        TagView available = activity.findViewById(R.id.actual_list);
        // Clicks the child at the index of the tag's name in the picker's list of names.
        available.getChildAt(AddTagActivityTest.names(available).indexOf(name)).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        // The form's scroll view becomes visible again once the picker has handed back its choice.
        TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        // Removing the picker fragment now means the next pick's wait finds a newly added list
        // rather than this stale one.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.tagFragmentContainer)).commitNow();
    }

    private void pickBirthDate() {
        activity.findViewById(R.id.dateOfBarthTv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 17 May 2021 through the dialog; the looper is idled afterwards so the posted date
        // callback updates the field before the next step.
        picker.updateDate(2021, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void submitAndExpect(String toast) {
        activity.findViewById(R.id.submitButton).performClick();
        // The latest toast shows that the form refused this submit with the expected message.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * One full submit checks every saved field, then a second child goes through the same form,
     * and finally deleting the first lead is shown to remove its tag maps.
     */
    @Test
    public void savesAFullFormAndItsTagMapsOnTheServerAndLocallyAndClearsForTheNext() throws Exception {
        open(new Intent());
        pick(R.id.classNameTv, "LKG");
        pick(R.id.admissionYearTv, "2030-2031");
        pick(R.id.sourceTv, "Website");
        // Item 1 of the gender list gives Female, as asserted below.
        activity.findViewById(R.id.genderTv).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school)).performItemClick(null, 1, 1);
        pickBirthDate();
        type(R.id.kidName, "Anu");
        type(R.id.fatherName, "Kiran");
        type(R.id.fatherMobile, "98765 43210");
        type(R.id.motherEmail, "latha@example.com");
        // On success the form shows a dialog with an OK button; waiting for it means the save has
        // finished.
        activity.findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok) != null);
        assertEquals("Enquiry saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

        ParseObject enquiry = TestSupport.find("Enquiry", "schoolId", schoolId).get(0);
        assertEquals("Anu", enquiry.getString("kidName"));
        assertEquals("Female", enquiry.getString("kidGender"));
        assertEquals(Arrays.asList("LKG"), enquiry.getList("enquiryFor"));
        assertEquals("LKG", enquiry.getString("kidClassName"));
        assertEquals("2030-2031", enquiry.getString("year"));
        assertEquals("Website", enquiry.getString("source"));
        // The space typed inside the father's number is stripped before saving.
        assertEquals("9876543210", enquiry.getString("fatherMobile"));
        assertEquals(new GregorianCalendar(2021, Calendar.MAY, 17).getTime(), enquiry.getDate("dateOfBirth"));
        // Father and mother each become a Parent row under the lead's family id, the mother
        // through her e-mail alone.
        assertEquals(2, TestSupport.find("Parent", "FamilyID", enquiry.getString("familyId")).size());
        assertEquals("Anu", DBUtil.getEnquiryEntryFromDB("objectId", enquiry.getObjectId()).getEnquiryEntryKidName());
        // After saving, the form is emptied for the next child.
        assertEquals("", text(R.id.kidName));
        assertEquals("", text(R.id.classNameTv));
        List<ParseObject> maps = TestSupport.find("EnquiryForTagMap", "enquiryId", enquiry.getObjectId());
        // Three maps, one for each picked tag; sorting makes the order of the rows irrelevant.
        assertEquals(Arrays.asList(schoolId + "-c", schoolId + "-s", schoolId + "-y"), maps.stream().map(m -> m.getString("tagId")).sorted().collect(Collectors.toList()));
        assertEquals(3, DBUtil.getEnquiryForTagsMapFromDB("enquiryId", enquiry.getObjectId()).size());

        // OK on the saved dialog keeps the form open for another child, unlike after an edit.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick(); // the next child
        // Only the class goes through the picker; year, source and gender are set as plain text,
        // which still passes validation.
        pick(R.id.classNameTv, "Nursery");
        ((TextView) activity.findViewById(R.id.admissionYearTv)).setText("2030-2031");
        ((TextView) activity.findViewById(R.id.sourceTv)).setText("Website");
        ((TextView) activity.findViewById(R.id.genderTv)).setText("Male");
        pickBirthDate();
        type(R.id.kidName, "Babu");
        type(R.id.fatherName, "Kiran");
        type(R.id.fatherMobile, "9876543210");
        activity.findViewById(R.id.submitButton).performClick();
        // The emptied name field marks the second save.
        TestSupport.waitFor(() -> text(R.id.kidName).isEmpty());
        assertArrayEquals(new String[]{"Nursery"}, DBUtil.getEnquiryEntryFromDB("kidName", "Babu").getEnquiryFor());

        // the first child's delete from its profile takes its maps off the server
        LeadProfileActivity profile = Robolectric.buildActivity(LeadProfileActivity.class, LeadProfileActivityTest.fromRegister(enquiry.getObjectId())).setup().get();
        // Deleting from the lead's profile, confirmed in the alert, finishes the profile and
        // clears the first child's tag maps on the server.
        profile.findViewById(R.id.menu_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(profile::isFinishing);
        assertTrue(TestSupport.find("EnquiryForTagMap", "enquiryId", enquiry.getObjectId()).isEmpty());
    }

    /**
     * Each submit fills one more field, so the toasts show the order of the checks: name, birth
     * date, gender, year, class, source, then a parent contact; nothing reaches the server.
     */
    @Test
    public void refusesEachMissingRequiredField() throws Exception {
        open(new Intent());
        submitAndExpect("Child name is missing");
        type(R.id.kidName, "Anu");
        submitAndExpect("Date of birth is missing");
        pickBirthDate();
        submitAndExpect("Gender is missing");
        ((TextView) activity.findViewById(R.id.genderTv)).setText("Male");
        submitAndExpect("Admission year is missing");
        ((TextView) activity.findViewById(R.id.admissionYearTv)).setText("2030-2031");
        submitAndExpect("Admission purpose is missing");
        ((TextView) activity.findViewById(R.id.classNameTv)).setText("LKG");
        submitAndExpect("Source is missing");
        ((TextView) activity.findViewById(R.id.sourceTv)).setText("Website");
        type(R.id.fatherName, "Kiran"); // a name without a phone or e-mail is no contact
        type(R.id.motherMobile, "9000000000"); // a phone without a name neither
        submitAndExpect("Parent details are missing");
        assertTrue(TestSupport.find("Enquiry", "schoolId", schoolId).isEmpty());
    }

    @Test
    public void callerIdPhoneGoesToTheChosenParentAndRoleOneSeesItsProfile() throws Exception {
        // Role 1 is set before opening so that the right button can show the profile tab checked
        // below.
        new com.obtavia.enquiry.EnquiryPreferences(RuntimeEnvironment.getApplication()).setUserRole(1);
        // A newPhone extra makes the form ask which parent owns the number; the negative button
        // puts it in the mother's field.
        open(new Intent().putExtra("newPhone", "9123456789"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The choice is applied through the looper, so the looper is idled before the fields are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("9123456789", text(R.id.motherMobile));
        assertEquals("", text(R.id.fatherMobile));

        // The right button swaps the form's scroll view for the profile fragment, and a second
        // press brings the form back.
        activity.findViewById(R.id.rightButton).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        activity.findViewById(R.id.rightButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    /**
     * Starts from a lead stored on the server and locally, opens it with isEdit, and checks that
     * only the note changes.
     */
    @Test
    public void editShowsTheStoredLeadAndSavesTheChanges() throws Exception {
        ParseObject lead = TestSupport.lead(schoolId, "kidName", "Anu", "kidGender", "Female", "year", "2030-2031",
                "kidClassName", "LKG", "enquiryFor", Arrays.asList("LKG"), "source", "Website", "fatherName", "Kiran", "fatherMobile", "9876543210",
                "dateOfBirth", new GregorianCalendar(2021, Calendar.MAY, 17).getTime());
        EnquiryEntry entry = DBUtil.getEnquiryEntryFromDB("objectId", lead.getObjectId());
        open(new Intent().putExtra("Enquiry", entry).putExtra("isEdit", true));
        assertEquals("Anu", text(R.id.kidName));
        // The birth date is shown as day, month and year with no padding, so 17 May 2021 reads
        // 17-5-2021.
        assertEquals("17-5-2021", text(R.id.dateOfBarthTv));
        assertEquals("LKG", text(R.id.classNameTv));
        assertEquals("9876543210", text(R.id.fatherMobile));

        type(R.id.informationEv, "Visits on Monday"); // the note only: the classes stay
        activity.findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok) != null);
        // fetch() refreshes the seeded object from the server, so the assertions after it read the
        // saved values.
        assertEquals("Visits on Monday", lead.fetch().getString("additionalNote"));
        assertEquals("Anu", lead.getString("kidName"));
        assertEquals(Arrays.asList("LKG"), lead.getList("enquiryFor"));
        EnquiryEntry saved = DBUtil.getEnquiryEntryFromDB("objectId", lead.getObjectId());
        assertEquals("Visits on Monday", saved.getEnquiryEntryAdditionalNote());
        assertArrayEquals(new String[]{"LKG"}, saved.getEnquiryFor());
        // After an edit, OK on the saved dialog finishes the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The register tab (LeadsFragment) in place of the form. */
    private LeadsFragment register() {
        // Pressing the register layout puts LeadsFragment in the content area; pending
        // transactions are run so the fragment exists on return.
        activity.findViewById(R.id.registerLayout).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (LeadsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Marks the register's first lead (its tick) and answers its id. */
    private static String markFirst(LeadsFragment register) {
        ListView leads = register.getView().findViewById(R.id.list_item);
        // The tick sits in each row's select layout; clicking it on a row view built from the
        // adapter marks that lead.
        leads.getAdapter().getView(0, null, leads).findViewById(R.id.selectImageLayout).performClick();
        return ((EnquiryEntry) leads.getAdapter().getItem(0)).getEnquiryEntryObjectId();
    }

    /**
     * The message button's first press enters selection; its second press sends the marked leads
     * to the template list.
     */
    @Test
    public void theRegisterTabsMessageSelectionStartsAfreshAfterTheTemplatesAndAfterARefresh() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Anu");
        TestSupport.lead(schoolId, "kidName", "Babu");
        ActivityController<EnquiryFormActivity> controller = Robolectric.buildActivity(EnquiryFormActivity.class, new Intent()).setup();
        activity = controller.get();
        LeadsFragment register = register();
        View message = register.getView().findViewById(R.id.messageButton);
        message.performClick();
        markFirst(register);
        message.performClick();
        assertEquals(TemplateListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming stands for the return from the templates; the selection must start
        // empty again, so marking the same lead selects it once.
        controller.pause().resume(); // back from the templates: the same lead is marked again
        message.performClick();
        String lead = markFirst(register);
        message.performClick();
        // Exactly one lead is passed, so the earlier mark was neither kept twice nor used to
        // unmark it.
        assertEquals(Arrays.asList(lead), shadowOf(activity).getNextStartedActivity().getSerializableExtra("selectedKids"));

        controller.pause().resume();
        message.performClick();
        markFirst(register);
        // After a refresh the selection is dropped, so the message press starts nothing and shows
        // the hint text instead.
        TestSupport.pullToRefresh(register.getView().findViewById(R.id.RefreshLayout)); // redrawn without ticks
        message.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, register.getView().findViewById(R.id.infoTv).getVisibility());
    }

    /** The register's refresh ends only after the profile tab has taken its place. */
    @Test
    public void leavingTheRegisterTabBeforeItsRefreshEndsIsNoCrash() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Anu");
        open(new Intent());
        LeadsFragment register = register();
        SwipeRefreshLayout refresh = register.getView().findViewById(R.id.RefreshLayout);
        // The refresh listener is kept in a private field of SwipeRefreshLayout; it is read by
        // reflection to start a refresh without a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the refresh can be held until after the
        // tab switch.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        activity.findViewById(R.id.profileLayout).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // The register fragment is detached by now and has no activity.
        assertNull(register.getActivity());
        // Running the held task now delivers its result to a fragment with no activity; the form
        // must keep showing the profile.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileFragment);
    }

    @Test
    public void aClosedFormNoLongerTakesTheTagPickersAnswer() throws Exception {
        ActivityController<EnquiryFormActivity> closed = Robolectric.buildActivity(EnquiryFormActivity.class, new Intent()).setup();
        // The form is taken through pause, stop and destroy before the broadcast is sent.
        closed.pause().stop().destroy();
        // A tag-picker answer for the class field, sent synchronously; a destroyed form must not
        // take it, so the class field stays empty.
        Intent answer = new Intent("TagsForDiary").putExtra("tagType", "enquiryfor")
                .putExtra("SelectedTags", new ArrayList<>(Arrays.asList(new Tag("LKG", schoolId + "-c"))));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(answer);
        assertEquals("", ((TextView) closed.get().findViewById(R.id.classNameTv)).getText().toString());
    }
}
