/*
 * Shows one school's enquiries as a list, newest first, and lets the user filter, search, open an
 * entry, act on it from a long-press options panel, or pick many entries to message or delete; a
 * second tab lists the school's visitors. Entries are read from the local database through DBUtil,
 * and a pull-to-refresh first copies them from Parse on a background task. The loaders and filters
 * all replace the shared enquiryEntryList and install a fresh LeadsAdapter over it, so selection,
 * select-all and item taps always act on whatever list was built last. Selected ids live in
 * selectedKids, and isMessage decides whether acting on them opens the message templates or
 * deletes. Any step that leaves the screen or deletes sets isNext first, so the next onResume
 * rebuilds the list once, replaying activeFilter when one was chosen.
 */
package com.obtavia.enquiry.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.FilterAdapter;
import com.obtavia.enquiry.adapter.LeadsAdapter;
import com.obtavia.enquiry.adapter.LeadsObject;
import com.obtavia.enquiry.adapter.VisitorListAdapter;
import com.obtavia.enquiry.dialog.FilterDialog;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryForTagMap;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.model.Visitor;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.ui.EditTextALight;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.ui.SegmentedGroup;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The adapter reports each tapped entry back through the LeadsObject callback setLeadObjectId, and
 * the segmented tab bar calls onCheckedChanged when the user switches between enquiries and
 * visitors.
 */
public class EnquiryLeadsActivity extends AppCompatActivity implements LeadsObject, RadioGroup.OnCheckedChangeListener {

