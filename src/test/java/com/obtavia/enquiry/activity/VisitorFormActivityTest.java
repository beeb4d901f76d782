/*
 * Tests VisitorFormActivity's purpose chips, validation, back handling and picker broadcast. setUp
 * makes a school id unique per run and stores two local "visitor" tags, which appear as chips. A
 * chosen chip is drawn black and an unchosen one white. Submitting saves the visitor on the server
 * and locally with only the chosen purposes, and a dialog appears once saving ends. The purpose
 * picker answers through a local broadcast, which pickerAnswers sends synchronously. That answer
 * chooses chips while the form is alive and has no effect after the form is destroyed.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.Visitor;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J8's form: a walk-in visitor with purposes from the school's "visitor" tags, saved on the server and locally. */
@RunWith(RobolectricTestRunner.class)
public class VisitorFormActivityTest {
    private String schoolId;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix lets the server query by schoolId count only this test's visitor.
        schoolId = "visitorSchool" + System.nanoTime();
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID(schoolId);
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        // The tag ids are the school id plus "-1" and "-2"; pickerAnswers later refers to the
        // first one by that id.
        AddTagActivityTest.localTag(schoolId + "-1", "visitor", "Admission", schoolId);
        AddTagActivityTest.localTag(schoolId + "-2", "visitor", "Fee payment", schoolId);
    }

    private VisitorFormActivity open() {
        return Robolectric.buildActivity(VisitorFormActivity.class).setup().get();
    }

    @Test
    public void savesTheVisitorOnTheServerAndLocally() throws Exception {
        VisitorFormActivity activity = open();
        TagView purposes = activity.findViewById(R.id.visitor_tags);
        assertEquals(Arrays.asList("Admission", "Fee payment"), AddTagActivityTest.names(purposes));
        purposes.getChildAt(0).performClick();
        purposes.getChildAt(1).performClick();
        // A second tap toggles the chip back, so only "Admission" remains chosen.
        purposes.getChildAt(1).performClick(); // tapped again: no longer chosen
        assertEquals(Color.BLACK, purposes.getTags().get(0).layoutColor);
        assertEquals(Color.WHITE, purposes.getTags().get(1).layoutColor);

        ((EditText) activity.findViewById(R.id.visitorName)).setText("Ravi Kumar");
        ((EditText) activity.findViewById(R.id.visitorMobile)).setText("9876500011");
        ((EditText) activity.findViewById(R.id.visitorEmail)).setText("ravi@example.com");
        activity.findViewById(R.id.submitButton).performClick();
        // The dialog with an OK button appears once saving ends, so the server and local checks
        // below run after that.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok) != null);

        List<ParseObject> onServer = TestSupport.find("Visitor", "schoolId", schoolId);
        assertEquals(1, onServer.size());
        ParseObject visitor = onServer.get(0);
        assertEquals("Ravi Kumar", visitor.getString("name"));
        assertEquals("9876500011", visitor.getString("phoneNumber"));
        assertEquals("ravi@example.com", visitor.getString("email"));
        // No note was typed, and the field is absent rather than stored empty.
        assertFalse(visitor.has("note"));
        // Only the chip still chosen is saved, both on the server and in the local array.
        assertEquals(Arrays.asList("Admission"), visitor.getList("visitingPurpose"));
        Visitor local = DBUtil.getVisitorFromDB("objectId", visitor.getObjectId());
        assertEquals("Ravi Kumar", local.getName());
        assertArrayEquals(new String[]{"Admission"}, local.getVisitingPurpose());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog closes the form.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameAndPhoneAreRequired() throws Exception {
        VisitorFormActivity activity = open();
        // The name is checked before the phone number, and each failure shows its toast and saves
        // nothing.
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Name is missing", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.visitorName)).setText("Only Name");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Phone number is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.find("Visitor", "schoolId", schoolId).isEmpty());
    }

    @Test
    public void backClosesAnOpenPurposePickerFirstThenTheForm() {
        VisitorFormActivity activity = open();
        EditText name = activity.findViewById(R.id.visitorName);
        name.setText("Ravi Kumar");
        // Tapping the purpose text opens the picker in its container over the form.
        activity.findViewById(R.id.visitorTagTv).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tagFragmentContainer).getVisibility());

        // The first back only hides the picker; the form and what was typed stay, and the second
        // back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.tagFragmentContainer).getVisibility());
        assertTrue(name.isShown());
        assertEquals("Ravi Kumar", name.getText().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The purpose picker's answer, as TagFragment broadcasts it. */
    private static void pickerAnswers(String tagId, String name) {
        Intent answer = new Intent("TagsForDiary").putExtra("tagType", "visitor")
                .putExtra("SelectedTags", new ArrayList<>(Arrays.asList(new Tag(name, tagId))));
        // sendBroadcastSync delivers the answer on this thread, so a receiver's changes are
        // visible right after the call.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(answer);
    }

    @Test
    public void purposesPickedInThePickerAreTheChipsChosen() {
        VisitorFormActivity activity = open();
        // The answer's tag id matches the first local tag, so its chip becomes chosen and a tap
        // still toggles it off.
        pickerAnswers(schoolId + "-1", "Admission");
        TagView purposes = activity.findViewById(R.id.visitor_tags);
        assertEquals(Color.BLACK, purposes.getTags().get(0).layoutColor);
        purposes.getChildAt(0).performClick(); // tapped: no longer chosen
        assertEquals(Color.WHITE, purposes.getTags().get(0).layoutColor);
    }

    @Test
    public void aClosedFormNoLongerTakesThePickersAnswer() {
        ActivityController<VisitorFormActivity> closed = Robolectric.buildActivity(VisitorFormActivity.class).setup();
        // Destroying the form stops it from receiving; the later answer leaves the purpose text
        // empty.
        closed.pause().stop().destroy();
        pickerAnswers(schoolId + "-1", "Admission");
        assertEquals("", ((TextView) closed.get().findViewById(R.id.visitorTagTv)).getText().toString());
    }
}
