/*
 * Exercises AddTagActivity for a single school per test. School ids are made unique with
 * System.nanoTime, so rows on the shared server never collide. Tags are seeded either locally
 * through DBUtil or on the server, the activity is built with Robolectric, and each test waits
 * until the TagView groups show the expected names before clicking a button or the delete dialog.
 * Checks compare three things: the names on screen, the local tag table and the server's Tags
 * rows.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J28: the school's tags in four groups; add, delete and refresh against the server. */
@RunWith(RobolectricTestRunner.class)
public class AddTagActivityTest {
    private String schoolId;

    @Before
    public void setUp() {
        // A fresh id keeps rows left by other tests and earlier runs out of the finds by schoolId.
        schoolId = "tagSchool" + System.nanoTime();
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID(schoolId);
        // Points DBUtil at this test's database file, since the previous helper was dropped when
        // the Application started.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a tag into the local table only, under a made-up objectId, like a row already synced
     * from the server; the activity shows such rows before any refresh.
     */
    public static void localTag(String objectId, String fieldName, String tagName, String schoolId) throws Exception {
        Tags tag = new Tags();
        tag.setTagListsObjectId(objectId);
        tag.setTagListsFieldName(fieldName);
        tag.setTagListsTagName(tagName);
        tag.setTagListsSchoolId(schoolId);
        DBUtil.createTagLists(tag);
    }

    /**
     * Returns tag texts in display order, so comparisons with a list also check order and
     * duplicates.
     */
    public static List<String> names(TagView view) {
        List<String> names = new ArrayList<>();
        for (Tag tag : view.getTags()) names.add(tag.text);
        return names;
    }

    @Test
    public void addsAndDeletesATagOfTheSchool() throws Exception {
        // The signed-in staff member is in the school's _Admin role, the only writer of its tags.
        TestSupport.logIn(schoolId, 2);
        // The enquiryfor field is shown in the class group; this tag stays visible through the add
        // and the delete, which shows that only the visitor group changes.
        localTag(schoolId + "-1", "enquiryfor", "Nursery", schoolId);

        AddTagActivity activity = Robolectric.buildActivity(AddTagActivity.class).setup().get();
        TagView classTags = activity.findViewById(R.id.class_tags);
        TagView visitorTags = activity.findViewById(R.id.visitor_tags);
        TestSupport.waitFor(() -> names(classTags).equals(Arrays.asList("Nursery")));

        // The first click reveals the visitor name field and the second saves its text, as the
        // empty-name test also shows.
        activity.findViewById(R.id.visitorTagButton).performClick();
        ((EditText) activity.findViewById(R.id.visitorTagEv)).setText("Admission");
        activity.findViewById(R.id.visitorTagButton).performClick();
        TestSupport.waitFor(() -> names(visitorTags).equals(Arrays.asList("Admission")));

        // Exactly one server row exists for the school, because the local-only Nursery tag is
        // never uploaded.
        List<ParseObject> onServer = TestSupport.find("Tags", "schoolId", schoolId);
        assertEquals(1, onServer.size());
        ParseObject saved = onServer.get(0);
        assertEquals("visitor", saved.getString("fieldName"));
        assertEquals("Admission", saved.getString("tagName"));
        assertTrue(saved.getACL().getPublicReadAccess());
        // The local copy is stored under the objectId the server assigned.
        assertEquals("Admission", DBUtil.getTagListsFromDB("objectId", saved.getObjectId()).getTagListsTagName());

        // Tapping a tag opens a confirm dialog, and its positive button starts the delete.
        visitorTags.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> visitorTags.getTags().isEmpty() && "Tag deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The server row still exists and can be fetched, marked isDeleted, while the local row is
        // removed.
        assertTrue(saved.fetch().getBoolean("isDeleted"));
        assertNull(DBUtil.getTagListsFromDB("objectId", saved.getObjectId()));
        TestSupport.waitFor(() -> names(classTags).equals(Arrays.asList("Nursery")));
    }

    @Test
    public void refreshPullsTheSchoolsLiveTagsAndDropsOthers() throws Exception {
        // The server holds one live year tag and one marked deleted; locally there is only a stale
        // tag the server never had.
        ParseObject live = new ParseObject("Tags");
        live.put("fieldName", "year");
        live.put("tagName", "2030-2031");
        live.put("schoolId", schoolId);
        ParseObject deleted = new ParseObject("Tags");
        deleted.put("fieldName", "year");
        deleted.put("tagName", "2010-2011");
        deleted.put("schoolId", schoolId);
        deleted.put("isDeleted", true);
        ParseObject.saveAll(Arrays.asList(live, deleted));
        localTag(schoolId + "-stale", "year", "1999-2000", schoolId);

        AddTagActivity activity = Robolectric.buildActivity(AddTagActivity.class).setup().get();
        TagView yearTags = activity.findViewById(R.id.year_tags);
        // Before a refresh the group shows only what the local table holds.
        TestSupport.waitFor(() -> names(yearTags).equals(Arrays.asList("1999-2000")));

        // The refresh leaves just the server's live tag: the stale local row is removed and the
        // deleted server tag is never copied in.
        activity.findViewById(R.id.rightButton).performClick();
        TestSupport.waitFor(() -> names(yearTags).equals(Arrays.asList("2030-2031")));
        // The shown tag carries the server objectId, so a later delete targets the right row.
        assertEquals(live.getObjectId(), yearTags.getTags().get(0).tagObjectId);
        assertNull(DBUtil.getTagListsFromDB("objectId", schoolId + "-stale"));
        assertNull(DBUtil.getTagListsFromDB("objectId", deleted.getObjectId()));
    }

    @Test
    public void firstTapOpensTheFieldAndAnEmptyNameIsRefused() throws Exception {
        AddTagActivity activity = Robolectric.buildActivity(AddTagActivity.class).setup().get();
        Button sourceButton = activity.findViewById(R.id.sourceTagButton);
        // The first tap only reveals the field and relabels the button SAVE; nothing is saved yet.
        sourceButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sourceTagEv).getVisibility());
        assertEquals("SAVE", sourceButton.getText().toString());

        // With the field still empty, the second tap is refused with a toast.
        sourceButton.performClick();
        assertEquals("Please fill the Tag name", ShadowToast.getTextOfLatestToast());
        // The refused save leaves no Tags row on the server.
        assertTrue(TestSupport.find("Tags", "schoolId", schoolId).isEmpty());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheTag() throws Exception {
        ParseObject tag = new ParseObject("Tags");
        tag.put("fieldName", "source");
        tag.put("tagName", "Website");
        tag.put("schoolId", schoolId);
        // With public read and no write access, the server refuses the update that would mark this
        // tag deleted.
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true); // no one here may change it
        tag.setACL(readOnly);
        tag.save();
        DBUtil.createTagListsFromParse(tag);

        AddTagActivity activity = Robolectric.buildActivity(AddTagActivity.class).setup().get();
        TagView sourceTags = activity.findViewById(R.id.source_tags);
        TestSupport.waitFor(() -> names(sourceTags).equals(Arrays.asList("Website")));
        sourceTags.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error toast is the only sign of the failure to wait for.
        TestSupport.waitFor(() -> "Error while deleting Tag".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, all three places still hold the tag: the local table, the screen and
        // the server flag.
        assertEquals("Website", DBUtil.getTagListsFromDB("objectId", tag.getObjectId()).getTagListsTagName());
        assertEquals(Arrays.asList("Website"), names(sourceTags));
        assertFalse(tag.fetch().getBoolean("isDeleted"));
    }
}