    private EnquiryPreferences enquiryPreferences;
    private ListView leadsListView;
    private EditTextALight searchView;
    private List<EnquiryEntry> enquiryEntryList;
    private LeadsAdapter leadsAdapter;
    private Button sendMessage;
    private LinearLayout selectAllLayout;
    private TextView infoTv, headerName;
    private ImageButton leftButton,filterButton,searchButton;
    private SegmentedGroup segmentedGroup;
    private RelativeLayout visitorsLayout;
    private VisitorListAdapter visitorListAdapter;
    private ListView visitorListView;
    private List<Visitor> visitorList;
    private List<String> selectedKids;
    private List<Tags> tagsList;
    private RelativeLayout enquiryLeedsLayout;
    private boolean selection = false;
    /**
     * Set just before leaving for another screen or starting a delete; onResume clears it and
     * rebuilds the list only while it is true, so an ordinary resume keeps the current list as it
     * is.
     */
    private boolean isNext  = false;
    /**
     * Becomes true when a sort pass meets an entry flagged as an app referral, and nothing here
     * sets it back to false, so it stays true for the life of the activity; onResume reads it to
     * decide what filterPosition 2 means.
     */
    private boolean isAppReferEnquiry = false;
    private FloatingActionMenu floatingActionMenu;
    private PageLoader progressDialog;
    private Tags selectedTag;
    /**
     * Chooses what the selection button does: true sends the picked ids to the message template
     * screen, false asks for confirmation and deletes them.
     */
    private boolean isMessage = true;
    private ImageView selectImage, unselectedImage;
    /**
     * Being static, these two fields are shared by every instance of the activity, and each
     * onCreate reassigns them; the background tasks stop their spinners through them.
     */
    private static SwipeRefreshLayout RefreshLayout,RefreshVisitorLayout;
    /**
     * Subtracted from filterPosition in onResume to turn a filter position into an index of
     * tagsList.
     */
    int offset = 1;
    /**
     * Read only by onResume, and only when no activeFilter is set.
     */
    int filterPosition = 0;
    // The filter last picked in the filter dialog, applied again when the list is rebuilt; null: none.
    private Runnable activeFilter;
    /**
     * Taken from the boolean "SEARCH" intent extra; when true, the screen opens with the search
     * box shown and the keyboard raised.
     */
    boolean fromSearch = false;
    private RelativeLayout messageAndDeleteLayout, optionsLayout, enquiryOptionsLayout;
    /**
     * The entry last tapped or long-pressed. The options panel and the profile launches act on it,
     * and it is reset to null whenever the options panel closes.
     */
    private EnquiryEntry enquiryEntry;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_leads);
        // Runs before the first DBUtil query below, so every later read in this method uses the
        // helper set up here.
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);
        leadsListView = (ListView) findViewById(R.id.list_item);
        infoTv = (TextView) findViewById(R.id.infoTv);
        infoTv.setVisibility(View.GONE);
        // OR-ing the underline flag into the current flags keeps any paint flags already set on
        // the view.
        infoTv.setPaintFlags(infoTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sendMessage = (Button) findViewById(R.id.sendMessage);
        // The send button, select-all row and both bottom panels start hidden; createMessage and
        // onClickDelete show them when selection mode begins.
        sendMessage.setVisibility(View.GONE);
        selectImage = (ImageView) findViewById(R.id.selectImage);
        selectImage.setVisibility(View.GONE);
        unselectedImage = (ImageView) findViewById(R.id.unselectImage);
        selectAllLayout = (LinearLayout) findViewById(R.id.selectAllLayout);
        selectAllLayout.setVisibility(View.GONE);
        messageAndDeleteLayout  = (RelativeLayout) findViewById(R.id.bottomLayout);
        optionsLayout = (RelativeLayout) findViewById(R.id.options_layout);
        enquiryOptionsLayout = (RelativeLayout) findViewById(R.id.enquiryOptions);
        messageAndDeleteLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
        enquiryLeedsLayout = (RelativeLayout) findViewById(R.id.enquiryLeedsLayout);
        visitorsLayout = (RelativeLayout) findViewById(R.id.visitorsLayout);
        visitorListView = (ListView) findViewById(R.id.visitor_list_item);
        leftButton = (ImageButton) findViewById(R.id.leftButton);
        leftButton.setImageResource(R.drawable.backward_white);
        filterButton = (ImageButton) findViewById(R.id.filterButton);
        searchButton = (ImageButton) findViewById(R.id.rightButton2);
        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.menu);
        floatingActionMenu.setClosedOnTouchOutside(true);
        floatingActionMenu.setVisibility(View.VISIBLE);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText(enquiryPreferences.getSchoolName());
        segmentedGroup = (SegmentedGroup) findViewById(R.id.mode_options);
        segmentedGroup.setOnCheckedChangeListener(this);
        progressDialog = new PageLoader(this,"Loading...");
        searchView = (EditTextALight) findViewById(R.id.search_et);
        searchView.addTextChangedListener(new SearchTextWatcher());
        searchView.setVisibility(View.GONE);

        fromSearch  = getIntent().getBooleanExtra("SEARCH",false);
        // Coming from search, the search box is shown and focused at once, so the user can type
        // without tapping the search button.
        if(fromSearch){
            searchView.setVisibility(View.VISIBLE);
            showKeyboard();

        }

        // Tags are loaded before the list because onResume later indexes tagsList. A user who is
        // not logged in is sent to the start screen in a new task, and this activity finishes
        // without loading any data.
        if(enquiryPreferences.isLoggedIn()){
            getTagsList();
            loadDataToList();
        }else{
            Intent startIntent = new Intent(EnquiryLeadsActivity.this,StartActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
            finish();
        }

        // The enquiries/visitors tab bar is shown only when the stored visitor-feature value is
        // greater than zero.
        if(enquiryPreferences.getVisitorFeature()>0){
            segmentedGroup.setVisibility(View.VISIBLE);
        }else {
            segmentedGroup.setVisibility(View.GONE);
        }

       // The tick image doubles as the select-all state: visible means everything is selected, so
       // a tap while it is shown deselects all and a tap while it is hidden selects all. In delete
       // mode the adapter is also marked as deleting before selectAll builds its new one.
       selectAllLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if(selectImage.getVisibility() == View.VISIBLE){
                   selectImage.setVisibility(View.GONE);
                   unselectedImage.setVisibility(View.VISIBLE);
                   deselectAll();
               }else{
                   selectImage.setVisibility(View.VISIBLE);
                   unselectedImage.setVisibility(View.GONE);
                   if(!isMessage)leadsAdapter.setDeleted(true);
                   selectAll();
               }
           }
       });

        headerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSchoolListForDirector();
            }
        });

        // With the options panel closed, a tap opens the entry's profile. With the enquiry options
        // panel open, the same tap only closes that panel. In selection mode, where just the
        // bottom panel is open, nothing happens here. Any exception is printed and the tap is
        // ignored.
        leadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try{
                if (optionsLayout.getVisibility()!=View.VISIBLE){
                    // The row position indexes enquiryEntryList directly, which relies on the
                    // adapter showing that same list in the same order.
                    enquiryEntry = enquiryEntryList.get(i);
                    goToProfileActivity();
                }else{
                    if (enquiryOptionsLayout.getVisibility()==View.VISIBLE){
                        enquiryEntry = null;
                        enquiryOptionsLayout.setVisibility(View.GONE);
                        messageAndDeleteLayout.setVisibility(View.GONE);
                        optionsLayout.setVisibility(View.GONE);
                    }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        // A long-press opens the per-entry options panel and hides the action menu, but only while
        // message or delete selection is not active. Returning true consumes the press, so no
        // click is delivered after it.
        leadsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (messageAndDeleteLayout.getVisibility()!=View.VISIBLE){
                    enquiryEntry = enquiryEntryList.get(i);
                    enquiryOptionsLayout.setVisibility(View.VISIBLE);
                    optionsLayout.setVisibility(View.VISIBLE);
                    floatingActionMenu.setVisibility(View.GONE);
                }

                return true;
            }
        });

        RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.RefreshLayout);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An online refresh hides search, drops the active filter so the full list comes
                // back, and reloads from Parse through getLeadsList. When offline, the spinner is
                // stopped at once and a toast is shown instead.
                if (checkNetworkConnection()){
                    searchView.setVisibility(View.GONE);
                    RefreshLayout.setRefreshing(true);
                    infoTv.setVisibility(View.GONE);
                    activeFilter = null;
                    new getLeadsList().execute();
                }else {
                    RefreshLayout.setRefreshing(false);
                    Toast.makeText(getApplicationContext(),"Please check internet connectivity.",Toast.LENGTH_SHORT).show();
                }



            }
        });

        RefreshVisitorLayout = (SwipeRefreshLayout) findViewById(R.id.RefreshVisitorLayout);
        // The visitor refresh fetches from Parse without a connectivity check; the task turns its
        // own spinner on and off.
        RefreshVisitorLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetVisitorFromParse().execute();
            }
        });

    }

    /**
     * Toggles the search box, hiding the keyboard when the box closes and raising it when the box
     * opens.
     */
    public void onSearchButtonClicked(View view) {

        if(searchView.getVisibility() == View.VISIBLE){
            searchView.setVisibility(View.GONE);
            hideKeyboard();
        }else{
            searchView.setVisibility(View.VISIBLE);
            showKeyboard();
        }
    }

    private void hideKeyboard() {
        // Focus is cleared first, so the search field no longer holds input once the keyboard is
        // gone.
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Focus is requested before showSoftInput, because the keyboard is shown for the focused
        // view.
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchView, 0);
        }
    }

    /**
     * Refresh task. Off the UI thread it copies the school's enquiries from Parse into SQL, reads
     * them back, and bubble-sorts them newest entry date first. Any exception during this work
     * returns false, which leaves the list that is already on screen unchanged.
     */
    private class getLeadsList extends AsyncTask<Void, ParseObject, Boolean> {
        // Built and sorted here off the UI thread; the screen's list takes it in onPostExecute.
        private List<EnquiryEntry> enquiryEntryList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                DBUtil.getEnquiryEntryFromParseAndAddInSQl(enquiryPreferences.getSchoolID());
                enquiryEntryList = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
                if(enquiryEntryList!=null){

                    // This bubble sort, repeated in each filter below, runs size-1 passes of
                    // size-1 neighbour comparisons and swaps when the left date is earlier. For
                    // example, dates [1, 3, 2]: the first pass swaps 1 and 3 to give [3, 1, 2],
                    // then 1 and 2 to give [3, 2, 1]; the second pass swaps nothing. A list of
                    // zero or one entries is left as it is.
                    for (int i = 0; i < enquiryEntryList.size()-1; i++) {
                        for (int j = 0; j < enquiryEntryList.size()- 1; j++) {

                            if (enquiryEntryList.get(j + 1) != null && enquiryEntryList.get(j + 1) != null) {

                                // An entry with no entry date is given its creation time as the
                                // entry date. This changes the entry object itself, so later sorts
                                // and screens see the filled-in date.
                                if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                                if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                                if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                    EnquiryEntry temp = enquiryEntryList.get(j);
                                    enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                    enquiryEntryList.set(j + 1, temp);
                                }
                            }
                            // This looks at whichever entry sits at j after the swap. In a
                            // one-entry list the loops never run, so that entry's app-referral
                            // flag is not checked.
                            if(enquiryEntryList.get(j).getEnquiryIsApp()){
                                isAppReferEnquiry = true;
                            }
                        }

                    }
                }
                // Also returns true when the query gave null; onPostExecute then stores null, and
                // callLeadsAdapter keeps the old adapter.
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The spinner stops whether the task succeeded or failed.
            if (RefreshLayout!=null)RefreshLayout.setRefreshing(false);
            if(aBoolean){
                // The sorted list is handed to the activity here on the UI thread, replacing
                // whatever filtered list was showing before.
                EnquiryLeadsActivity.this.enquiryEntryList = enquiryEntryList;
                callLeadsAdapter();
            }

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Filter and search act only on enquiries, so both buttons are hidden in visitor mode.
        // Switching to visitors reloads that list every time.
        switch (checkedId) {
            case R.id.enquiry_mode:
                enquiryLeedsLayout.setVisibility(View.VISIBLE);
                visitorsLayout.setVisibility(View.GONE);
                filterButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            case R.id.visitor_mode:
                enquiryLeedsLayout.setVisibility(View.GONE);
                visitorsLayout.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                setVisitorsList();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: first the search box, then the options panel or
        // selection mode through clearOptions; only when none of these is open does the activity
        // close.
        if(searchView.getVisibility()==View.VISIBLE){
            searchView.setVisibility(View.GONE);
            return;
        }
        
        if (enquiryOptionsLayout.getVisibility()==View.VISIBLE){
            clearOptions();
            return;
        }else if (messageAndDeleteLayout.getVisibility() == View.VISIBLE) {
            clearOptions();
            return;
        } else if (searchView.getVisibility() == View.VISIBLE) {
            searchView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Closes whichever panel is open. Closing the options panel forgets the chosen entry. Leaving
     * selection mode empties selectedKids and rebuilds the adapter without selection over the
     * current, possibly filtered, list.
     */
    public void clearOptions(){
        if (enquiryOptionsLayout.getVisibility()==View.VISIBLE){
            enquiryEntry = null;
            infoTv.setVisibility(View.GONE);
            enquiryOptionsLayout.setVisibility(View.GONE);
            messageAndDeleteLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            floatingActionMenu.setVisibility(View.VISIBLE);
        
        }else if (messageAndDeleteLayout.getVisibility() == View.VISIBLE) {
            selection = false;
            selectedKids = new ArrayList<>();
            floatingActionMenu.setVisibility(View.VISIBLE);
            sendMessage.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.GONE);
            messageAndDeleteLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsListView.setAdapter(leadsAdapter);
        }
        
    }

    /**
     * Rebuilds tagsList grouped by field name in a fixed order: enquiryfor, then year, then
     * source, keeping database order inside each group. For example, the tags [source A,
     * enquiryfor B, year C] become [B, C, A]. Tags with any other field name are dropped. If the
     * query throws, tagsList stays empty.
     */
    public void getTagsList() {
        List<Tags> tagLists = new ArrayList<>();
        tagsList = new ArrayList<>();

        try {
            tagLists = DBUtil.getTagListsForGivenSchoolId(enquiryPreferences.getSchoolID());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<String> tagsFieldName = new ArrayList<>();
        tagsFieldName.add("enquiryfor");
        tagsFieldName.add("year");
        tagsFieldName.add("source");

        if(tagLists!=null){
            for(String fieldName:tagsFieldName){
                for(Tags tags:tagLists){
                    if (tags.getTagListsFieldName().equals(fieldName))tagsList.add(tags);
                }
            }
        }


    }

    public void onClickFilter(View view) {
        // The dialog is stretched to the full screen width and height from the display metrics.
        FilterDialog filterDialog=new FilterDialog(this,enquiryPreferences.getSchoolID());
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        filterDialog.setTitle("Send To");
        filterDialog.getWindow().setLayout(width, height);
        filterDialog.setDialog(new FilterDialog.FilterDialogInterface() {


            @Override
            public void finish(FilterAdapter.FilterObject filterObject) {
                // The stored Runnable calls this same callback with the same choice. Inside this
                // anonymous class, finish(filterObject) resolves to the one-argument interface
                // method, not Activity.finish(), so onResume re-runs the filter rather than
                // closing the screen.
                activeFilter = () -> finish(filterObject);
                // The special value tags are checked before the type, so type 1 means a status
                // number carried in value, and type 4 means a tag id. Any other type changes
                // nothing now but is still stored as activeFilter.
                if (filterObject.valueTag.equals("@all")){
                    loadDataToList();
                }else if (filterObject.valueTag.equals("@obtaVia")){
                    filteredEnquiryListForAppReference();
                }else if (filterObject.valueTag.equals("@NotAdmitted")){
                    filteredEnquiryListForNonAdmissions();
                }else if (filterObject.type==1){
                    filteredEnquiryListForAdmissions(filterObject.value);
                }else if (filterObject.type==4){
                    filteredEnquiryList(filterObject.tag);
                }

            }
        });

        filterDialog.show();


    }

    /**
     * Keeps only the school's entries flagged as app referrals, sorts them newest entry date
     * first, and installs them as the current list under a heading.
     */
    public void filteredEnquiryListForAppReference(){
        try

        {
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText("Parent referrals from obtaVia app  ");
            enquiryEntryList = new ArrayList<>();
            // Every filter starts again from all of the school's rows, not from the list now
            // showing, so filters never stack.
            List<EnquiryEntry> enquiryEntries = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            if (enquiryEntries != null) {
                for (int i = 0; enquiryEntries.size() > i; i++) {
                    if (enquiryEntries.get(i).getEnquiryIsApp()) {
                        enquiryEntryList.add(enquiryEntries.get(i));
                    }
                }
            }
            if (enquiryEntryList != null) {
                for (int i = 0; i < enquiryEntryList.size() - 1; i++) {
                    for (int j = 0; j < enquiryEntryList.size() - 1; j++) {
                        if (enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                    }
                }
            }
            if (enquiryEntryList != null) {
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }
        }catch (SQLException e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the entries whose status equals the given number, with a heading chosen from the
     * status values 1 to 7. Any other number leaves the previous heading text, and an empty result
     * replaces the heading with a "no enquiry" message.
     */
    public void filteredEnquiryListForAdmissions(int status) {
        try {
            infoTv.setVisibility(View.VISIBLE);
            if(status == 1)infoTv.setText(" Admissions Done ");
            else if(status == 2)infoTv.setText("Rejected Enquiries");
            else if(status == 3)infoTv.setText("Waitlisted Enquiries");
            else if(status == 4)infoTv.setText("Cold Enquiries");
            else if(status == 5)infoTv.setText("Warm Enquiries");
            else if(status == 6)infoTv.setText("Hot Enquiries");
            else if (status == 7)infoTv.setText("Lost Enquiries");
            enquiryEntryList = new ArrayList<>();
            List<EnquiryEntry> enquiryEntries = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            if (enquiryEntries != null) {
                for (int j = 0; enquiryEntries.size() > j; j++) {
                    if (enquiryEntries.get(j).getEnquiryEntryStatus() ==status) {
                        enquiryEntryList.add(enquiryEntries.get(j));
                    }
                }
            }
            if (enquiryEntryList != null) {
                for (int i = 0; i < enquiryEntryList.size() - 1; i++) {
                    for (int j = 0; j < enquiryEntryList.size() - 1; j++) {
                        if (enquiryEntryList.get(j + 1) != null) {
                            if (enquiryEntryList.get(j).getEnquiryEntryDate() == null)
                                enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if (enquiryEntryList.get(j + 1).getEnquiryEntryDate() == null)
                                enquiryEntryList.get(j + 1).setEnquiryEntryDate(enquiryEntryList.get(j + 1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                    }
                }
            }
            if (enquiryEntryList != null) {
                if (enquiryEntryList.size()==0)infoTv.setText(" No enquiry found ");
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every entry whose status is anything other than 1, the status that
     * filteredEnquiryListForAdmissions labels as admissions done.
     */
    public void filteredEnquiryListForNonAdmissions() {
        try {
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText("Not Admitted");
            enquiryEntryList = new ArrayList<>();
            List<EnquiryEntry> enquiryEntries = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            if (enquiryEntries != null) {
                for (int i = 0; enquiryEntries.size() > i; i++) {
                    if (enquiryEntries.get(i).getEnquiryEntryStatus() != 1) {
                        enquiryEntryList.add(enquiryEntries.get(i));
                    }
                }
            }
            if (enquiryEntryList != null) {
                for (int i = 0; i < enquiryEntryList.size() - 1; i++) {
                    for (int j = 0; j < enquiryEntryList.size() - 1; j++) {
                        if (enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                    }
                }
            }
            if (enquiryEntryList != null) {
                if (enquiryEntryList.size()==0)infoTv.setText(" No Padding enquiries");
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the tag-map rows for the tag id and loads each mapped enquiry by objectId, skipping
     * ids with no local row. The lookup goes by tag id alone, not by school, and a tag mapped
     * twice to one enquiry lists that enquiry twice.
     */
    public void filteredEnquiryList(String Tagid) {
        try {
            List<EnquiryForTagMap> tagMapList = DBUtil.getEnquiryForTagsMapFromDB("tagId", Tagid);
            enquiryEntryList = new ArrayList<>();
            for (EnquiryForTagMap enquiryTagMap : tagMapList) {
                EnquiryEntry enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryTagMap.getEnquiryTagMapEnquiryId());
                if (enquiryEntry != null) {
                    enquiryEntryList.add(enquiryEntry);
                }
            }
            if (enquiryEntryList != null) {
                for (int i = 0; i < enquiryEntryList.size() - 1; i++) {
                    for (int j = 0; j < enquiryEntryList.size() - 1; j++) {
                        if (enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                    }
                }
            }
            // The tag row is loaded by its objectId only to show its name in the heading.
            Tags selectedTags = DBUtil.getTagListsFromDB("objectId",Tagid);
            if (enquiryEntryList != null) {
                infoTv.setVisibility(View.VISIBLE);
                infoTv.setText("Enquires on "+selectedTags.getTagListsTagName());
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }else {
                infoTv.setVisibility(View.VISIBLE);
                infoTv.setText("No enquires for selected field");

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Filters the school's entries by a tag row, matching on the tag's field name. For enquiryfor,
     * the entry's array is first stripped of null and empty strings; for example, ["Grade 1", "",
     * null] matches the tag name "Grade 1". Source and year must equal the tag name exactly. Any
     * other field name gives an empty list.
     */
    public void filteredEnquiryList(Tags selectedTags) {
        try {
            List<EnquiryEntry> enquiryEntries = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            enquiryEntryList = new ArrayList<>();
            switch (selectedTags.getTagListsFieldName()) {
                case "enquiryfor":
                    if (enquiryEntries != null) {
                        for (int i = 0; enquiryEntries.size() > i; i++) {
                            if(enquiryEntries.get(i).getEnquiryFor()!=null){
                                String[] validFor = enquiryEntries.get(i).getEnquiryFor();
                                List<String> strings = new ArrayList<>();
                                for(String s:validFor){
                                    if(s!=null && s.length()>0)strings.add(s);
                                }
                                if (strings.contains(selectedTags.getTagListsTagName())) {
                                    enquiryEntryList.add(enquiryEntries.get(i));
                                }
                            }


                        }
                    }
                    break;
                case "source":
                    if (enquiryEntries != null) {
                        for (int i = 0; enquiryEntries.size() > i; i++) {
                            if (enquiryEntries.get(i).getEnquiryEntrySource()!=null && enquiryEntries.get(i).getEnquiryEntrySource().equals(selectedTags.getTagListsTagName())) {
                                enquiryEntryList.add(enquiryEntries.get(i));
                            }
                        }
                    }
                    break;
                case "year":
                    if (enquiryEntries != null) {
                        for (int i = 0; enquiryEntries.size() > i; i++) {
                            if (enquiryEntries.get(i).getEnquiryEntryAdmissionYear()!=null && enquiryEntries.get(i).getEnquiryEntryAdmissionYear().equals(selectedTags.getTagListsTagName())) {
                                enquiryEntryList.add(enquiryEntries.get(i));
                            }
                        }
                    }
                    break;
            }
            if (enquiryEntryList != null) {
                for (int i = 0; i < enquiryEntryList.size() - 1; i++) {
                    for (int j = 0; j < enquiryEntryList.size() - 1; j++) {
                        if (enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                    }
                }
            }
            if (enquiryEntryList != null) {
                infoTv.setVisibility(View.VISIBLE);
                infoTv.setText("Enquires on "+selectedTags.getTagListsTagName());
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }else {
                infoTv.setVisibility(View.VISIBLE);
                infoTv.setText("No enquires for selected field");

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads every entry for the current school. Entry dates are still filled in from the creation
     * time, but this list is ordered by creation time, newest first, unlike the filters, which
     * order by entry date. It also sets the app-referral flag and hides the heading.
     */
    public void loadDataToList() {
        try {
            infoTv.setVisibility(View.GONE);
            enquiryEntryList =  DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            if (enquiryEntryList == null) enquiryEntryList = new ArrayList<>(); // no rows left: the list empties

            if(enquiryEntryList!=null){

                for (int i = 0; i < enquiryEntryList.size()-1; i++) {
                    for (int j = 0; j < enquiryEntryList.size()- 1; j++) {

                        if (enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());

                            if (enquiryEntryList.get(j).getEnquiryEntryCreatedAt().before(enquiryEntryList.get(j + 1).getEnquiryEntryCreatedAt())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }

                        }
                        if(enquiryEntryList.get(j).getEnquiryIsApp()){
                            isAppReferEnquiry = true;
                        }
                    }

                }
            }
            if (enquiryEntryList!=null){
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The back arrow in the header closes the activity directly.
     */
    public void leftButtonClicked(View view) {
        finish();
    }

    /**
     * The option comes from the tapped view's tag, and the options panel closes before acting.
     * MESSAGE and DELETE put just the chosen entry into selectedKids and go through sendMessage
     * with isMessage set to match. EDIT, NOTE, REMINDER and ADMISSIONS open the profile with that
     * option. Any other tag only closes the panel.
     */
    public void OnclickEnquiryOptions(View view){
        String option = (String) view.getTag();
        enquiryOptionsLayout.setVisibility(View.GONE);
        messageAndDeleteLayout.setVisibility(View.GONE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.GONE);

        if (option.equals("MESSAGE")){
            isMessage = true;
            selectedKids = new ArrayList<>();
            selectedKids.add(enquiryEntry.getEnquiryEntryObjectId());
            sendMessage(view);
        }else if (option.equals("EDIT")){
            goToProfileActivityWithOption("EDIT");
        }else if (option.equals("NOTE")){
            goToProfileActivityWithOption("NOTE");
        }else if (option.equals("REMINDER")){
            goToProfileActivityWithOption("REMINDER");
        }else if (option.equals("ADMISSIONS")){
            goToProfileActivityWithOption("ADMISSIONS");
        }else if (option.equals("DELETE")){
            isMessage = false;
            selectedKids = new ArrayList<>();
            selectedKids.add(enquiryEntry.getEnquiryEntryObjectId());
            sendMessage(view);
        }

    }

    /**
     * isNext is set so the list is rebuilt on return, since the profile screen may change the
     * entry. The entry travels as the "Enquiry" extra and the action as the "OPTION" extra.
     */
    private void goToProfileActivityWithOption(String option) {
        if(enquiryEntry!=null){
            isNext  = true;
            Intent next = new Intent(EnquiryLeadsActivity.this,LeadProfileActivity.class);
            next.putExtra("Enquiry", enquiryEntry);
            next.putExtra("OPTION",option);
            next.putExtras(new Bundle());
            startActivity(next);
        }
    }

    /**
     * Enters message selection mode: the action menu closes and hides, the green send button,
     * select-all row and bottom panels appear, and a new adapter shows the list with selection on.
     * selectedKids is not reset here.
     */
    public void createMessage(View view){
        if(enquiryEntryList!=null){
            floatingActionMenu.toggle(true);
            floatingActionMenu.setVisibility(View.GONE);
            sendMessage.setBackgroundResource(R.drawable.round_edge_button_green);
            sendMessage.setVisibility(View.VISIBLE);
            sendMessage.setText("SEND MESSAGE");
            infoTv.setText("Pick the recipients for sending SMS");
            infoTv.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
            messageAndDeleteLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,true);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsAdapter.setDeleted(false);
            leadsListView.setAdapter(leadsAdapter);
            isMessage = true;
        }

    }

    /**
     * Enters delete selection mode. It matches createMessage except for the red button, the
     * adapter marked as deleting, and isMessage set to false.
     */
    public void onClickDelete(View view) {
        if(enquiryEntryList!=null){
            floatingActionMenu.toggle(true);
            floatingActionMenu.setVisibility(View.GONE);
            sendMessage.setBackgroundResource(R.drawable.round_edged_button_red);
            sendMessage.setVisibility(View.VISIBLE);
            infoTv.setText("Pick the enquires to delete");
            sendMessage.setText("DELETE ENQUIRES");
            infoTv.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
            messageAndDeleteLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,true);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsAdapter.setDeleted(true);
            leadsListView.setAdapter(leadsAdapter);
            isMessage = false;
        }


    }

    /**
     * Called by the send button and by the options panel. For messages it goes to the template
     * list. For deletes it asks for confirmation first, and only the Delete button starts
     * deleteSelectedEnquiries. An empty selection only shows a toast.
     */
    public void sendMessage(View view) {
        if (isMessage){
            goToTemplateListActivity();
        }else{
            if (selectedKids!=null && selectedKids.size() > 0) {
              new AlertDialog.Builder(this)
                        .setTitle("Alert...")
                        .setMessage("Are you sure you want to delete these Enquiries ? It will delete selected Enquiries permanently")
                        .setCancelable(true)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            deleteSelectedEnquiries();
                            }
                        })
                                .show();
            }else {
                Toast.makeText(getApplicationContext(), "Please select the Enquiries", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Connectivity is checked before anything changes. isNext is set before the task starts,
     * because DeleteEnquiries calls onResume on success, and onResume rebuilds the list only while
     * isNext is true.
     */
    public void deleteSelectedEnquiries(){
              if (!checkNetworkConnection()) {
                    Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedKids!=null && selectedKids.size() > 0) {
                        isNext = true;
                        infoTv.setVisibility(View.GONE);
                        floatingActionMenu.setVisibility(View.VISIBLE);
                        sendMessage.setVisibility(View.GONE);
                        selectAllLayout.setVisibility(View.GONE);
                        messageAndDeleteLayout.setVisibility(View.GONE);
                        optionsLayout.setVisibility(View.GONE);
                        new DeleteEnquiries().execute();
                    }else {
                        Toast.makeText(getApplicationContext(), "Please select the Enquiries", Toast.LENGTH_SHORT).show();

                    }
                }
    }
    /**
     * Puts the objectId of every entry in the current list into a new selection and rebuilds the
     * adapter with its selection flag on. With an empty list it does nothing.
     */
    public void selectAll(){
        if(enquiryEntryList!=null && enquiryEntryList.size()>0){
            selectedKids = new ArrayList<>();
            for(EnquiryEntry enquiryEntry:enquiryEntryList){
                selectedKids.add(enquiryEntry.getEnquiryEntryObjectId());
            }
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,true,true);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsListView.setAdapter(leadsAdapter);
        }

    }

    /**
     * Empties the selection and rebuilds the adapter with its selection flag off, leaving the
     * screen in selection mode.
     */
    public void deselectAll(){
        if(enquiryEntryList!=null && enquiryEntryList.size()>0){
            selectedKids = new ArrayList<>();
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false,true);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsListView.setAdapter(leadsAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is rebuilt while the visitor tab is showing. On the first resume after onCreate,
        // isNext is false, so the list built in onCreate is not loaded a second time.
        if(visitorsLayout.getVisibility()!=View.VISIBLE){
            if (isNext  && enquiryEntryList != null){
                isNext = false;
                // Returning from another screen, or from a delete, always leaves selection mode
                // and clears the selected ids before the list is rebuilt.
                selectedKids = new ArrayList<>();
                floatingActionMenu.setVisibility(View.VISIBLE);
                sendMessage.setVisibility(View.GONE);
                infoTv.setVisibility(View.GONE);
                selectAllLayout.setVisibility(View.GONE);
                messageAndDeleteLayout.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.GONE);
                if (tagsList!=null){
                    // A filter picked in the filter dialog is applied again. Otherwise
                    // filterPosition picks the list to rebuild: 0 is all enquiries, 1 is status 1,
                    // and 2 is app referrals when any exist. Any other value indexes tagsList
                    // shifted by offset. For example, with offset 1 and filterPosition 3 this is
                    // tagsList.get(2).
                    if (activeFilter != null){
                        activeFilter.run();
                    }else if (filterPosition == 0){
                        loadDataToList();
                    }else if (filterPosition == 1){
                        filteredEnquiryListForAdmissions(1);
                    }else if (filterPosition == 2&&isAppReferEnquiry){
                        filteredEnquiryListForAppReference();
                    }else{
                        tagsList.get(filterPosition-offset).getTagListsObjectId();
                        filteredEnquiryList(tagsList.get(filterPosition-offset));
                    }
                }else{
                    // With no tag list at all, the full list is shown.
                    loadDataToList();
                }
            }
    }

    }

    /**
     * Passes the selected ids as a serializable list under "selectedKids". Every assignment of
     * selectedKids in this class creates an ArrayList, which makes the cast valid. The selection
     * panels are hidden and isNext is set, so the list is rebuilt on return.
     */
    private void goToTemplateListActivity() {
        if(selectedKids!=null && selectedKids.size()>0){
            isNext  = true;
            infoTv.setVisibility(View.GONE);
            floatingActionMenu.setVisibility(View.VISIBLE);
            sendMessage.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.GONE);
            messageAndDeleteLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            Intent next = new Intent(EnquiryLeadsActivity.this,TemplateListActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("selectedKids", (Serializable) selectedKids);
            next.putExtras(bundle);
            startActivity(next);
        }else{
            Toast.makeText(getApplicationContext(), "Please select the recipients", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the profile of the tapped entry, passed as the "Enquiry" extra, and sets isNext so the
     * list is rebuilt when the user comes back.
     */
    private void goToProfileActivity() {
        if(enquiryEntry!=null){
            isNext  = true;
            Intent next = new Intent(EnquiryLeadsActivity.this,LeadProfileActivity.class);
            next.putExtra("Enquiry", enquiryEntry);
            next.putExtras(new Bundle());
            startActivity(next);
        }
    }

    /**
     * Installs the list fetched by getLeadsList. A null list leaves the previous adapter in place.
     */
    public void callLeadsAdapter() {
        if (enquiryEntryList!=null){
            leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
            leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
            leadsListView.setAdapter(leadsAdapter);
        }
    }

    /**
     * Shows the school's visitors from the local database. When there are none, they are fetched
     * from Parse instead, and that task fills the list when it finishes.
     */
    public void setVisitorsList() {
        try {
            visitorList = DBUtil.getAllVisitor("schoolId", enquiryPreferences.getSchoolID());
            if (visitorList != null && visitorList.size() > 0) {
                visitorListAdapter = new VisitorListAdapter(getApplicationContext(), getLayoutInflater(), visitorList);
                visitorListView.setAdapter(visitorListAdapter);
            }else {
                new GetVisitorFromParse().execute();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the school's Visitor objects from Parse, stores each in the local database, and
     * reads the full local list back on the background thread. onPostExecute shows that list only
     * when it is non-empty, so after a failure any list already loaded stays on screen.
     */
    public class GetVisitorFromParse extends AsyncTask<ParseObject, ParseObject, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RefreshVisitorLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(ParseObject... parseObjects) {
            try {
                List<ParseObject> visitorObjects = ParseUtil.getParseObjects("Visitor", "schoolId", enquiryPreferences.getSchoolID());
                if (visitorObjects != null && visitorObjects.size() > 0) {
                    for (ParseObject parseObject : visitorObjects) {

                        DBUtil.createVisitorParse(parseObject);
                    }
                }
                visitorList = DBUtil.getAllVisitor("schoolId", enquiryPreferences.getSchoolID());
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            RefreshVisitorLayout.setRefreshing(false);
            if (visitorList != null && visitorList.size() > 0) {
                visitorListAdapter = new VisitorListAdapter(getApplicationContext(), getLayoutInflater(), visitorList);
                visitorListView.setAdapter(visitorListAdapter);
            }

        }
    }

    /**
     * Called by the adapter when a row's selection is toggled.
     */
    @Override
    public void setLeadObjectId(String leadObjectId) {
        addOrRemoveKid(leadObjectId);
    }

    /**
     * Toggles one id in the selection. Removing the last one leaves selection mode entirely; for
     * example, with [a] selected, tapping a gives an empty list and restores the plain list and
     * the action menu. A null selection is created holding just this id.
     */
    private void addOrRemoveKid(String leadObjectId) {
        if (selectedKids != null) {
            if (selectedKids.contains(leadObjectId)) {
                selectedKids.remove(leadObjectId);
                if (selectedKids.size() == 0){
                    selection = false;
                    floatingActionMenu.setVisibility(View.VISIBLE);
                    sendMessage.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    messageAndDeleteLayout.setVisibility(View.GONE);
                    optionsLayout.setVisibility(View.GONE);
                    leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
                    leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                    leadsListView.setAdapter(leadsAdapter);
                }
            } else {

                selectedKids.add(leadObjectId);
            }
        } else {
            selectedKids = new ArrayList<>();
            selectedKids.add(leadObjectId);
        }
        // Only clears the select-all tick: whenever the counts differ it shows as not all
        // selected. For example, with 3 entries all selected, unticking one gives 2 of 3, so the
        // tick goes off. Equal counts do not turn the tick back on.
        if (selectedKids.size()!= enquiryEntryList.size()){
            selectImage.setVisibility(View.GONE);
            unselectedImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a branch picker from the local schools, keeping the first school for each branch id
     * and deleting any later duplicate from the database. For example, [A on b1, B on b1, C on b2]
     * deletes B and offers A and C. The picker opens only when more than one branch remains.
     */
    public void showSchoolListForDirector() {

        ArrayList<String> schoolNames = new ArrayList<>();
        final List<School> schoolList = new ArrayList<>();
        final List<School> allList = new ArrayList<>();
        List<String> branchIds = new ArrayList<>();

        try {
            allList.addAll(DBUtil.getSchools());
            for(School school:allList){
                if(branchIds.contains(school.getBranchId())){
                    DBUtil.deleteSchool(school);
                }else{
                    branchIds.add(school.getBranchId());
                    schoolList.add(school);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < schoolList.size(); i++) {
            schoolNames.add(schoolList.get(i).getName());
        }
        if (schoolNames.size() > 1) {
            final Dialog alertDialog = new Dialog(this);
            View convertView = getLayoutInflater().inflate(R.layout.selection_item_list, null);
            alertDialog.setContentView(convertView);
            alertDialog.setTitle("Select Branch..");
            ListView lv = (ListView) convertView.findViewById(R.id.layout_list_school_list_LST_school);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, schoolNames.toArray(new String[schoolNames.size()]));
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    updateSchool(schoolList.get(i));
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Switches the screen to the chosen branch. It starts the question download, stores the
     * branch's name and id as the current school, reloads and sorts that school's entries,
     * rebuilds the tags, clears the active filter, selection and panels, and installs the new
     * list, or an empty one when the query gives null.
     */
    public void updateSchool(School selectedSchool) {
        new getEnquiryQuestions().execute();
        enquiryPreferences.setSchoolName(selectedSchool.getName());
        enquiryPreferences.setSchoolID(selectedSchool.getBranchId());
        headerName.setText(enquiryPreferences.getSchoolName());
        try {
            enquiryEntryList = new ArrayList<>();
            enquiryEntryList = DBUtil.getEnquiryEntryForGivenSchoolId(selectedSchool.getBranchId());
            getTagsList();
            if(enquiryEntryList!=null){

                for (int i = 0; i < enquiryEntryList.size()-1; i++) {
                    for (int j = 0; j < enquiryEntryList.size()- 1; j++) {

                        if (enquiryEntryList.get(j + 1) != null && enquiryEntryList.get(j + 1) != null) {
                            if(enquiryEntryList.get(j).getEnquiryEntryDate()==null)enquiryEntryList.get(j).setEnquiryEntryDate(enquiryEntryList.get(j).getEnquiryEntryCreatedAt());
                            if(enquiryEntryList.get(j+1).getEnquiryEntryDate()==null)enquiryEntryList.get(j+1).setEnquiryEntryDate(enquiryEntryList.get(j+1).getEnquiryEntryCreatedAt());
                            if (enquiryEntryList.get(j).getEnquiryEntryDate().before(enquiryEntryList.get(j + 1).getEnquiryEntryDate())) {
                                EnquiryEntry temp = enquiryEntryList.get(j);
                                enquiryEntryList.set(j, enquiryEntryList.get(j + 1));
                                enquiryEntryList.set(j + 1, temp);

                            }
                        }
                        if(enquiryEntryList.get(j).getEnquiryIsApp()){
                            isAppReferEnquiry = true;
                        }
                    }

                }
            }
            infoTv.setVisibility(View.GONE);
            activeFilter = null;
            optionsLayout.setVisibility(View.GONE);
            messageAndDeleteLayout.setVisibility(View.GONE);
            enquiryOptionsLayout.setVisibility(View.GONE);
            selectedKids = new ArrayList<>();
            if (enquiryEntryList!=null){
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }else {
                enquiryEntryList = new ArrayList<>();
                leadsAdapter = new LeadsAdapter(getApplicationContext(), getLayoutInflater(), enquiryEntryList,false);
                leadsAdapter.setOnItemClickListener(EnquiryLeadsActivity.this);
                leadsListView.setAdapter(leadsAdapter);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when there is an active network and it reports being connected.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Downloads the current school's enquiry questions behind a loader and stores each one
     * locally. When an update time is stored for the school, it is passed to the fetch; otherwise
     * null is passed. Errors are printed and the task still returns true.
     */
    private class getEnquiryQuestions extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                if(school!=null){
                    List<ParseObject> parseObjects;
                    if (enquiryPreferences.getLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID()) != null) {
                        parseObjects = ParseUtil.getEnquiryQuestions(school, enquiryPreferences.getLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID()));
                    } else {
                        parseObjects = ParseUtil.getEnquiryQuestions(school, null);
                    }

                    // The update time is recorded once the fetch returns, before the rows are
                    // stored.
                    enquiryPreferences.setLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID());

                    if(parseObjects!=null && parseObjects.size()>0){
                        for(ParseObject parseObject:parseObjects){
                            DBUtil.createEnquiryQuestionFromParse(parseObject);
                        }
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
        }
    }

    /**
     * Syncs reminders and notes for every local school's branch. Only reminders dated after the
     * current time are kept; new ones are stored and scheduled through ReminderManager, while ones
     * already stored are written again without being rescheduled. Every note fetched is stored.
     */
    private class getEnquiryReminderAndNotesList extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                try {
                    ArrayList<String> branchIds = new ArrayList<>();
                    List<School> schools = new ArrayList<>();
                    try {
                        schools = DBUtil.getSchools();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    for(int i=0;i<schools.size();i++){
                        branchIds.add(schools.get(i).getBranchId());
                    }
                    Calendar currentTime = Calendar.getInstance();
                    List<ParseObject> reminderObjects = ParseUtil.getParseObjects("EnquiryReminder","schoolId",branchIds);
                    if (reminderObjects!=null){
                        for(ParseObject parseObject : reminderObjects){
                            if(parseObject.getDate("reminderDateTime")!=null && parseObject.getDate("reminderDateTime").after(currentTime.getTime())){
                                EnquiryReminder enquiryReminder = DBUtil.getEnquiryReminderFromDB("objectId",parseObject.getObjectId());
                                if (enquiryReminder==null){
                                    enquiryReminder = DBUtil.createEnquiryReminderParse(parseObject);
                                    ReminderManager reminderManager = new ReminderManager(getApplicationContext());
                                    reminderManager.setReminder(enquiryReminder.getId(), getCalender(enquiryReminder.getReminderDateTime()),
                                            enquiryReminder.getEnquiryReminderTitle(), enquiryReminder.getEnquiryReminderBody(), 1);

                                }else {
                                    enquiryReminder = DBUtil.createEnquiryReminderParse(parseObject);
                                }
                            }
                        }
                    }

                    List<ParseObject> notesObjects = ParseUtil.getParseObjects("EnquiryNotes","schoolId",branchIds);
                    if (notesObjects!=null){
                        for(ParseObject parseObject : notesObjects){
                            DBUtil.createEnquiryNotesParse(parseObject);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        /**
         * Wraps a date in a Calendar in the default time zone, for ReminderManager.
         */
        private Calendar getCalender(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }
    }


    /**
     * Each edit lowercases the search text with the device locale and passes it to the current
     * adapter's filter. Because the adapter is replaced often, the filter always goes to whichever
     * adapter is installed at that moment.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString().toLowerCase(Locale.getDefault());
            leadsAdapter.filter(text);
        }
    }

    /**
     * Soft-deletes the selected enquiries. It builds one Parse object per id holding only the
     * objectId, the isDeleted flag and the deleting user, saves them all in one batch, and writes
     * each back to the local database. It then deletes the enquiries' tag-map rows, first on Parse
     * and then locally. If the batch save throws, nothing local changes and a toast asks the user
     * to retry.
     */
    public class DeleteEnquiries extends AsyncTask<Void, ParseObject, Boolean> {


        /**
         * Created along with the task, so it is bound to the activity instance that started the
         * delete.
         */
        private ProgressDialog dialog = new ProgressDialog(EnquiryLeadsActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

            List<ParseObject> deletedObjects = new ArrayList<>();
            List<EnquiryForTagMap> enquiryForTagsMapList = new ArrayList<>();
            if (selectedKids != null && selectedKids.size() > 0) {
                for(String enquiryId:selectedKids) {
                    ParseObject parseObject = new ParseObject("Enquiry");
                    parseObject.setObjectId(enquiryId);
                    parseObject.put("isDeleted",true);
                    parseObject.put("deletedBy",enquiryPreferences.getUserID());
                    deletedObjects.add(parseObject);
                    // Tag-map rows are gathered in the same pass over the ids, so they can be
                    // deleted once the enquiry save has succeeded.
                    List<EnquiryForTagMap> enquiryForTagMaps = DBUtil.getEnquiryForTagsMapFromDB("enquiryId",enquiryId);
                    if (enquiryForTagMaps!=null)enquiryForTagsMapList.addAll(enquiryForTagMaps);
                }
            }
                ParseObject.saveAll(deletedObjects);
                for(ParseObject parseObject : deletedObjects){

                    DBUtil.createEnquiryEntryFromParse(parseObject);
                }

                List<ParseObject> enquiryTagMapObjectsList = new ArrayList<>();
                if(enquiryForTagsMapList.size()>0){
                    for(EnquiryForTagMap enquiryForTagMap: enquiryForTagsMapList){
                        ParseObject parseObject = new ParseObject("EnquiryForTagMap");
                        parseObject.setObjectId(enquiryForTagMap.getEnquiryTagMapObjectId());
                        enquiryTagMapObjectsList.add(parseObject);
                    }

                    ParseObject.deleteAll(enquiryTagMapObjectsList);
                    for(ParseObject parseObject : enquiryTagMapObjectsList){
                        EnquiryForTagMap enquiryForTagMap = DBUtil.getEnquiryForTagMapFromDB("objectId",parseObject.getObjectId());
                        if(enquiryForTagMap != null){
                            DBUtil.deleteEnquiryForTagMap(enquiryForTagMap);
                        }
                    }



                }
                return true;
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dialog.dismiss();
            if(aBoolean){
                // On success, onResume is called directly to rebuild the list; this works because
                // deleteSelectedEnquiries set isNext before starting the task.
                onResume();
            }else{
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }

        }
    }
    }
