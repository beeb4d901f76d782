/*
 * Exercises the template screens against the Parse server and the local database.
 * MessageTemplateActivity lists templates, TemplateCreatingActivity creates and edits them, and a
 * row's dialog offers edit and delete. The helpers chain that flow: next() follows the intent the
 * list started, save() fills in the editor, submits it and waits for it to finish, and
 * tapFirstRow() reloads the list and opens the first row's dialog. Each test runs under its own
 * user id, so server rows left by other runs never match the TestSupport.find queries.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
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
import org.robolectric.shadows.ShadowToast;

/** J22: message templates are created, edited and deleted on the server and locally. */
@RunWith(RobolectricTestRunner.class)
public class MessageTemplateActivityTest {
    /**
     * JUnit makes a new instance for each test method, so the nanoTime suffix gives each test a
     * user id of its own.
     */
    private final String userId = "templateUser" + System.nanoTime();

    @Before
    public void setUp() {
        // The template saved on the server is asserted to carry schoolId "templateSchool", so
        // these preferences must be set before any activity is built.
        EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID(userId);
        preferences.setSchoolID("templateSchool");
        // Robolectric gives each test a new application, so DBUtil is prepared with this one
        // before activities or assertions touch the local tables.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the target from the very intent the source started, so extras such as the edit flag
     * and the template reach it as in the app; if nothing was started, intent is null and the test
     * fails on it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Without idling, a click made on a dialog button has not yet started the activity, and
        // the intent read below would be null.
        ShadowLooper.idleMainLooper(); // a dialog button's click arrives through the main looper
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(TemplateCreatingActivity editor, String title, String message) throws Exception {
        ((EditText) editor.findViewById(R.id.titleEt)).setText(title);
        ((EditText) editor.findViewById(R.id.messageEt)).setText(message);
        editor.findViewById(R.id.saveTemplateButton).performClick();
        // Saving is asynchronous and the editor finishes only after it, so later server and local
        // assertions depend on this wait.
        TestSupport.waitFor(editor::isFinishing);
    }

    /** Back on the list (it reloads from the local database), taps the first row. */
    private static AlertDialog tapFirstRow(ActivityController<MessageTemplateActivity> list) {
        // The same list activity serves the whole test; without the pause and resume its adapter
        // would still show the rows from before the last save.
        list.pause().resume();
        ((ListView) list.get().findViewById(R.id.templateList)).performItemClick(null, 0, 0);
        // The dialog's positive button opens the editor and its neutral button deletes, as the
        // test below uses them.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void createsEditsAndDeletesATemplate() throws Exception {
        ActivityController<MessageTemplateActivity> list = Robolectric.buildActivity(MessageTemplateActivity.class).setup();
        TextView info = list.get().findViewById(R.id.infoTv);
        // Filled-in info text marks the load as done for a user who has no templates either
        // locally or on the server, so the add click does not race that load.
        TestSupport.waitFor(() -> info.getText().length() > 0); // none here nor on the server

        list.get().findViewById(R.id.addTemplateButton).performClick();
        save(next(list.get(), TemplateCreatingActivity.class), "Fees", "Fees are due");
        ParseObject onServer = TestSupport.find("Template", "userId", userId).get(0);
        assertEquals("Fees", onServer.getString("templateTitle"));
        assertEquals("Fees are due", onServer.getString("templateSting"));
        assertEquals("templateSchool", onServer.getString("schoolId"));
        // One save writes both copies under the same objectId, which is how the local row is
        // found.
        assertEquals("Fees are due", DBUtil.getTemplateFromDB("objectId", onServer.getObjectId()).getTemplateString());

        tapFirstRow(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TemplateCreatingActivity editor = next(list.get(), TemplateCreatingActivity.class);
        assertEquals("Fees are due", ((EditText) editor.findViewById(R.id.messageEt)).getText().toString());
        save(editor, "Fees", "Fees are due on Monday");
        // fetch() re-reads the same object id, so the edit updated the existing template instead
        // of creating a second one.
        assertEquals("Fees are due on Monday", onServer.fetch().getString("templateSting"));
        assertEquals("Fees are due on Monday", DBUtil.getTemplateFromDB("objectId", onServer.getObjectId()).getTemplateString());

        // Delete removes the local row but keeps the server row, with isDeleted set to true.
        tapFirstRow(list).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> DBUtil.getTemplateFromDB("objectId", onServer.getObjectId()) == null);
        assertTrue(onServer.fetch().getBoolean("isDeleted"));
    }

    @Test
    public void fetchesTheServersTemplatesWhenNoneAreStored() throws Exception {
        // Stored only on the server, so the list finds no local templates and must fetch them.
        ParseObject template = new ParseObject("Template");
        template.put("userId", userId);
        template.put("templateTitle", "Visit");
        template.put("templateSting", "Visit us on Saturday");
        template.save();

        MessageTemplateActivity list = Robolectric.buildActivity(MessageTemplateActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.templateList);
        // A non-null adapter marks the end of the fetch.
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.infoTv).getVisibility());
        // The fetch also writes the server rows into the local database.
        assertEquals("Visit us on Saturday", DBUtil.getTemplateFromDB("objectId", template.getObjectId()).getTemplateString());
    }

    @Test
    public void refusesAnEmptyTitleOrMessageOrNoNetwork() throws Exception {
        // The false flag opens the editor for a new template.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateCreatingActivity.class).putExtra("isEditeble", false);
        TemplateCreatingActivity editor = Robolectric.buildActivity(TemplateCreatingActivity.class, intent).setup().get();
        View save = editor.findViewById(R.id.saveTemplateButton);
        // The checks run as title, then message, then network, and each click stops at the first
        // one that fails; a title of only spaces counts as empty, as the next click shows.
        save.performClick();
        assertEquals("Please fill the Template title", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.titleEt)).setText("   ");
        save.performClick();
        assertEquals("Please fill the Template title", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.titleEt)).setText("Fees");
        save.performClick();
        assertEquals("Please fill the Template message", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.messageEt)).setText("Fees are due");
        // With no active network, fields that are otherwise valid are still refused.
        shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save.performClick();
        assertEquals("Please check network connection", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the editor open and leaves no template either locally or on the
        // server.
        assertFalse(editor.isFinishing());
        assertNull(DBUtil.getTemplateForGivenUserId());
        assertTrue(TestSupport.find("Template", "userId", userId).isEmpty());
    }

    @Test
    public void theEditFlagWithoutATemplateSavesANewOne() throws Exception {
        // The edit flag without a template extra falls back to creating a new template.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateCreatingActivity.class).putExtra("isEditeble", true);
        save(Robolectric.buildActivity(TemplateCreatingActivity.class, intent).setup().get(), "Visit", "Visit us on Saturday");
        ParseObject onServer = TestSupport.find("Template", "userId", userId).get(0);
        assertEquals("Visit us on Saturday", onServer.getString("templateSting"));
        assertEquals("Visit us on Saturday", DBUtil.getTemplateFromDB("objectId", onServer.getObjectId()).getTemplateString());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheTemplate() throws Exception {
        ParseObject template = new ParseObject("Template");
        template.put("userId", userId);
        template.put("templateTitle", "Fees");
        template.put("templateSting", "Fees are due");
        // An ACL that grants only public read denies every write, so the server rejects the
        // delete's save.
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true); // no one here may change it
        template.setACL(readOnly);
        template.save();
        // Also stored locally, so the list shows the row without fetching it.
        DBUtil.createTemplateFromParse(template);

        ActivityController<MessageTemplateActivity> list = Robolectric.buildActivity(MessageTemplateActivity.class).setup();
        tapFirstRow(list).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> "Error while deleting Template".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the local row survives and the server flag stays false, so the local
        // delete depends on the server delete succeeding.
        assertEquals("Fees are due", DBUtil.getTemplateFromDB("objectId", template.getObjectId()).getTemplateString());
        assertFalse(template.fetch().getBoolean("isDeleted"));
    }
}
