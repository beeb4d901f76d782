/*
 * Drives NoteActivity under Robolectric against the Parse backend and the app's local database.
 * setUp stores a user and a school in the preferences, gives DBUtil the application, and saves a
 * fresh Enquiry. Each test passes that Enquiry's id to the activity through the "Enquiry" extra.
 * One test fills in the title and the message, saves, waits for the activity to finish, and then
 * checks that the server note and the local note match. The other test leaves the message blank
 * and checks that nothing is saved and the screen stays open.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J18: a note typed for an enquiry is saved on the server and in the local database. */
@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    private String enquiryId;

    @Before
    public void setUp() throws Exception {
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID("noteUser");
        preferences.setSchoolID("noteSchool");
        // DBUtil gets the application here, before the test reads the stored note back through
        // getEnquiryNotesFromDB.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        ParseObject enquiry = new ParseObject("Enquiry");
        enquiry.put("childName", "Note Child");
        // save() blocks until the server answers, so the object id is already set on the next
        // line.
        enquiry.save();
        enquiryId = enquiry.getObjectId();
    }

    private NoteActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("Enquiry", enquiryId);
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    @Test
    public void savesTheNoteOnTheServerAndLocally() throws Exception {
        NoteActivity activity = open();
        ((EditText) activity.findViewById(R.id.noteTitle)).setText("Call back");
        ((EditText) activity.findViewById(R.id.noteMessage)).setText("Parent asked about fees");
        activity.findViewById(R.id.saveButton).performClick();
        // The save runs in the background, so the activity finishing is the signal that it has
        // ended; a query made before that could find no note yet.
        TestSupport.waitFor(activity::isFinishing);

        List<ParseObject> onServer = TestSupport.find("EnquiryNotes", "enquiryId", enquiryId);
        assertEquals(1, onServer.size());
        assertEquals("Parent asked about fees", onServer.get(0).getString("noteMessage"));
        // The school id comes from the preferences set in setUp, not from anything typed on the
        // screen.
        assertEquals("noteSchool", onServer.get(0).getString("schoolId"));
        EnquiryNotes local = DBUtil.getEnquiryNotesFromDB("enquiryId", enquiryId);
        // The local row carries the server row's object id, which is how the two copies are
        // linked.
        assertEquals(onServer.get(0).getObjectId(), local.getEnquiryNotesObjectId());
        assertEquals("Call back", local.getEnquiryNotesTitle());
    }

    @Test
    public void refusesAnEmptyMessage() throws Exception {
        NoteActivity activity = open();
        ((EditText) activity.findViewById(R.id.noteTitle)).setText("Only a title");
        activity.findViewById(R.id.saveButton).performClick();

        assertEquals("Note message is empty", ShadowToast.getTextOfLatestToast());
        // A blank message leaves the activity open and the button clickable, so the user can
        // correct the note and try again.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.saveButton).isClickable());
        assertTrue(TestSupport.find("EnquiryNotes", "enquiryId", enquiryId).isEmpty());
    }
}
