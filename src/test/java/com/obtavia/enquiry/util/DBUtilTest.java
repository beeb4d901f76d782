package com.obtavia.enquiry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.model.Tags;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local database rules that the notes and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
    @Before
    public void setUp() {
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSyncedNoteIsUpdatedInPlaceAndClearTableEmptiesTheTables() throws Exception {
        ParseObject note = new ParseObject("EnquiryNotes");
        note.put("noteMessage", "first");
        note.put("enquiryId", "syncEnquiry");
        note.save();
        DBUtil.createEnquiryNotesParse(note);
        note.put("noteMessage", "second");
        DBUtil.createEnquiryNotesParse(note);

        List<EnquiryNotes> rows = DBUtil.getAllNotes("enquiryId", "syncEnquiry");
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getEnquiryNotesMessage());

        DBUtil.clearTable();
        assertNull(DBUtil.getAllNotes());
    }

    @Test
    public void defaultTagsAreSavedReadableAndSyncedLocally() throws Exception {
        String schoolId = "tagSchool" + System.nanoTime();
        DBUtil.createTagListsIfNotExist(schoolId);

        List<Tags> years = DBUtil.getTagListsForGivenField("year", schoolId);
        assertEquals(3, years.size());
        assertEquals(6, DBUtil.getTagListsForGivenField("enquiryfor", schoolId).size());
        assertEquals(14, DBUtil.getTagListsForGivenField("source", schoolId).size());
        ParseObject onServer = ParseObject.createWithoutData("Tags", years.get(0).getTagListsObjectId()).fetch();
        assertTrue(onServer.getACL().getPublicReadAccess());
    }
}
