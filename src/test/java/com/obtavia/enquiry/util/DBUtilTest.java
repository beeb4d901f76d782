/*
 * Exercises DBUtil's local-database rules under Robolectric. Each test writes rows through DBUtil,
 * often from ParseObjects saved to the server first, then reads them back through DBUtil's
 * getters. Together the tests fix four things: a synced row is updated rather than duplicated,
 * server-side deleted flags remove local rows, each school gets a set of default tags, and a
 * time-bounded enquiry sync leaves unchanged rows in place. School ids carry a System.nanoTime()
 * suffix so that per-school counts see only the rows made in that test.
 */
package com.obtavia.enquiry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Tags;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** The local database rules that the notes and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
    @Before
    public void setUp() {
        // Gives DBUtil the Robolectric application as its context, and every DBUtil call in these
        // tests depends on it, so it must run first.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSyncedNoteIsUpdatedInPlaceAndClearTableEmptiesTheTables() throws Exception {
        ParseObject note = new ParseObject("EnquiryNotes");
        note.put("noteMessage", "first");
        note.put("enquiryId", "syncEnquiry");
        // Saving first gives the note a server objectId, so both create calls describe the same
        // server row; the test expects the second call to overwrite the first, leaving one row
        // that reads "second".
        note.save();
        DBUtil.createEnquiryNotesParse(note);
        note.put("noteMessage", "second");
        DBUtil.createEnquiryNotesParse(note);

        List<EnquiryNotes> rows = DBUtil.getAllNotes("enquiryId", "syncEnquiry");
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getEnquiryNotesMessage());

        DBUtil.clearTable();
        // Once the tables are emptied, getAllNotes() gives null, not an empty list.
        assertNull(DBUtil.getAllNotes());
    }

    @Test
    public void defaultTagsAreSavedReadableAndSyncedLocally() throws Exception {
        String schoolId = "tagSchool" + System.nanoTime();
        DBUtil.createTagListsIfNotExist(schoolId);

        // Expected defaults per school: 3 year tags, 6 enquiryfor tags and 14 source tags.
        List<Tags> years = DBUtil.getTagListsForGivenField("year", schoolId);
        assertEquals(3, years.size());
        assertEquals(6, DBUtil.getTagListsForGivenField("enquiryfor", schoolId).size());
        assertEquals(14, DBUtil.getTagListsForGivenField("source", schoolId).size());
        // The tag is fetched back from the server so that the ACL checked is the stored one, not
        // the local copy.
        ParseObject onServer = ParseObject.createWithoutData("Tags", years.get(0).getTagListsObjectId()).fetch();
        assertTrue(onServer.getACL().getPublicReadAccess());
    }

    @Test
    public void aSyncSinceTheStoredTimeKeepsTheUnchangedEnquiries() throws Exception {
        String schoolId = "syncSchool" + System.nanoTime();
        ParseObject parseSchool = new ParseObject("School");
        parseSchool.setObjectId(schoolId);
        DBUtil.insertSchool(parseSchool);
        ParseObject changed = lead(schoolId, "Asha");
        ParseObject unchanged = lead(schoolId, "Ravi");
        DBUtil.getEnquiryEntryFromParseAndAddInSQl(schoolId);
        assertEquals(2, DBUtil.getEnquiryEntryForGivenSchoolId(schoolId).size());

        School school = DBUtil.getSchoolFromDB(schoolId);
        // With the stored time set to now, the later save of Asha is newer than it while Ravi's
        // record is older; the second sync must update Asha and still keep Ravi's row.
        school.setLastEnquiryUpdatedTime(new Date());
        DBUtil.updateSchool(school);
        changed.put("kidName", "Asha K");
        changed.save();
        DBUtil.getEnquiryEntryFromParseAndAddInSQl(schoolId);

        assertEquals("Asha K", DBUtil.getEnquiryEntryFromDB("objectId", changed.getObjectId()).getEnquiryEntryKidName());
        assertNotNull(DBUtil.getEnquiryEntryFromDB("objectId", unchanged.getObjectId()));
    }

    private static ParseObject lead(String schoolId, String kidName) throws Exception {
        ParseObject lead = new ParseObject("Enquiry");
        lead.put("schoolId", schoolId);
        lead.put("kidName", kidName);
        lead.save();
        return lead;
    }

    @Test
    public void aStoredLeadWithoutAStatusReadsAsAnEnquiry() throws Exception {
        EnquiryEntry entry = new EnquiryEntry();
        entry.setEnquiryEntryObjectId("noStatus");
        DBUtil.createEnquiryEntry(entry);
        // A row stored with no status reads back as 0, the value the test name calls an enquiry.
        assertEquals(0, DBUtil.getEnquiryEntryFromDB("objectId", "noStatus").getEnquiryEntryStatus());
    }

    @Test
    public void theTagSyncKeepsTheLiveTagsAndDropsTheDeletedOnes() throws Exception {
        String schoolId = "tagSyncSchool" + System.nanoTime();
        // Three flag states are covered: no isDeleted field at all, false, and true.
        ParseObject unflagged = tag(schoolId, "LKG", null);
        ParseObject live = tag(schoolId, "UKG", false);
        ParseObject deleted = tag(schoolId, "Daycare", true);
        for (ParseObject known : new ParseObject[]{unflagged, live, deleted}) DBUtil.createTagListsFromParse(known);
        assertNotNull(DBUtil.getTagListsFromDB("objectId", live.getObjectId()));
        // createTagListsFromParse leaves no local row for the tag flagged deleted.
        assertNull(DBUtil.getTagListsFromDB("objectId", deleted.getObjectId()));

        // The full school sync must also keep the tag with no isDeleted field; the count of 2 is
        // LKG and UKG, with Daycare left out.
        DBUtil.getTagListsFromParseAndAddInSQl(schoolId);
        assertNotNull(DBUtil.getTagListsFromDB("objectId", unflagged.getObjectId()));
        assertNotNull(DBUtil.getTagListsFromDB("objectId", live.getObjectId()));
        assertEquals(2, DBUtil.getTagListsForGivenSchoolId(schoolId).size());
    }

    private static ParseObject tag(String schoolId, String name, Boolean isDeleted) throws Exception {
        ParseObject tag = new ParseObject("Tags");
        tag.put("schoolId", schoolId);
        tag.put("fieldName", "enquiryfor");
        tag.put("tagName", name);
        if (isDeleted != null) tag.put("isDeleted", isDeleted);
        tag.save();
        return tag;
    }

    @Test
    public void aTeacherDeletedOnTheServerLeavesTheLocalTable() throws Exception {
        ParseObject teacher = new ParseObject("Teacher");
        teacher.setObjectId("leavingTeacher");
        teacher.put("Name", "Meera");
        DBUtil.createTeacher(teacher);
        assertNotNull(DBUtil.getTeacherFromDB("objectId", "leavingTeacher"));
        // A deleted flag on the same server record makes createTeacher remove the local row
        // instead of updating it.
        teacher.put("deleted", true);
        DBUtil.createTeacher(teacher);
        assertNull(DBUtil.getTeacherFromDB("objectId", "leavingTeacher"));
    }
}
