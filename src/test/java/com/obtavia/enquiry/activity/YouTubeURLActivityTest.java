/*
 * Tests YouTubeURLActivity's link check and save. setUp saves a School on the server, stores its
 * id in the preferences and copies it into the local database. enter() opens the activity, types a
 * link and fires the keyboard's done action, which starts the check. A link with a video id closes
 * the screen after "URL saved", and the id, not the link, is stored on the server and locally.
 * extractURLID is also called directly on several link forms.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J27: the school's video link is checked and its video id saved on the server and locally. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeURLActivityTest {
    private ParseObject school;

    @Before
    public void setUp() throws Exception {
        school = new ParseObject("School");
        school.put("Name", "Video School " + System.nanoTime());
        school.save();
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID(school.getObjectId());
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        // The local copy must exist, since the test later reads the id back through
        // getSchoolFromDB.
        DBUtil.insertSchool(school);
    }

    private YouTubeURLActivity enter(String url) {
        YouTubeURLActivity activity = Robolectric.buildActivity(YouTubeURLActivity.class).setup().get();
        EditText urlEv = activity.findViewById(R.id.urlEv);
        urlEv.setText(url);
        // The done action runs the same check as finishing input on the keyboard.
        urlEv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return activity;
    }

    @Test
    public void savesTheVideoIdOnTheServerAndLocally() throws Exception {
        // The id is the v parameter up to the next "&", so "&t=42" is dropped.
        YouTubeURLActivity activity = enter("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42");
        TestSupport.waitFor(activity::isFinishing);

        assertEquals("URL saved", ShadowToast.getTextOfLatestToast());
        assertEquals("dQw4w9WgXcQ", school.fetch().getString("videoUrl"));
        assertEquals("dQw4w9WgXcQ", DBUtil.getSchoolFromDB(school.getObjectId()).getParseSchoolYoutubeUrl());
    }

    @Test
    public void refusesALinkWithoutAVideoIdAndReadsTheKnownForms() throws Exception {
        YouTubeURLActivity activity = enter("https://example.com/about");
        assertEquals("Please enter proper URL", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The short form ends the id at "?", the embed form takes the path after /embed/, an
        // encoded link is decoded first, and a link with no id gives null.
        assertEquals("abc123", activity.extractURLID("https://youtu.be/abc123?t=5"));
        assertEquals("xyz", activity.extractURLID("https://www.youtube.com/embed/xyz"));
        assertEquals("enc1", activity.extractURLID("https%3A%2F%2Fwww.youtube.com%2Fembed%2Fenc1"));
        assertNull(activity.extractURLID("https://www.youtube.com/"));

        // An empty entry closes the screen, and re-fetching the school shows that no videoUrl was
        // written.
        assertTrue(enter("").isFinishing()); // nothing typed: the screen just closes
        assertNull(school.fetch().getString("videoUrl"));
    }
}
