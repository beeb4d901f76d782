/*
 * Robolectric tests of the leads screen for one school whose id is fresh in each test. Each test
 * saves leads through TestSupport, builds the screen with open(), and reads rows back from the
 * list's adapter through shown() and row(). The screen is driven three ways: by clicks, by calling
 * the swipe refresh listener taken out by reflection, and through the filter dialog helper. Tests
 * then compare the kid names shown, the intents started, and the records left on the server and in
 * the local database.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.adapter.FilterAdapter;
import com.obtavia.enquiry.adapter.LeadsAdapter;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J6–J8's tab: the branch's leads register, its search, filters, options, bulk modes and visitors. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryLeadsActivityTest {
    /**
     * Made unique per test, so leads saved by other tests under other school ids stay out of this
     * school's register.
     */
    private String schoolId;
    /**
     * Kept so a test can drive the lifecycle afterwards, as the pause, stop, restart and resume
     * sequence does when a lead is opened and closed.
     */
    private ActivityController<EnquiryLeadsActivity> controller;
    private EnquiryLeadsActivity activity;
    /**
     * The register's list view; shown() and row() read it through its adapter.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        schoolId = "leadSchool" + System.nanoTime();
        // The test user is logged in to the fresh school before any screen is built, so open()
        // lists only this school's leads.
        TestSupport.logIn(schoolId, 2).setVisitorFeature(1);
    }

    private void open() {
        // setup() runs create, start and resume, so the register has loaded its leads by the time
        // open() returns.
        controller = Robolectric.buildActivity(EnquiryLeadsActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_item);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the laid-out views, so the result is what a search or
        // filter left in the adapter, in its order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((EnquiryEntry) list.getAdapter().getItem(i)).getEnquiryEntryKidName());
        return names;
    }

    private View row(int position) {
        // Passing no recycled view makes the adapter inflate a fresh row, whose widgets can be
        // inspected even if the list never laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String kid(Intent intent) {
        // The screen hands the lead over as the serializable "Enquiry" extra; only its kid name is
        // compared.
        return ((EnquiryEntry) intent.getSerializableExtra("Enquiry")).getEnquiryEntryKidName();
    }

    @Test
    public void listsLeadsNewestFirstRefreshesAndOpensTheProfile() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Older");
        TestSupport.lead(schoolId, "kidName", "Newer");
        // A lead of another school is saved too, and it must not appear in this school's register.
        TestSupport.lead("otherSchool" + System.nanoTime(), "kidName", "Elsewhere");
        open();
        assertEquals(Arrays.asList("Newer", "Older"), shown());

        // Saved on the server only after the screen has loaded, so only a refresh can bring this
        // lead into the list.
        ParseObject fromServer = new ParseObject("Enquiry");
        fromServer.put("schoolId", schoolId);
        fromServer.put("kidName", "Made elsewhere");
        fromServer.save();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.RefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly starts the screen's refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh finishes in the background, so the test waits for both the third row and the
        // spinner's stop.
        TestSupport.waitFor(() -> shown().size() == 3 && !refresh.isRefreshing());
        assertEquals("Made elsewhere", shown().get(0));

        // After the refresh the order is Made elsewhere, Newer, Older, so position 1 is Newer.
        list.performItemClick(null, 1, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeadProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Newer", kid(profile));
        // A long press on position 2 (Older) opens the options panel, whose view tagged NOTE
        // starts a screen with the OPTION extra and that lead.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        activity.findViewById(R.id.enquiryOptions).findViewWithTag("NOTE").performClick();
        Intent option = shadowOf(activity).getNextStartedActivity();
        assertEquals("NOTE", option.getStringExtra("OPTION"));
        assertEquals("Older", kid(option));
    }

    @Test
    public void aTapWhileARefreshRunsOpensTheLeadShownThere() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Older");
        TestSupport.lead(schoolId, "kidName", "Newer");
        open();
        ParseObject fromServer = new ParseObject("Enquiry");
        fromServer.put("schoolId", schoolId);
        fromServer.put("kidName", "Made elsewhere");
        fromServer.save();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the refresh's background part can be
        // run by hand before its result reaches the screen.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.RefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Later tasks go back to the default executor; only the refresh already queued stays in
        // the captured list.
        ShadowPausedAsyncTask.reset();
        Thread worker = new Thread(background.get(0)); // the refresh's background work, done before the screen takes its result
        worker.start();
        worker.join();

        // The background work is done but its result is not applied yet, so the list still shows
        // the two leads it had before.
        assertEquals(Arrays.asList("Newer", "Older"), shown());
        // A tap in this window must open the lead shown at position 0 (Newer), not the lead at
        // position 0 of the refreshed data (Made elsewhere).
        list.performItemClick(null, 0, 0);
        assertEquals("Newer", kid(shadowOf(activity).getNextStartedActivity()));
        TestSupport.waitFor(() -> shown().size() == 3 && !refresh.isRefreshing());
        assertEquals("Made elsewhere", shown().get(0));
    }

    @Test
    public void searchMatchesNamesPhonesClassesAndStatusWords() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Asha", "fatherMobile", "9000011111", "kidClassName", "Nursery");
        TestSupport.lead(schoolId, "kidName", "Ravi", "motherName", "Meena", "status", 6, "source", "Website");
        open();
        // This button opens the search field.
        activity.findViewById(R.id.rightButton2).performClick();
        EditText search = activity.findViewById(R.id.search_et);
        // Each pair is a query and the names expected, comma-joined in list order; 00011 matches
        // inside the father's mobile number, and an empty query brings back both leads, newest
        // first.
        String[][] cases = {{"asha", "Asha"}, {"00011", "Asha"}, {"nurs", "Asha"}, {"meena", "Ravi"},
                {"hot", "Ravi"}, {"website", "Ravi"}, {"enquiry", "Asha"}, {"nobody", ""}, {"", "Ravi,Asha"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            // The query is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], String.join(",", shown()));
        }
    }

    /** Taps the filter dialog's row named name, first opening the group header when given; answers the group's rows. */
    private List<String> filter(String header, String name) {
        // The dialog is opened anew on every call, so each case starts from a fresh dialog.
        activity.findViewById(R.id.filterButton).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.sender_list);
        FilterAdapter adapter = (FilterAdapter) rows.getAdapter();
        List<String> group = new ArrayList<>();
        // getCount is read again on each pass, so rows added by opening the header are reached
        // later in the same loop.
        for (int i = 0; i < adapter.getCount(); i++) {
            FilterAdapter.FilterObject row = (FilterAdapter.FilterObject) adapter.getItem(i);
            // Rows of type 4 are gathered, and the list is returned as the group's rows.
            if (row.type == 4) group.add(row.name);
            if (row.name.equals(header)) adapter.getView(i, null, rows).findViewById(R.id.rightButton).performClick();
            if (row.name.equals(name)) rows.performItemClick(null, i, i);
        }
        return group;
    }

    /** The class, year and source groups list the choices of the school's default questions, made as at its first login. */
    @Test
    public void filtersByStatusAppReferenceClassYearAndSource() throws Exception {
        // The cloud function's questions are stored locally as a first login stores them, so the
        // class, year and source groups have choices to list.
        for (ParseObject question : ParseCloud.<List<ParseObject>>callFunction("function_enquiryQuestionValidateAndCreate",
                Map.of("schoolIds", Arrays.asList(schoolId)))) DBUtil.createEnquiryQuestionFromParse(question);
        TestSupport.lead(schoolId, "kidName", "Asha", "status", 1, "enquiryFor", Arrays.asList("LKG"), "year", "2018-2019");
        TestSupport.lead(schoolId, "kidName", "Ravi", "status", 6, "appReference", true, "source", "ColdCall");
        TestSupport.lead(schoolId, "kidName", "Gita", "enquiryFor", Arrays.asList("Daycare"));
        open();
        // Each case gives the group header to open (null for a top-level row), the row to tap, the
        // expected info text and the names expected; Not Admitted lists Gita and Ravi because
        // Asha's status is Admissions.
        String[][] cases = {{null, "Admissions", "Admissions Done", "Asha"}, {null, "Hot", "Hot Enquiries", "Ravi"},
                {null, "Not Admitted", "Not Admitted", "Gita,Ravi"}, {null, "obtaVia Reference", "Parent referrals from obtaVia app", "Ravi"},
                {"By Class", "LKG", "Enquires on LKG", "Asha"}, {"By Year", "2018-2019", "Enquires on 2018-2019", "Asha"},
                {"By Source", "ColdCall", "Enquires on ColdCall", "Ravi"}, {null, "Lost", "No enquiry found", ""}};
        for (String[] c : cases) {
            filter(c[0], c[1]);
            assertEquals(c[1], c[2], ((TextView) activity.findViewById(R.id.infoTv)).getText().toString().trim());
            assertEquals(c[1], c[3], String.join(",", shown()));
            // Picking a row also closes the dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(Arrays.asList("Playgroup", "Nursery", "LKG", "UKG", "Daycare", "Summer Camp"), filter("By Class", "ALL")); // the stored question's
        // Choosing ALL in the class group clears the filter, so the info line is hidden and all
        // three leads come back.
        assertEquals(View.GONE, activity.findViewById(R.id.infoTv).getVisibility());
        assertEquals(3, shown().size());
    }

    @Test
    public void aFilterStaysOnAfterALeadIsOpenedAndClosed() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Asha");
        TestSupport.lead(schoolId, "kidName", "Ravi", "status", 6);
        open();
        filter(null, "Hot");
        assertEquals(Arrays.asList("Ravi"), shown());
        list.performItemClick(null, 0, 0);
        assertEquals("Ravi", kid(shadowOf(activity).getNextStartedActivity()));
        // Stands in for leaving for the profile screen and returning; the Hot filter and its info
        // text must survive the stop and restart.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("Ravi"), shown());
        assertEquals("Hot Enquiries", ((TextView) activity.findViewById(R.id.infoTv)).getText().toString().trim());
    }

    /** Marks the row at position in the bulk delete mode and confirms the delete. */
    private void deleteMarked(int position) {
        // The row's select area marks it, and the sendMessage button carries out the current bulk
        // mode on the marked rows.
        row(position).findViewById(R.id.selectImageLayout).performClick();
        activity.findViewById(R.id.sendMessage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void bulkDeleteTakesOnlyMarkableLeadsAndMessageOpensTemplates() throws Exception {
        // A lead with status 1 (Admissions) is saved to check that it gets no mark in delete mode.
        ParseObject admitted = TestSupport.lead(schoolId, "kidName", "Admitted", "status", 1);
        ParseObject open = TestSupport.lead(schoolId, "kidName", "Open");
        // A tag map row linked to the open lead, which the delete must remove from both the server
        // and the local database.
        ParseObject map = new ParseObject("EnquiryForTagMap");
        map.put("enquiryId", open.getObjectId());
        map.save();
        open();
        TestSupport.pullToRefresh(activity.findViewById(R.id.RefreshLayout)); // the sync brings the lead's map

        // Enters bulk delete mode directly; the handler is given no view.
        activity.onClickDelete(null);
        assertEquals(View.GONE, row(1).findViewById(R.id.selectImageLayout).getVisibility()); // admitted: no mark
        // Newest first puts Open at row 0, so this marks and deletes Open.
        deleteMarked(0);
        TestSupport.waitFor(() -> shown().equals(Arrays.asList("Admitted")));
        // On the server the lead is only flagged isDeleted, while its local copy is removed.
        assertTrue(open.fetch().getBoolean("isDeleted"));
        assertFalse(admitted.fetch().has("isDeleted"));
        assertTrue(TestSupport.find("EnquiryForTagMap", "enquiryId", open.getObjectId()).isEmpty());
        assertTrue(DBUtil.getEnquiryForTagsMapFromDB("enquiryId", open.getObjectId()).isEmpty());
        assertNull(DBUtil.getEnquiryEntryFromDB("objectId", open.getObjectId()));

        // Message mode uses the same mark-and-send steps, but it opens the template list with the
        // ids of the marked leads.
        activity.createMessage(null);
        row(0).findViewById(R.id.selectImageLayout).performClick();
        activity.findViewById(R.id.sendMessage).performClick();
        Intent templates = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateListActivity.class.getName(), templates.getComponent().getClassName());
        assertEquals(Arrays.asList(admitted.getObjectId()), templates.getSerializableExtra("selectedKids"));
    }

    @Test
    public void bulkDeleteOfTheLastLeadEmptiesTheList() throws Exception {
        // Deleting the only lead must leave an empty list.
        TestSupport.lead(schoolId, "kidName", "Last");
        open();
        activity.onClickDelete(null);
        deleteMarked(0);
        TestSupport.waitFor(() -> shown().isEmpty());
    }

    @Test
    public void visitorsTabFetchesTheBranchsVisitorsWhenNoneAreLocal() throws Exception {
        // The visitor exists only on the server, so the tab has to fetch it because nothing is
        // stored locally.
        ParseObject visitor = new ParseObject("Visitor");
        visitor.put("schoolId", schoolId);
        visitor.put("name", "Walk-in Parent");
        visitor.put("phoneNumber", "9888800000");
        visitor.save();
        open();
        activity.findViewById(R.id.visitor_mode).performClick();
        ListView visitors = activity.findViewById(R.id.visitor_list_item);
        // The visitor list may get its adapter only after the fetch, so the adapter is checked for
        // null before it is counted.
        TestSupport.waitFor(() -> visitors.getAdapter() != null && visitors.getAdapter().getCount() == 1);

        View row = visitors.getAdapter().getView(0, null, visitors);
        assertEquals("Walk-in Parent", ((TextView) row.findViewById(R.id.kidName)).getText().toString());
        assertEquals("9888800000", ((TextView) row.findViewById(R.id.source)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.sourceLayout).getVisibility()); // the phone's row
        assertEquals(View.GONE, row.findViewById(R.id.classLayout).getVisibility()); // no e-mail
        // The fetched visitor is also stored locally.
        assertEquals("Walk-in Parent", DBUtil.getVisitorFromDB("objectId", visitor.getObjectId()).getName());

        activity.findViewById(R.id.enquiry_mode).performClick(); // back to the leads: search is offered again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightButton2).getVisibility());
    }

    /** A shorter list handed to the register (setList) is what it counts, shows and searches. */
    @Test
    public void aShorterListHandedToTheRegisterIsWhatItShowsAndSearches() throws Exception {
        TestSupport.lead(schoolId, "kidName", "Older");
        TestSupport.lead(schoolId, "kidName", "Newer");
        open();
        LeadsAdapter leads = (LeadsAdapter) list.getAdapter();
        // A copy of the first row only (Newer) replaces the adapter's list.
        leads.setList(new ArrayList<>(leads.getList().subList(0, 1)));
        leads.notifyDataSetChanged();
        assertEquals(Arrays.asList("Newer"), shown());
        // An empty search still shows one lead, so search works over the handed list and not over
        // any earlier full list.
        leads.filter("");
        assertEquals(Arrays.asList("Newer"), shown());
    }
}
