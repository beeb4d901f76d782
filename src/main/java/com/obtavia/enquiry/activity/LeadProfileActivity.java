/*
 * Displays a single school enquiry (a lead) and carries out the actions offered on it: editing,
 * notes, reminders, phone calls and emails to parents, status changes, moving the child into
 * admissions and then into a classroom, assigning staff, and deleting. onCreate works out which
 * enquiry to show from one of several intent extras. It then starts CustomEnquirySetUp, which
 * loads the server copy through the Parse SDK and, when it finishes, starts a follow-up-log sync
 * and a reminder sync; the reminder sync in turn starts a notes sync. The fields enquiryEntry,
 * enquiryObjectId and enquiryParseObject are shared across the activity and its background tasks,
 * which replace enquiryEntry with the freshly stored local record after a save and then call
 * updateLeadProfile to redraw. Three tabs switch between the custom-question details, a merged
 * reminders-and-notes list and the follow-up history, each read from the local database through
 * DBUtil.
 */
package com.obtavia.enquiry.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.EnquiryLogListAdapter;
import com.obtavia.enquiry.adapter.EnquiryProfileItemsAdapter;
import com.obtavia.enquiry.adapter.NotesListAdapter;
import com.obtavia.enquiry.adapter.ReminderAndNoteAdapter;
import com.obtavia.enquiry.data.DatabaseHelper;
import com.obtavia.enquiry.fragments.ReminderFragment;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryFollowupLog;
import com.obtavia.enquiry.model.EnquiryForTagMap;
import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.ReminderNoteObject;
import com.obtavia.enquiry.model.Teacher;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.tagview.OnTagClickListener;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Four handlers that take a View (onClickEdit, addNote, goToReminderActivity, onMoveToAdmission)
 * are also called with a null view from onCreate when the launching intent carries an OPTION
 * extra. A null view marks that programmatic call, and those handlers then skip toggling the
 * floating action menu.
 */
public class LeadProfileActivity extends AppCompatActivity {

    /**
     * Local database model of the lead being shown. It is set in onCreate and replaced later by
     * onResume after an edit, and after server saves by CustomEnquirySetUp, UpdateEnquiryStatus
     * and AssignTeacher. Most click handlers read it directly, so they expect one of the launch
     * paths to have found an enquiry.
     */
    private EnquiryEntry enquiryEntry;
    /**
     * Server copies loaded by CustomEnquirySetUp. UpdateEnquiryStatus and AssignTeacher write
     * through enquiryParseObject and report failure while it is still null. childAdditionalDetails
     * is fetched only when at least one question targets the ChildAdditionalDetails table.
     */
    private ParseObject enquiryParseObject, childAdditionalDetails;
    private EnquiryPreferences enquiryPreferences;
    private List<EnquiryQuestions> enquiryQuestionsList;
    /**
     * parents holds the Parent rows of the enquiry's family, fetched by CustomEnquirySetUp and
     * handed to the custom edit form. classroomList is filled by AdmissionsToClassroom with the
     * school's non-deleted classrooms and read by showClassList, whose pick positions index it
     * directly.
     */
    private List<ParseObject> parents, classroomList;
    /**
     * One loader is shared by several tasks. MoveToAdmission shows it and, on success, leaves it
     * open for UpdateEnquiryStatus, so the status and assignment tasks show it only when it is not
     * already showing.
     */
    private PageLoader progressDialog;
    private ReminderAndNoteAdapter reminderAndNoteAdapter;
    private EnquiryProfileItemsAdapter enquiryProfileItemsAdapter;
    private NotesListAdapter notesListAdapter;
    private EnquiryLogListAdapter enquiryLogListAdapter;
    private ListView reminderNoteListView, detailsListView, enquiryLogListView;
    public TextView headerName, optionOneTv, optionTwoTv, optionThreeTv, enquiryDateTv;
    public TextView kidName, gender, dateOfBarth, fatherName, fatherMobile, fatherEmail, motherName, motherMobile, motherEmail, guardianName,
            guardianMobile, guardianEmail, admissionYear, admissionClass, source, statusTv, additionalNote;
    private ImageButton leftButton;
    private ParseObject kidObject, classroomObject;
    private LinearLayout statusLayout, assignLayout;
    private FloatingActionButton admissionsButton, deleteButton;
    private FloatingActionMenu floatingActionMenu;
    private ScrollView detailsLayout;
    private AppCompatSpinner statusSpinner;
    private ArrayAdapter spinnerAdapter;
    /**
     * Labels backing the status spinner, built by getStatusList with the enquiry's current status
     * first; spinner positions index into this list.
     */
    private List statusList;
    private List<EnquiryReminder> enquiryReminderList;
    private List<ReminderNoteObject> reminderNoteObjectList;
    public TextView teacherTv;
    /**
     * Static, so each onCreate reassigns them to the current activity's views; the sync tasks
     * check them for null before stopping the refresh indicator.
     */
    private static SwipeRefreshLayout reminderNoteRefreshLayout, historyRefreshLayout;
    /**
     * Set when an edit form is launched. onResume reloads the entry from the local database once
     * and clears the flag, so returning from other screens skips the reload.
     */
    private boolean isEdit = false;
    /**
     * Shared with getCallDetails. callParent sets nextCallLog to true and stores the dialled
     * number. The call-log walk runs only while the flag is true and clears it once a matching
     * call is saved or the log runs out.
     */
    private boolean nextCallLog = true;
    private String selectedPhoneNumber;
    /**
     * One display item per custom enquiry question, appended by CustomEnquirySetUp and shown
     * through EnquiryProfileItemsAdapter in the details list.
     */
    private List<CustomEnquiryObject> customEnquiryObjectList = new ArrayList<>();
    private List<EnquiryNotes> enquiryNotesList;
    private List<EnquiryFollowupLog> enquiryFollowupLogList;
    private FrameLayout fragmentContainer;
    private RelativeLayout contentLayout;
    /**
     * Server object id of the enquiry. It can be set from the objectId extra before any local
     * record exists, which lets CustomEnquirySetUp and the sync tasks query the server even when
     * the local lookup returned nothing.
     */
    private String enquiryObjectId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_profile);
        // Runs before any other DBUtil call in this method, so the reads below go through a helper
        // bound to this application's context.
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);

        kidName = findViewById(R.id.kidNameTV);
        gender = findViewById(R.id.genderTv);
        dateOfBarth = findViewById(R.id.dateOfBarthTv);
        fatherName = findViewById(R.id.fatherNameTv);
        fatherMobile = findViewById(R.id.fatherMobileTv);
        fatherEmail = findViewById(R.id.fatherEmailTv);
        motherName = findViewById(R.id.motherNameTv);
        motherMobile = findViewById(R.id.motherMobileTv);
        motherEmail = findViewById(R.id.motherEmailTv);
        guardianName = findViewById(R.id.guardianNameTv);
        guardianMobile = findViewById(R.id.guardianMobileTv);
        guardianEmail = findViewById(R.id.guardianEmailTv);
        admissionYear = findViewById(R.id.admissionYearTv);
        admissionClass = findViewById(R.id.classNameTv);
        source = findViewById(R.id.sourceTv);
        statusTv = findViewById(R.id.statusTv);
        additionalNote = findViewById(R.id.additionalNoteTv);
        statusLayout = findViewById(R.id.statusLayout);
        optionOneTv = findViewById(R.id.option_one);
        optionTwoTv = findViewById(R.id.option_two);
        optionThreeTv = findViewById(R.id.option_three);
        enquiryDateTv = findViewById(R.id.enquiryDateTv);
        detailsLayout = findViewById(R.id.detailsLayout);
        reminderNoteListView = findViewById(R.id.remindersList);
        enquiryLogListView = findViewById(R.id.noteList);
        contentLayout = findViewById(R.id.contentLayout);
        fragmentContainer = findViewById(R.id.reminderFragmentContainer);
        deleteButton = findViewById(R.id.menu_item_delete);
        detailsListView = findViewById(R.id.detailsListView);

        assignLayout = findViewById(R.id.assignLayout);
        teacherTv = findViewById(R.id.teacherTv);

        leftButton = findViewById(R.id.leftButton);
        leftButton.setImageResource(R.drawable.backward_white);
        statusSpinner = findViewById(R.id.spinner);

        floatingActionMenu = findViewById(R.id.menu);
        floatingActionMenu.setClosedOnTouchOutside(true);
        floatingActionMenu.setVisibility(View.VISIBLE);
        admissionsButton = findViewById(R.id.menu_item_admissions);

        reminderNoteRefreshLayout = findViewById(R.id.reminderRefreshLayout);
        historyRefreshLayout = findViewById(R.id.notesRefreshLayout);

        // The reminder and history views start hidden; each launch path below picks which tab to
        // reveal.
        reminderNoteRefreshLayout.setVisibility(View.GONE);
        historyRefreshLayout.setVisibility(View.GONE);

        progressDialog = new PageLoader(LeadProfileActivity.this, "Loading...");

        headerName = findViewById(R.id.headername);
        headerName.setText("LEAD PROFILE");

        reminderNoteListView.setVisibility(View.GONE);
        enquiryLogListView.setVisibility(View.GONE);

        // First launch path: a serialized EnquiryEntry under "Enquiry" is used as passed, without
        // reloading from the database, and its question list comes from the school id in
        // preferences. An absent extras bundle throws here and is only printed, leaving the later
        // paths to try.
        try {
            Bundle bundle = getIntent().getExtras();
            Serializable enquiry = bundle.getSerializable("Enquiry");
            if (enquiry != null) {
                enquiryEntry = (EnquiryEntry) enquiry;
                enquiryObjectId = enquiryEntry.getEnquiryEntryObjectId();
                enquiryQuestionsList = DBUtil.getEnquiryQuestionsFroSchool(enquiryPreferences.getSchoolID());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Second launch path: an "objectId" extra overrides the first one and reloads the entry
        // from the local database by server id, taking the question list from the entry's own
        // school. A TASK_ID extra, with or without objectId, opens the reminders-and-notes tab.
        try {
            Bundle bundle = getIntent().getExtras();
            String enquiryObjectIdTransfer = bundle.getString("objectId");
            if (enquiryObjectIdTransfer != null) {
                enquiryObjectId = enquiryObjectIdTransfer;
                enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryObjectId);
                if (enquiryEntry != null) {
                    updateLeadProfile();
                    enquiryQuestionsList = DBUtil.getEnquiryQuestionsFroSchool(enquiryEntry.getEnquiryEntrySchoolId());
                }
            }
            String taskID = bundle.getString("TASK_ID");
            if (taskID != null) {
                clearOptionBar();
                optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
                optionTwoTv.setTextColor(getResources().getColor(R.color.white));
                reminderNoteListView.setVisibility(View.VISIBLE);
                reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Third launch path, tried only when neither extra named an enquiry. The integer "id"
        // extra (default 0) is a local row id. With CALL_LOG set it is an EnquiryEntry row;
        // otherwise it is an EnquiryReminder row whose enquiry id leads to the entry.
        if (enquiryEntry == null && enquiryObjectId == null) {
            try {
                int enquiryId = getIntent().getIntExtra("id", 0);
                if (getIntent().getBooleanExtra("CALL_LOG", false)) {
                    List<EnquiryEntry> enquiryEntryList;
                    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(getApplicationContext());
                    databaseHelper.getEnquiryEntryDao();
                    enquiryEntryList = databaseHelper.getEnquiryEntryDao().queryForEq("id", enquiryId);
                    if (enquiryEntryList != null && enquiryEntryList.size() > 0) {
                        enquiryEntry = enquiryEntryList.get(0);
                    }
                    if (enquiryEntry != null) {
                        updateLeadProfile();
                        updateReminderAndNotes();
                        clearOptionBar();
                        // Unlike option one in onClickOption, this path reveals the fixed
                        // detailsLayout rather than the custom-question list.
                        reminderNoteRefreshLayout.setVisibility(View.GONE);
                        historyRefreshLayout.setVisibility(View.GONE);
                        optionOneTv.setBackgroundResource(R.drawable.option_bar_left);
                        optionOneTv.setTextColor(getResources().getColor(R.color.white));
                        detailsLayout.setVisibility(View.VISIBLE);
                    } else {
                        // A call-log launch whose row no longer exists closes the screen at once.
                        finish();
                    }
                } else {
                    DBUtil.updateDatabaseHelper(LeadProfileActivity.this);
                    EnquiryReminder enquiryReminder = DBUtil.getReminder(enquiryId);
                    if (enquiryReminder != null) {
                        enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryReminder.getReminderEnquiryId());
                        updateLeadProfile();
                        updateReminderAndNotes();
                        clearOptionBar();
                        optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
                        optionTwoTv.setTextColor(getResources().getColor(R.color.white));
                        reminderNoteListView.setVisibility(View.VISIBLE);
                        reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
                    }
                }
                enquiryQuestionsList = DBUtil.getEnquiryQuestionsFroSchool(enquiryEntry.getEnquiryEntrySchoolId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        optionOneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOption(view);
            }
        });
        // Passes optionTwoTv instead of the clicked view; both carry the option_two id, so
        // onClickOption takes the same branch.
        optionTwoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOption(optionTwoTv);
            }
        });
        optionThreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOption(view);
            }
        });

        // Each parent number opens a confirmation that dials through callParentWithOutLog, so
        // calls started here are not recorded in the follow-up log. The try covers taps made while
        // no entry is loaded.
        fatherMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showCallConfirmationDialog(enquiryEntry.getEnquiryEntryFatherMobile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        motherMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showCallConfirmationDialog(enquiryEntry.getEnquiryEntryMotherMobile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        guardianMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showCallConfirmationDialog(enquiryEntry.getEnquiryEntryGuardianMobile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Email taps open a mail client addressed to that parent; see emailParent.
        fatherEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailParent(enquiryEntry.getEnquiryEntryFatherEmail());
            }
        });
        motherEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailParent(enquiryEntry.getEnquiryEntryMotherEmail());
            }
        });
        guardianEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailParent(enquiryEntry.getEnquiryEntryGuardianEmail());
            }
        });

        // Receives the "REMINDER_FRAGMENT" local broadcast that closes the reminder overlay opened
        // by goToReminderActivity; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReminderReceiver, new IntentFilter("REMINDER_FRAGMENT"));

        // Pull-to-refresh on the reminders tab syncs reminders, which then chains the notes sync;
        // getEnquiryNoteList stops the spinner and rebuilds the list.
        reminderNoteRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reminderNoteRefreshLayout.setRefreshing(true);
                new getEnquiryReminderList().execute();
            }
        });
        // Runs on the thread pool rather than the default serial executor, so the history refresh
        // does not wait behind other AsyncTasks from this screen. Passing true makes it rebuild
        // the history list when done.
        historyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                historyRefreshLayout.setRefreshing(true);
                new getEnquiryFollowupList(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // An optional OPTION extra jumps straight to an action. When the extra is absent, the
        // switch throws on null, which is caught and printed, and unknown values match no case.
        // These actions run before CustomEnquirySetUp has loaded the server objects, so EDIT sends
        // null server ids to the form.
        try {
            String option = getIntent().getStringExtra("OPTION");
            switch (option) {
                case "EDIT":
                    onClickEdit(null);
                    break;
                case "NOTE":
                    addNote(null);
                    break;
                case "REMINDER":
                    goToReminderActivity(null);
                    break;
                case "ADMISSIONS":
                    onMoveToAdmission(null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Started last, after the entry has been resolved; its completion starts the follow-up and
        // reminder syncs.
        new CustomEnquirySetUp().execute();
    }

    /**
     * Selects one of the three tabs. clearOptionBar first hides all content and resets the tab
     * styles, then the matching case highlights its tab and shows its view. Tabs two and three
     * also reload their list from the local database, with no network call.
     */
    public void onClickOption(View view) {
        clearOptionBar();
        switch (view.getId()) {
            case R.id.option_one:
                reminderNoteRefreshLayout.setVisibility(View.GONE);
                historyRefreshLayout.setVisibility(View.GONE);
                optionOneTv.setBackgroundResource(R.drawable.option_bar_left);
                optionOneTv.setTextColor(getResources().getColor(R.color.white));
                // Option one shows the custom-question list, not the fixed detailsLayout that the
                // call-log launch path uses.
                detailsLayout.setVisibility(View.GONE);
                detailsListView.setVisibility(View.VISIBLE);
                break;
            case R.id.option_two:
                reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
                historyRefreshLayout.setVisibility(View.GONE);
                optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
                optionTwoTv.setTextColor(getResources().getColor(R.color.white));

                reminderNoteListView.setVisibility(View.VISIBLE);
                updateReminderAndNotes();
                break;
            case R.id.option_three:
                reminderNoteRefreshLayout.setVisibility(View.GONE);
                historyRefreshLayout.setVisibility(View.VISIBLE);
                optionThreeTv.setBackgroundResource(R.drawable.option_bar_right);
                optionThreeTv.setTextColor(getResources().getColor(R.color.white));

                enquiryLogListView.setVisibility(View.VISIBLE);
                updateHistory();
                break;
        }
    }

    /**
     * Returns the tab bar to its neutral state. Passing 0 removes the background drawable or makes
     * the background colour transparent, and the three labels go back to the default text colour;
     * callers then highlight a single tab.
     */
    public void clearOptionBar() {
        detailsLayout.setVisibility(View.GONE);
        reminderNoteListView.setVisibility(View.GONE);
        enquiryLogListView.setVisibility(View.GONE);
        detailsListView.setVisibility(View.GONE);
        reminderNoteRefreshLayout.setVisibility(View.GONE);
        historyRefreshLayout.setVisibility(View.GONE);

        optionOneTv.setBackgroundResource(0);
        optionTwoTv.setBackgroundColor(0);
        optionThreeTv.setBackgroundResource(0);

        optionOneTv.setTextColor(getResources().getColor(R.color.text_color));
        optionTwoTv.setTextColor(getResources().getColor(R.color.text_color));
        optionThreeTv.setTextColor(getResources().getColor(R.color.text_color));
    }

    /**
     * Runs after onCreate and on each return to this screen, for example from NoteActivity or an
     * edit form, so both lists are rebuilt from whatever the local database now holds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateReminderAndNotes();
        updateHistory();
        // Runs only after an edit was launched: the entry is reloaded by its server id and the
        // header is redrawn. The flag is cleared first so later resumes skip this.
        if (isEdit) {
            isEdit = false;
            try {
                enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId", enquiryEntry.getEnquiryEntryObjectId());
                updateLeadProfile();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReminderReceiver);
        super.onDestroy();
    }

    public void leftButtonClicked(View view) {
        finish();
    }


    /**
     * Builds the staff picker. It lists first the centre heads whose school id matches the one in
     * preferences, then every director regardless of school. teacherNames is filled in the same
     * order, so a list position picks the same Teacher from teachersToShow. For teachers [A:
     * centre head of this school, B: director, C: centre head of another school] the list shows A
     * then B. With no match, no dialog opens.
     */
    public void assignToTeacher(View view) {
        floatingActionMenu.toggle(true);
        try {
            List teacherNames = new ArrayList();
            List<Teacher> teachersToShow = new ArrayList<>();
            List<Teacher> teacherList = DBUtil.getTeachersFromDB();
            if (teacherList != null) {

                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.CENTERHEAD && teacher.getSchoolID().equals(enquiryPreferences.getSchoolID())) {
                        teachersToShow.add(teacher);
                    }
                }
                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.DIRECTOR) {
                        teachersToShow.add(teacher);
                    }
                }

                if (teacherList.size() > 0) {
                    for (Teacher teacher : teachersToShow) {
                        teacherNames.add(teacher.getName());
                    }
                }
            }
            if (teacherNames != null && teacherNames.size() > 0) {
                Dialog openDialog = new Dialog(LeadProfileActivity.this);
                LayoutInflater li = getLayoutInflater();
                View layout = li.inflate(R.layout.selection_item_list, null);
                openDialog.setContentView(layout);
                TextView title = layout.findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText("Select Teacher");

                ListView list = (ListView) layout.findViewById(R.id.layout_list_school_list_LST_school);
                ArrayAdapter arrayAdapter = new ArrayAdapter(LeadProfileActivity.this, android.R.layout.simple_list_item_1, teacherNames.toArray(new String[teacherNames.size()]));
                list.setAdapter(arrayAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Teacher teacher = teachersToShow.get(position);
                        // The assignment is saved in the background; see AssignTeacher.
                        new AssignTeacher(teacher.getObjectId()).execute();
                        openDialog.dismiss();
                    }
                });

                openDialog.show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one stored field into display form according to the question's data type string. It
     * writes into the given item and returns that same item. Unknown types leave the item
     * unchanged.
     */
    public CustomEnquiryObject getValue(CustomEnquiryObject customEnquiryObject, EnquiryQuestions enquiryQuestions, ParseObject parseObject) {
        String dataType = enquiryQuestions.getDataType();
        switch (dataType) {
            case "BOOLEAN":
            case "BOOL":
                // Parse's getBoolean yields false for an absent field, so a question never
                // answered shows "No".
                if (parseObject.getBoolean(enquiryQuestions.getDatabaseFieldName())) {
                    customEnquiryObject.answerText = "Yes";
                } else {
                    customEnquiryObject.answerText = "No";
                }
                break;
            case "STRING":
                customEnquiryObject.answerText = parseObject.getString(enquiryQuestions.getDatabaseFieldName());
                // An empty string answer gets a default from the question type: comment-on-yes
                // questions show "No" and comment-on-no questions show "Yes". Other types stay
                // empty or null.
                if ((customEnquiryObject.answerText == null) || (customEnquiryObject.answerText.length() == 0)){
                    if (enquiryQuestions.getQuestionType() == Constants.QUESTION_YES_NO_COMMENT_ON_YES) {
                        customEnquiryObject.answerText = "No";
                    } else if (enquiryQuestions.getQuestionType() == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
                        customEnquiryObject.answerText = "Yes";
                    }
                }
                break;
            case "NUMBER":
                // getInt gives 0 for an absent field, so an unanswered number shows "0".
                customEnquiryObject.answerText = parseObject.getInt(enquiryQuestions.getDatabaseFieldName()) + "";
                break;
            case "DATE":
                // Dates go into answerDate only; answerText is left as it was.
                customEnquiryObject.answerDate = parseObject.getDate(enquiryQuestions.getDatabaseFieldName());
                break;
            // The raw list is kept as the choices, and answerText joins its non-empty entries with
            // ", ". For ["A", "", null, "B"] the text is "A, B". If every entry is empty,
            // answerText is not set.
            case "ARRAY":
                customEnquiryObject.answerChoices = parseObject.getList(enquiryQuestions.getDatabaseFieldName());
                List<String> strings = parseObject.getList(enquiryQuestions.getDatabaseFieldName());
                if ((strings != null) && (strings.size() > 0)) {
                    StringBuilder stringBuilder = null;
                    for (String string : strings) {
                        if (string != null && string.length() > 0) {
                            if (stringBuilder == null) {
                                stringBuilder = new StringBuilder(string);
                            } else {
                                stringBuilder.append(", ").append(string);
                            }
                        }
                    }
                    if (stringBuilder != null) {
                        customEnquiryObject.answerText = stringBuilder.toString();
                    }
                }
                break;
            case "FILE":
                customEnquiryObject.parseFile = parseObject.getParseFile(enquiryQuestions.getDatabaseFieldName());
                break;
        }
        return customEnquiryObject;
    }

    /**
     * Copies the current entry onto the header views and rebuilds the status controls and the
     * assigned-teacher row. It does nothing while enquiryEntry is null. It is called after status
     * and assignment saves so the screen matches the stored record.
     */
    public void updateLeadProfile() {
        if (enquiryEntry != null) {
            // Keeps the id used by the sync tasks in step with whichever entry is now shown.
            enquiryObjectId = enquiryEntry.getEnquiryEntryObjectId();
            kidName.setText(enquiryEntry.getEnquiryEntryKidName());
            gender.setText(enquiryEntry.getEnquiryEntryGender());
            Date dob = enquiryEntry.getEnquiryEntryDob();
            if (dob != null) {
                displayDateOfBirth(dob);
            }

            fatherName.setText(enquiryEntry.getEnquiryEntryFatherName());
            fatherMobile.setText(enquiryEntry.getEnquiryEntryFatherMobile());
            fatherEmail.setText(enquiryEntry.getEnquiryEntryFatherEmail());
            motherName.setText(enquiryEntry.getEnquiryEntryMotherName());
            motherMobile.setText(enquiryEntry.getEnquiryEntryMotherMobile());
            motherEmail.setText(enquiryEntry.getEnquiryEntryMotherEmail());
            guardianName.setText(enquiryEntry.getEnquiryEntryGuardianName());
            guardianMobile.setText(enquiryEntry.getEnquiryEntryGuardianMobile());
            guardianEmail.setText(enquiryEntry.getEnquiryEntryGuardianEmail());
            admissionYear.setText(enquiryEntry.getEnquiryEntryAdmissionYear());
            // Joins the non-empty class names with ", "; for example, ["Nursery", "", "LKG"] gives
            // "Nursery, LKG". The view is cleared only when the array has entries, so an empty
            // array leaves the earlier text.
            if (((enquiryEntry.getEnquiryFor() != null) && (enquiryEntry.getEnquiryFor().length > 0))) {
                String[] stringValues = enquiryEntry.getEnquiryFor();
                admissionClass.setText("");
                for (String string : stringValues) {
                    if (string != null && string.length() > 0) {
                        if (admissionClass.getText().toString().length() > 0) {
                            admissionClass.append(", ");
                        }
                        admissionClass.append(string);
                    }
                }
            }
            source.setText(enquiryEntry.getEnquiryEntrySource());
            additionalNote.setText(enquiryEntry.getEnquiryEntryAdditionalNote());
            // Falls back to the record's creation time when no enquiry date was entered.
            if (enquiryEntry.getEnquiryEntryDate() != null) {
                displayEnquiryDate(enquiryEntry.getEnquiryEntryDate());
            } else {
                displayEnquiryDate(enquiryEntry.getEnquiryEntryCreatedAt());
            }

            // Once the status is past Enquiry, the delete action is hidden; nothing here shows it
            // again.
            if (enquiryEntry.getEnquiryEntryStatus() > 0) {
                deleteButton.setVisibility(View.GONE);
            }
            try {
                // Admitted (1) gets a fixed label, and the admissions button becomes "Move to
                // classroom", which onMoveToAdmission routes to AdmissionsToClassroom. Any other
                // status gets the editable spinner.
                if (enquiryEntry.getEnquiryEntryStatus() == 1) {
                    statusLayout.setVisibility(View.VISIBLE);
                    statusTv.setVisibility(View.VISIBLE);
                    statusTv.setText("Admission taken");
                    admissionsButton.setLabelText("Move to classroom");
                    statusSpinner.setVisibility(View.GONE);
                } else {
                    statusLayout.setVisibility(View.VISIBLE);
                    statusTv.setVisibility(View.GONE);
                    statusSpinner.setVisibility(View.VISIBLE);
                    statusList = getStatusList(enquiryEntry.getEnquiryEntryStatus());
                    spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_text_view, statusList);
                    spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_custom);
                    statusSpinner.setAdapter(spinnerAdapter);
                    // Setting an adapter makes the spinner report its first item as selected.
                    // Because getStatusList puts the current status first, that first report
                    // matches the stored status and is ignored. With status 5 the list starts
                    // [Warm, Enquiry, ...]: the initial "Warm" maps to 5 and nothing happens,
                    // while picking "Hot" maps to 6 and calls changeEnquiryState("Hot").
                    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (enquiryEntry.getEnquiryEntryStatus() != getStatusFromState((String) statusList.get(position))) {
                                changeEnquiryState((String) statusList.get(position));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while building the status controls hides the whole status row.
                e.printStackTrace();
                statusLayout.setVisibility(View.GONE);
            }

            // Hidden first, so a cleared assignment, or a teacher not in the local database,
            // leaves no stale name showing.
            assignLayout.setVisibility(View.GONE);
            if (enquiryEntry.getAssignedTo() != null && enquiryEntry.getAssignedTo().length() > 0) {
                try {
                    Teacher teacher = DBUtil.getTeacherFromDB("objectId", enquiryEntry.getAssignedTo());
                    if (teacher != null) {
                        assignLayout.setVisibility(View.VISIBLE);
                        teacherTv.setText(teacher.getName());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists every status label with the current one first and the rest in their fixed order,
     * skipping the duplicate. For status 3 it returns [Waitlisted, Enquiry, Admitted, Rejected,
     * Cold, Warm, Hot, Lost]. Status 0, or any value outside 1 to 7, puts Enquiry first.
     */
    public List<String> getStatusList(int status) {
        List<String> stringList = new ArrayList<>();
        String[] strings = new String[]{"Enquiry", "Admitted", "Rejected", "Waitlisted", "Cold", "Warm", "Hot", "Lost"};
        if (status == 1) {
            stringList.add("Admitted");
        } else if (status == 2) {
            stringList.add("Rejected");
        } else if (status == 3) {
            stringList.add("Waitlisted");
        } else if (status == 4) {
            stringList.add("Cold");
        } else if (status == 5) {
            stringList.add("Warm");
        } else if (status == 6) {
            stringList.add("Hot");
        } else if (status == 7) {
            stringList.add("Lost");
        } else {
            stringList.add("Enquiry");
        }
        for (String string : strings) {
            if (!stringList.contains(string)) {
                stringList.add(string);
            }
        }
        return stringList;
    }

    /**
     * Inverse of getStatus, case-insensitive; "Enquiry" and any unknown label map to 0.
     */
    public int getStatusFromState(String status) {
        if (status.equalsIgnoreCase("Admitted")) {
            return 1;
        } else if (status.equalsIgnoreCase("Rejected")) {
            return 2;
        } else if (status.equalsIgnoreCase("Waitlisted")) {
            return 3;
        } else if (status.equalsIgnoreCase("Cold")) {
            return 4;
        } else if (status.equalsIgnoreCase("Warm")) {
            return 5;
        } else if (status.equalsIgnoreCase("Hot")) {
            return 6;
        } else if (status.equalsIgnoreCase("Lost")) {
            return 7;
        }
        return 0;
    }

    /**
     * Label for a status code, the same as the first element that getStatusList returns for it.
     */
    public String getStatus(int statusInt) {
        List<String> stringList = new ArrayList<>();
        if (statusInt == 1) {
            stringList.add("Admitted");
        } else if (statusInt == 2) {
            stringList.add("Rejected");
        } else if (statusInt == 3) {
            stringList.add("Waitlisted");
        } else if (statusInt == 4) {
            stringList.add("Cold");
        } else if (statusInt == 5) {
            stringList.add("Warm");
        } else if (statusInt == 6) {
            stringList.add("Hot");
        } else if (statusInt == 7) {
            stringList.add("Lost");
        } else {
            stringList.add("Enquiry");
        }
        return stringList.get(0);
    }

    /**
     * Builds the system note text "<old label> to <new label>", for example "Warm to Hot".
     * Admitted needs confirmation and runs MoveToAdmission, which creates the child and parent
     * records before updateStatus saves the status. Lost first asks for reasons. Every other label
     * is saved directly.
     */
    public void changeEnquiryState(String status) {
        String message = getStatus(enquiryEntry.getEnquiryEntryStatus()) + " to " + status;
        if ((getStatusFromState(status) == 1)) {
            new AlertDialog.Builder(LeadProfileActivity.this).setTitle("Sure!!")
                    .setMessage("Are you sure, you want to move this enquiry to Admissions")
                    .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new MoveToAdmission().execute();
                    dialogInterface.dismiss();
                }
            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }else if ((getStatusFromState(status) == 7)) {
            showReasonForLost(message, 7);
        }else {
            new UpdateEnquiryStatus(message, getStatusFromState(status)).execute();
        }
    }

    /**
     * Bottom sheet that collects one or more reasons before saving the Lost status. It cannot be
     * dismissed by tapping outside, so the user has to choose save or cancel.
     */
    public void showReasonForLost(String message, int status){
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(LeadProfileActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.enquiry_lost_layout, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(false);
        final TagView tagGroup= sheetView.findViewById(R.id.tag_view);
        final Button save= sheetView.findViewById(R.id.save_lost_reason);
        final Button cancel= sheetView.findViewById(R.id.cancel);

        final List<String> reason= new ArrayList<>();
        reason.add("Pricing");reason.add("Distance");reason.add("Infrastructure");
        reason.add("Curriculum");reason.add("Timings");reason.add("Safety");reason.add("Others");


        final List<String> selectedReason= new ArrayList<>();
        addTags(tagGroup,reason,null);
        mBottomSheetDialog.show();

        // Each tap toggles the reason in selectedReason and redraws all tags to show the new
        // selection.
        tagGroup.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {
                if(selectedReason.contains(tag.text)){
                    selectedReason.remove(tag.text);
                }else{
                    selectedReason.add(tag.text);
                }
                addTags(tagGroup,reason,selectedReason);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedReason.size()==0){
                    Toast.makeText(LeadProfileActivity.this,"Please select a reason",Toast.LENGTH_SHORT).show();
                }else {
                    // Appends the reasons in the order they were tapped, comma-separated. Message
                    // "Warm to Lost" with Pricing then Distance gives "Warm to Lost due to
                    // Pricing, Distance". The reasons list itself is also saved on the enquiry.
                    StringBuilder reason= new StringBuilder();
                    reason.append(message);
                    reason.append(" due to");
                    for (int i=0;i<selectedReason.size();i++){
                        reason.append(" ");
                        reason.append(selectedReason.get(i));
                        if(i!=selectedReason.size()-1){
                            reason.append(",");
                        }
                    }
                    mBottomSheetDialog.dismiss();
                    new UpdateEnquiryStatus(reason.toString(), 7,selectedReason).execute();
                }
            }
        });

        // Cancelling redraws the profile, which rebuilds the spinner so it shows the stored status
        // again instead of "Lost".
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                updateLeadProfile();
            }
        });
    }

    /**
     * Clears and re-adds every tag. Tags named in selectedtags are drawn black with white text and
     * the rest white with black text; a null selection draws all of them as unselected.
     */
    private void addTags(TagView tagGroup, List<String> alltags,List<String> selectedtags){
        tagGroup.removeAllTags();
        for( String tag : alltags ){
            Tag newTag=new Tag(tag);
            newTag.radius = 10f;
            newTag.layoutBorderSize = 1f;
            newTag.tagTextSize = 16f;
            newTag.layoutBorderColor = getResources().getColor(R.color.black);
            if(selectedtags!=null && selectedtags.contains(tag)){
                newTag.layoutColor = getResources().getColor(R.color.black);
                newTag.tagTextColor=getResources().getColor(R.color.white);
            }else {
                newTag.layoutColor =getResources().getColor(R.color.white);
                newTag.tagTextColor = getResources().getColor(R.color.black);
            }
            tagGroup.addTag(newTag);
        }
    }

    /**
     * Expects the clicked view's tag to hold a CustomEnquiryObject. Image uploads open in an
     * in-app dialog that Glide loads from the file URL, and document uploads go to an external
     * viewer. Other question types, or items with no file, do nothing.
     */
    public void onClickViewDocument(View view) {
        CustomEnquiryObject customEnquiryObject = (CustomEnquiryObject) view.getTag();
        if (customEnquiryObject.parseFile != null) {
            if (customEnquiryObject.questionType == Constants.QUESTION_UPLOAD_IMAGE) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.image_dialog_layout);
                ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
                Glide.with(LeadProfileActivity.this)
                        .load(customEnquiryObject.parseFile.getUrl())
                        .into(imageView);
                dialog.show();
            } else if (customEnquiryObject.questionType == Constants.QUESTION_UPLOAD_DOCUMENT) {
                gotoWebView(customEnquiryObject.parseFile.getUrl());
            }
        }
    }

    /**
     * Opens the URL with whichever app handles ACTION_VIEW for it.
     */
    public void gotoWebView(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    /**
     * Watches the call state after callParent so the finished call can be looked up in the call
     * log. The flag pairs an OFFHOOK with the next IDLE.
     */
    private class PhoneCallListener extends PhoneStateListener {

        private boolean isPhoneCalling = false;

        String LOG_TAG = "LOGGING 123";

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {

            // Ringing is only logged.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOG_TAG, "RINGING, number: " + phoneNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOG_TAG, "OFFHOOK");

                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // idle is also reported initially, so only react after an OFFHOOK state
                Log.i(LOG_TAG, "IDLE");

                if (isPhoneCalling) {

                    isPhoneCalling = false;

                    // The one-second delay gives the just-ended call time to be written to the
                    // call log before getCallDetails reads it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCallDetails();
                        }
                    }, 1000);


                }

            }
        }
    }

    /**
     * Formats as day-month-year with a 1-based month and no zero padding: 5 March 2020 becomes
     * "5-3-2020".
     */
    private void displayDateOfBirth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        dateOfBarth.setText(day + "-" + (month + 1) + "-" + year);
    }

    /**
     * Same format as the birth date, written to the enquiry date view.
     */
    private void displayEnquiryDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        enquiryDateTv.setText(day + "-" + (month + 1) + "-" + year);
    }

    /**
     * Reads the follow-up logs for this enquiry from the local database and orders them newest
     * first before binding a new adapter.
     */
    private void updateHistory() {

        try {
            if (enquiryEntry != null) {
                enquiryFollowupLogList = DBUtil.getAllEnquiryFollowupLog("enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                if (enquiryFollowupLogList != null) {
                    // Bubble sort by createdAt, descending: n-1 passes of adjacent swaps whenever
                    // the earlier item is older. [Jan 1, Mar 1, Feb 1] becomes [Mar 1, Jan 1, Feb
                    // 1] after the first swap and [Mar 1, Feb 1, Jan 1] after the second. Lists of
                    // size 0 or 1 skip the loop.
                    for (int i = 0; i < enquiryFollowupLogList.size() - 1; i++) {
                        for (int j = 0; j < enquiryFollowupLogList.size() - 1; j++) {
                            if (enquiryFollowupLogList.get(j + 1) != null) {
                                if ((enquiryFollowupLogList.get(j).getCreatedAt().before(enquiryFollowupLogList.get(j + 1).getCreatedAt()))) {
                                    EnquiryFollowupLog enquiryFollowupLog = enquiryFollowupLogList.get(j);
                                    enquiryFollowupLogList.set(j, enquiryFollowupLogList.get(j + 1));
                                    enquiryFollowupLogList.set(j + 1, enquiryFollowupLog);
                                }
                            }
                        }
                    }
                    enquiryLogListAdapter = new EnquiryLogListAdapter(getApplicationContext(), getLayoutInflater(), enquiryFollowupLogList);
                    enquiryLogListView.setAdapter(enquiryLogListAdapter);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges this enquiry's reminders and notes into one list of wrappers. Each wrapper holds one
     * of the two plus its creation time. The list is sorted newest first and bound to a fresh
     * adapter. While no entry is loaded, nothing is bound and the old adapter stays.
     */
    private void updateReminderAndNotes() {
        try {
            reminderNoteObjectList = new ArrayList<>();
            if (enquiryEntry != null) {
                enquiryReminderList = DBUtil.getAllReminder("enquiryId", enquiryEntry.getEnquiryEntryObjectId());

                if (enquiryReminderList != null) {
                    for (EnquiryReminder enquiryReminder : enquiryReminderList) {
                        ReminderNoteObject reminderNoteObject = new ReminderNoteObject();
                        reminderNoteObject.enquiryReminder = enquiryReminder;
                        reminderNoteObject.enquiryNotes = null;
                        reminderNoteObject.createdAt = enquiryReminder.getRemainderCreatedAt();
                        reminderNoteObjectList.add(reminderNoteObject);
                    }
                }
                enquiryNotesList = DBUtil.getAllNotes("enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                if (enquiryNotesList != null) {
                    for (EnquiryNotes enquiryNotes : enquiryNotesList) {
                        ReminderNoteObject reminderNoteObject = new ReminderNoteObject();
                        reminderNoteObject.enquiryReminder = null;
                        reminderNoteObject.enquiryNotes = enquiryNotes;
                        reminderNoteObject.createdAt = enquiryNotes.getEnquiryNotesCreatedAt();
                        reminderNoteObjectList.add(reminderNoteObject);
                    }
                }
                if (reminderNoteObjectList != null) {
                    // Same descending bubble sort as updateHistory, keyed on the wrapper's
                    // createdAt so reminders and notes interleave by time.
                    for (int i = 0; i < reminderNoteObjectList.size() - 1; i++) {
                        for (int j = 0; j < reminderNoteObjectList.size() - 1; j++) {
                            if (reminderNoteObjectList.get(j + 1) != null) {
                                if ((reminderNoteObjectList.get(j).createdAt.before(reminderNoteObjectList.get(j + 1).createdAt))) {
                                    ReminderNoteObject reminderNoteObject = reminderNoteObjectList.get(j);
                                    reminderNoteObjectList.set(j, reminderNoteObjectList.get(j + 1));
                                    reminderNoteObjectList.set(j + 1, reminderNoteObject);
                                }
                            }
                        }
                    }
                    reminderAndNoteAdapter = new ReminderAndNoteAdapter(getApplicationContext(), getLayoutInflater(), reminderNoteObjectList, enquiryPreferences);
                    reminderNoteListView.setAdapter(reminderAndNoteAdapter);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls this enquiry's follow-up logs from the server into the local database, then refreshes
     * the delivery status of any SMS among them.
     */
    private class getEnquiryFollowupList extends AsyncTask<Void, ParseObject, Boolean> {
        /**
         * True only for pull-to-refresh. The initial run from CustomEnquirySetUp passes false, so
         * its results appear on the next updateHistory call, such as a tab switch or onResume.
         */
        boolean update = false;

        public getEnquiryFollowupList(boolean update) {
            this.update = update;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                List<String> smsRequestIds = new ArrayList<>();
                // Each server row is written to the local database as fetched.
                List<ParseObject> parseObjectList = ParseUtil.getParseObjects("EnquiryFollowupLog", "enquiryId", enquiryObjectId);
                if (parseObjectList != null) {
                    for (ParseObject parseObject : parseObjectList) {
                        // Logs that came from an SMS send carry a request id, used below to fetch
                        // that send's messages and per-recipient statuses.
                        if (parseObject.get("smsRequestId") != null && parseObject.getString("smsRequestId").length() > 0) {
                            smsRequestIds.add(parseObject.getString("smsRequestId"));
                        }
                        DBUtil.createEnquiryFollowupLogParse(parseObject);
                    }
                    if (smsRequestIds.size() > 0) {
                        // Message rows for all collected request ids are fetched in one query and
                        // stored locally.
                        List<ParseObject> smsMessageParse = ParseUtil.getParseObjects("SMSMessages", "requestId", smsRequestIds);
                        if (smsMessageParse != null && smsMessageParse.size() > 0) {
                            for (ParseObject existingParseObject : smsMessageParse) {
                                DBUtil.createSMSMessagesParse(existingParseObject);
                            }
                        }
                        // Status rows are matched against the father's and mother's numbers only.
                        List<String> phoneNumber = new ArrayList<>();
                        if (enquiryEntry.getEnquiryEntryFatherMobile() != null) {
                            phoneNumber.add(enquiryEntry.getEnquiryEntryFatherMobile());
                        }
                        if (enquiryEntry.getEnquiryEntryMotherMobile() != null) {
                            phoneNumber.add(enquiryEntry.getEnquiryEntryMotherMobile());
                        }
                        if (phoneNumber.size() > 0) {
                            List<ParseObject> messageStatuses = ParseUtil.getParseObjects("SMSMessageStatus", "requestId", smsRequestIds, "PhoneNumber", phoneNumber);
                            if (messageStatuses != null && messageStatuses.size() > 0) {
                                for (ParseObject existingParseObject : messageStatuses) {
                                    // Finds the local log row for this enquiry, phone number and
                                    // request id, and copies the server status onto it. The status
                                    // is stored as text and parsed, with 0 when absent; a
                                    // non-numeric value throws, which ends the whole task with
                                    // false.
                                    EnquiryFollowupLog existingEnquiryFollowupLog = DBUtil.getAllEnquiryFollowupLog(enquiryEntry.getEnquiryEntryObjectId(), existingParseObject.getString("PhoneNumber"),existingParseObject.getString("requestId"));
                                    if (existingEnquiryFollowupLog != null) {
                                        if (existingParseObject.get("status")!=null) {
                                            existingEnquiryFollowupLog.setStatus(Integer.parseInt(existingParseObject.getString("status")));
                                        }else {
                                            existingEnquiryFollowupLog.setStatus(0);
                                        }
                                        DBUtil.updateEnquiryFollowupLog(existingEnquiryFollowupLog);
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The refresh layouts are static, so they are checked for null before the spinner is
            // stopped.
            if (historyRefreshLayout != null) {
                historyRefreshLayout.setRefreshing(false);
            }
            // A failed sync leaves the history list as it was.
            if (result && update) {
                updateHistory();
            }
        }
    }

    /**
     * Second half of the reminders refresh: pulls this enquiry's notes from the server into the
     * local database, then stops the reminders spinner and rebuilds the merged list. Only
     * getEnquiryReminderList starts it.
     */
    private class getEnquiryNoteList extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                List<ParseObject> parseObjectList = ParseUtil.getParseObjects("EnquiryNotes", "enquiryId", enquiryObjectId);
                if (parseObjectList != null) {
                    for (ParseObject existingParseObject : parseObjectList) {
                        DBUtil.createEnquiryNotesParse(existingParseObject);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (reminderNoteRefreshLayout != null) {
                reminderNoteRefreshLayout.setRefreshing(false);
            }
            // On failure the merged list is not rebuilt, though the spinner has already been
            // stopped.
            if (result) {
                updateReminderAndNotes();
            }
        }
    }

    /**
     * Pulls reminders from the server and stores only those still in the future; past ones are
     * neither added nor updated locally.
     */
    private class getEnquiryReminderList extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                try {
                    Calendar calCurrent = Calendar.getInstance();
                    List<ParseObject> parseObjectList = ParseUtil.getParseObjects("EnquiryReminder", "enquiryId", enquiryObjectId);
                    if (parseObjectList != null) {
                        for (ParseObject existingParseObject : parseObjectList) {
                            if (existingParseObject.getDate("reminderDateTime") != null) {
                                // A reminder not yet in the local database is created and gets a
                                // device alarm under its new local row id. A known one is
                                // rewritten from the server copy with no new alarm scheduled.
                                if (existingParseObject.getDate("reminderDateTime").after(calCurrent.getTime())) {
                                    EnquiryReminder existingEnquiryReminder = DBUtil.getEnquiryReminderFromDB("objectId", existingParseObject.getObjectId());
                                    if (existingEnquiryReminder == null) {
                                        EnquiryReminder enquiryReminder = DBUtil.createEnquiryReminderParse(existingParseObject);
                                        ReminderManager reminderManager = new ReminderManager(getApplicationContext());
                                        reminderManager.setReminder(enquiryReminder.getId(), getCalender(enquiryReminder.getReminderDateTime()),
                                                enquiryReminder.getEnquiryReminderTitle(), enquiryReminder.getEnquiryReminderBody(), 1);
                                    } else {
                                        DBUtil.createEnquiryReminderParse(existingParseObject);
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A Parse failure is swallowed here, so the task still reports success and the
                    // notes sync still runs; other exceptions return false and stop the chain.
                    e.printStackTrace();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Wraps a Date in a Calendar for ReminderManager.
         */
        private Calendar getCalender(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The notes sync starts only after a successful reminder sync, so both are in the
            // local database before the merged list is rebuilt.
            if (result) {
                new getEnquiryNoteList().execute();
            }
        }
    }

    /**
     * Same staff picker as assignToTeacher, but for the reminder stored in the clicked view's tag;
     * AssignTeacherToTask saves the choice. Unlike the enquiry-level picker, it does not touch the
     * floating action menu.
     */
    public void onClickAssignTeacherToTask(View view) {
        try {
            EnquiryReminder enquiryReminder = (EnquiryReminder) view.getTag();
            List teacherNames = new ArrayList();
            List<Teacher> teachersToShow = new ArrayList<>();
            List<Teacher> teacherList = DBUtil.getTeachersFromDB();
            if (teacherList != null) {

                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.CENTERHEAD && teacher.getSchoolID().equals(enquiryPreferences.getSchoolID())) {
                        teachersToShow.add(teacher);
                    }
                }
                for (Teacher teacher : teacherList) {
                    if (teacher.getRole() == Constants.DIRECTOR) {
                        teachersToShow.add(teacher);
                    }
                }

                if (teacherList.size() > 0) {
                    for (Teacher teacher : teachersToShow) {
                        teacherNames.add(teacher.getName());
                    }
                }
            }
            if (teacherNames != null && teacherNames.size() > 0) {
                Dialog openDialog = new Dialog(LeadProfileActivity.this);
                LayoutInflater li = getLayoutInflater();
                View layout = li.inflate(R.layout.selection_item_list, null);
                openDialog.setContentView(layout);
                TextView title = layout.findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText("Select Teacher");

                ListView list = (ListView) layout.findViewById(R.id.layout_list_school_list_LST_school);
                ArrayAdapter arrayAdapter = new ArrayAdapter(LeadProfileActivity.this, android.R.layout.simple_list_item_1, teacherNames.toArray(new String[teacherNames.size()]));
                list.setAdapter(arrayAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Teacher teacher = teachersToShow.get(position);
                        // Uses the reminder captured from the clicked view's tag; the dialog
                        // closes as soon as the task starts.
                        new AssignTeacherToTask(teacher.getObjectId(), enquiryReminder).execute();
                        openDialog.dismiss();
                    }
                });

                openDialog.show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts message-template selection with a one-item "selectedKids" list holding this enquiry's
     * server id; ArrayList is Serializable, so the cast holds.
     */
    public void createMessage(View view) {
        floatingActionMenu.toggle(true);
        List<String> selectedKids = new ArrayList<>();
        selectedKids.add(enquiryEntry.getEnquiryEntryObjectId());
        Intent intent = new Intent(LeadProfileActivity.this, TemplateListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedKids", (Serializable) selectedKids);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Refuses edits once the child is admitted (status 1). If the status cannot be read it stays
     * 0, so editing proceeds.
     */
    public void onClickEdit(View view) {
        if (view != null) {
            floatingActionMenu.toggle(true);
        }
        int enquiryStatus = 0;
        try {
            enquiryStatus = enquiryEntry.getEnquiryEntryStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (enquiryStatus == 1) {
            new AlertDialog.Builder(LeadProfileActivity.this).setTitle("Vola!!")
                    .setMessage("Already admission completed")
                    .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        } else {
            // Set before launching so onResume reloads the edited entry.
            isEdit = true;
            // Schools with custom questions use NewEnquiryFormActivity. It also receives, as plain
            // objectId strings, the server ids of the enquiry and its additional details, plus the
            // parent rows once loaded; each id is null while CustomEnquirySetUp has not finished.
            // Other schools use the fixed EnquiryFormActivity.
            if ((enquiryQuestionsList != null) && (enquiryQuestionsList.size() > 0)) {
                Intent enquiryFormActivityIntent = new Intent(LeadProfileActivity.this, NewEnquiryFormActivity.class);
                enquiryFormActivityIntent.putExtra("Enquiry", enquiryEntry);
                enquiryFormActivityIntent.putExtra("EnquiryParseObject", enquiryParseObject != null ? enquiryParseObject.getObjectId() : null);
                enquiryFormActivityIntent.putExtra("ChildAdditionalDetails", childAdditionalDetails != null ? childAdditionalDetails.getObjectId() : null);
                enquiryFormActivityIntent.putExtra("isEdit", true);
                Bundle bundle = new Bundle();
                if (parents != null) {
                    bundle.putSerializable("PARENTS", (Serializable) parents);
                    enquiryFormActivityIntent.putExtras(bundle);
                }
                startActivity(enquiryFormActivityIntent);
            } else {
                Intent enquiryFormActivityIntent = new Intent(LeadProfileActivity.this, EnquiryFormActivity.class);
                enquiryFormActivityIntent.putExtra("Enquiry", enquiryEntry);
                enquiryFormActivityIntent.putExtra("isEdit", true);
                startActivity(enquiryFormActivityIntent);
            }
        }
    }

    /**
     * Shows ReminderFragment in an overlay instead of starting an activity. The content is dimmed,
     * the floating menu hidden and the back button disabled, all undone by mReminderReceiver.
     * replace() keeps at most one fragment in the container, and the reminders tab is selected
     * underneath so the new reminder shows once the overlay closes.
     */
    public void goToReminderActivity(View view) {
        contentLayout.setAlpha(0.5f);
        contentLayout.setBackgroundColor(getResources().getColor(R.color.semi_transparent));
        if (view != null) {
            floatingActionMenu.toggle(true);
        }
        floatingActionMenu.setVisibility(View.GONE);

        fragmentContainer.setVisibility(View.VISIBLE);
        leftButton.setClickable(false);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", enquiryEntry.getEnquiryEntryObjectId());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new ReminderFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.reminderFragmentContainer, fragment);
        fragmentTransaction.commit();

        clearOptionBar();
        optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
        optionTwoTv.setTextColor(getResources().getColor(R.color.white));
        reminderNoteListView.setVisibility(View.VISIBLE);
        reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * NoteActivity receives the enquiry's server id as a string under "Enquiry", unlike the edit
     * form, which receives the whole entry. The reminders tab is selected before returning, so
     * onResume's reload shows the new note there.
     */
    public void addNote(View view) {
        if (view != null) {
            floatingActionMenu.toggle(true);
        }
        Intent noteActivityIntent = new Intent(LeadProfileActivity.this, NoteActivity.class);
        noteActivityIntent.putExtra("Enquiry", enquiryEntry.getEnquiryEntryObjectId());
        noteActivityIntent.putExtra("isEdit", true);
        startActivity(noteActivityIntent);

        clearOptionBar();
        optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
        optionTwoTv.setTextColor(getResources().getColor(R.color.white));
        reminderNoteListView.setVisibility(View.VISIBLE);
        reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uri.fromParts encodes the address into a mailto URI. The subject names the school from
     * preferences and the body starts empty. The chooser lets the user pick a mail app.
     */
    public void emailParent(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "From :" + enquiryPreferences.getSchoolName());
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    /**
     * CALL hands the number to the dialer through callParentWithOutLog; NO just closes the dialog.
     */
    public void showCallConfirmationDialog(final String number) {
        new AlertDialog.Builder(this).setMessage("Do you want to call this parent")
                .setCancelable(true).setPositiveButton("CALL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callParentWithOutLog(number);
                dialogInterface.dismiss();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Asks for call, call-log and outgoing-call permissions through the Grant library and places a
     * tracked call via callParent once they are granted; a denial does nothing.
     */
    public void updatePermission(final String number) {
        final String[] PERMISSIONS = {"android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS"};

        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(LeadProfileActivity.this, PERMISSIONS, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                callParent(number);
            }

            @Override
            public void onDenied(String permission) {

            }
        });
    }

    /**
     * Places the call directly and arms call-log tracking. A fresh PhoneCallListener is
     * registered, nextCallLog is reset so getCallDetails will search, and the number is kept for
     * matching against the log. ACTION_CALL needs the CALL_PHONE permission.
     */
    public void callParent(String number) {
        PhoneCallListener phoneListener = new PhoneCallListener();
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        nextCallLog = true;
        // Trimmed so leading or trailing spaces neither reach the tel: URI nor take part in the
        // later exact match.
        selectedPhoneNumber = number.trim();
        String uri = "tel:" + number.trim() ;
        Intent intent = new Intent(Intent.ACTION_CALL).setData(Uri.parse(uri));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    /**
     * Opens the dialer with the number filled in via ACTION_VIEW on a tel: URI; nothing is logged
     * and no call permission is needed.
     */
    public void callParentWithOutLog(String number){
        String uri = "tel:" + number.trim() ;
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    // Walks the call log backwards to find the latest outgoing or missed call to the selected number
    private void getCallDetails() {

        // Without call-log access the method returns quietly and no follow-up is recorded.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Sorted oldest first, so moveToLast lands on the most recent call and moveToPrevious
        // walks back in time.
        Cursor managedCursor = this.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, CallLog.Calls.DATE + " ASC");
        if (managedCursor != null) {
            int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

            if (managedCursor.getCount() > 0) {
                managedCursor.moveToLast();

                String phNumber = managedCursor.getString(number);
                String callType = managedCursor.getString(type);
                String callDate = managedCursor.getString(date);
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = managedCursor.getString(duration);
                String dir = "";
                // Maps the call-log type code to a label. Types other than outgoing, incoming and
                // missed leave it empty, so they never match below.
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "OUTGOING";
                        break;

                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "INCOMING";
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        dir = "MISSED";
                        break;
                }
                // Spaces are stripped from the stored number before the exact string comparison,
                // so "0123 456" matches a log entry "0123456"; other formatting differences still
                // do not match.
                if (selectedPhoneNumber.contains(" ")){
                    selectedPhoneNumber = selectedPhoneNumber.replace(" ", "");
                }
                // Checks entries from newest to oldest and saves only the first outgoing or missed
                // call to the selected number; incoming calls and other numbers are skipped. The
                // loop ends when a match is saved or moveToPrevious runs off the start; both leave
                // nextCallLog false.
                while (nextCallLog) {
                    if (phNumber.equals(selectedPhoneNumber) && (dir.equals("OUTGOING") || dir.equals("MISSED"))) {
                        saveEnquiryFollowupLog(phNumber, callDuration, dir);
                        nextCallLog = false;
                        break;
                    } else {
                        // moveToPrevious returns false at the first row, which ends the walk
                        // without saving anything.
                        nextCallLog = managedCursor.moveToPrevious();
                        if (nextCallLog) {
                            phNumber = managedCursor.getString(number);
                            callType = managedCursor.getString(type);
                            callDate = managedCursor.getString(date);
                            callDayTime = new Date(Long.valueOf(callDate));
                            callDuration = managedCursor.getString(duration);
                            dir = "";
                            dircode = Integer.parseInt(callType);
                            switch (dircode) {
                                case CallLog.Calls.OUTGOING_TYPE:
                                    dir = "OUTGOING";
                                    break;

                                case CallLog.Calls.INCOMING_TYPE:
                                    dir = "INCOMING";
                                    break;

                                case CallLog.Calls.MISSED_TYPE:
                                    dir = "MISSED";
                                    break;
                            }
                        }
                    }

                }
            }
            managedCursor.close();
        }
    }

    /**
     * Records a call as a follow-up log on the server. The call-log duration text, in seconds, is
     * parsed to an int, and the ACL gives read and write to the school's admin role only.
     */
    public void saveEnquiryFollowupLog(String phoneNumber, String duration, String type) {
        ParseObject parseObject = new ParseObject("EnquiryFollowupLog");
        parseObject.put("contact", phoneNumber);
        parseObject.put("duration", Integer.parseInt(duration));
        parseObject.put("followupType", 2);
        parseObject.put("createdBy", enquiryPreferences.getUserID());
        parseObject.put("schoolId",enquiryPreferences.getSchoolID());
        parseObject.put("enquiryId",enquiryEntry.getEnquiryEntryObjectId());
        ParseACL parseACL= new ParseACL();
        parseACL.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
        parseACL.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
        parseObject.setACL(parseACL);
        // saveEventually queues the save if the device is offline; the callback writes the local
        // copy whether or not e reports an error.
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                DBUtil.createEnquiryFollowupLogParse(parseObject);
            }
        });
    }

    /**
     * Deletion needs confirmation; the network check happens only after Delete is tapped.
     */
    public void onClickDelete(View view) {
        floatingActionMenu.toggle(true);
        new AlertDialog.Builder(this).setTitle("Alert...")
                .setMessage("Are you sure you want to delete this Enquiry ? It will delete this Enquiry permanently")
                .setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSelectedEnquiries();
            }
        }).show();
    }

    /**
     * Checks connectivity up front, since DeleteEnquiries writes to the server synchronously.
     */
    public void deleteSelectedEnquiries() {
        if (!checkNetworkConnection()) {
            Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
        } else {
            new DeleteEnquiries().execute();
        }
    }

    /**
     * Soft-deletes the enquiry and removes its tag links, then closes the screen on success.
     */
    public class DeleteEnquiries extends AsyncTask<Void, ParseObject, Boolean> {

        private ProgressDialog dialog = new ProgressDialog(LeadProfileActivity.this);

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // A ParseObject created with just the objectId updates only the fields put on it,
                // so the server row is flagged isDeleted with deletedBy rather than removed. The
                // local record is then rewritten from this partial object.
                ParseObject parseObject = new ParseObject("Enquiry");
                parseObject.setObjectId(enquiryEntry.getEnquiryEntryObjectId());
                parseObject.put("isDeleted", true);
                parseObject.put("deletedBy", enquiryPreferences.getUserID());
                parseObject.save();
                DBUtil.createEnquiryEntryFromParse(parseObject);
                // This enquiry's tag links are deleted on the server in one batch, then from the
                // local database.
                List<EnquiryForTagMap> enquiryForTags= DBUtil.getEnquiryForTagsMapFromDB("enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                if(enquiryForTags!=null && enquiryForTags.size()>0){
                    List<ParseObject> parseObjectList= new ArrayList<>();
                    for (EnquiryForTagMap enquiryForTagMap:enquiryForTags){
                        ParseObject parseObjectTag= new ParseObject("EnquiryForTagMap");
                        parseObjectTag.setObjectId(enquiryForTagMap.getEnquiryTagMapObjectId());
                        parseObjectList.add(parseObjectTag);
                    }
                    ParseObject.deleteAll(parseObjectList);
                    for (EnquiryForTagMap enquiryForTagMap:enquiryForTags){
                        if(enquiryForTagMap!=null) {
                            DBUtil.deleteEnquiryForTagMap(enquiryForTagMap);
                        }
                    }
                }
                return true;
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result) {
                LeadProfileActivity.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Status 0 (Enquiry) asks for confirmation and runs MoveToAdmission. Status 1 (Admitted) goes
     * straight to AdmissionsToClassroom. Other statuses do nothing here.
     */
    public void onMoveToAdmission(View view) {
        if (view != null) {
            floatingActionMenu.toggle(true);
        }
        int enquiryStatus = 0;
        try {
            enquiryStatus = enquiryEntry.getEnquiryEntryStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (enquiryStatus == 0) {
            new AlertDialog.Builder(this).setTitle("Sure!!")
                    .setMessage("Are you sure, you want to move this enquiry to Admissions")
                    .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new MoveToAdmission().execute();
                    dialogInterface.dismiss();
                }
            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        } else if (enquiryStatus == 1) {
            new AdmissionsToClassroom().execute();
        }
    }

    /**
     * Turns the enquiry into a child record in admissions, together with its parents, all saved
     * synchronously in the background. On success it leaves the loader open and calls
     * updateStatus, whose UpdateEnquiryStatus records status 1 and dismisses the loader.
     */
    public class MoveToAdmission extends AsyncTask<ParseObject, ParseObject, Boolean> {

        public MoveToAdmission() {
        }

        @Override
        protected Boolean doInBackground(ParseObject... objects) {
            try {
                String familyId;
                List<ParseObject> parents = null;
                // An existing family id reuses that family's Parent rows; otherwise a new random
                // UUID starts a new family.
                if (enquiryEntry.getFamilyId() != null && enquiryEntry.getFamilyId().length() > 0) {
                    familyId = enquiryEntry.getFamilyId();
                    parents = ParseUtil.getParseObjects("Parent", "FamilyID", familyId, "Relation");
                } else {
                    familyId = UUID.randomUUID().toString();
                }
                // The Kid is placed in admissions through schoolAdmitted and linked back to the
                // enquiry; Gender defaults to "Male" when none was entered.
                ParseObject kid = new ParseObject("Kid");
                kid.put("Name", enquiryEntry.getEnquiryEntryKidName());
                kid.put("schoolAdmitted", enquiryEntry.getEnquiryEntrySchoolId());
                kid.put("enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                kid.put("FamilyID", familyId);
                if (enquiryEntry.getEnquiryEntryGender() != null) {
                    kid.put("Gender", enquiryEntry.getEnquiryEntryGender());
                } else {
                    kid.put("Gender", "Male");
                }
                if (enquiryEntry.getEnquiryEntryDob() != null) {
                    kid.put("DateOfBirth", enquiryEntry.getEnquiryEntryDob());
                }
                if ((enquiryParseObject != null) && (enquiryParseObject.getParseFile("kidPhoto") != null)) {
                    kid.put("Photo", enquiryParseObject.getParseFile("kidPhoto"));
                }
                // Child and parent records get parseACLNew: school admins read and write, the
                // school's teachers read only, and the family role reads and writes. The enquiry
                // itself gets parseACLAdmin, admins only.
                ParseACL parseACLNew = new ParseACL();
                parseACLNew.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                parseACLNew.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                parseACLNew.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Teacher", false);
                parseACLNew.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Teacher", true);
                parseACLNew.setRoleWriteAccess(familyId + "_Role", true);
                parseACLNew.setRoleReadAccess(familyId + "_Role", true);

                ParseACL parseACLAdmin = new ParseACL();
                parseACLAdmin.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                parseACLAdmin.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);

                kid.setACL(parseACLNew);

                // Saved first because its new objectId is needed to link the additional-details
                // row, which then takes the child's ACL.
                kid.save();
                // The details row is found by enquiry id; when none exists, the child is saved
                // without that link.
                if (kid.getObjectId() != null) {
                    ParseObject parseObjectDetails = ParseUtil.getParseObject("ChildAdditionalDetails", "enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                    if (parseObjectDetails != null) {
                        parseObjectDetails.put("kidId", kid.getObjectId());
                        parseObjectDetails.setACL(parseACLNew);
                        parseObjectDetails.save();
                        parseObjectDetails.save();
                    }
                }
                // Once a child record exists, the enquiry's ACL is narrowed to admins only.
                if (enquiryParseObject != null) {
                    enquiryParseObject.setACL(parseACLAdmin);
                    enquiryParseObject.save();
                }

                ParseObject father = new ParseObject("Parent");
                ParseObject mother = new ParseObject("Parent");
                // Reuses existing rows by exact Relation; if several rows share a relation, the
                // last one in the list wins. With no match, a new Parent row is created.
                if (parents != null && parents.size() > 0) {
                    for (ParseObject parseObject : parents) {
                        if ((parseObject.getString("Relation") != null) && (parseObject.getString("Relation").equals("Father"))) {
                            father = parseObject;
                        } else {
                            if ((parseObject.getString("Relation") != null) && (parseObject.getString("Relation").equals("Mother"))) {
                                mother = parseObject;
                            }
                        }
                    }
                }
                father.put("Relation", "Father");
                father.put("FamilyID", familyId);
                father.put("NotificationChoice", 16127);
                father.setACL(parseACLNew);
                // Absent names fall back to "Father" or "Mother"; phone and email are set only
                // when present.
                if (enquiryEntry.getEnquiryEntryFatherName() != null) {
                    father.put("Name", enquiryEntry.getEnquiryEntryFatherName());
                } else {
                    father.put("Name", "Father");
                }
                if (enquiryEntry.getEnquiryEntryFatherMobile() != null) {
                    father.put("PhoneNumber", enquiryEntry.getEnquiryEntryFatherMobile());
                }
                if (enquiryEntry.getEnquiryEntryFatherEmail() != null) {
                    father.put("EMail", enquiryEntry.getEnquiryEntryFatherEmail());
                }
                father.save();

                mother.put("Relation", "Mother");
                mother.put("FamilyID", familyId);
                mother.put("NotificationChoice", 16127);
                mother.setACL(parseACLNew);
                if (enquiryEntry.getEnquiryEntryMotherName() != null) {
                    mother.put("Name", enquiryEntry.getEnquiryEntryMotherName());
                } else {
                    mother.put("Name", "Mother");
                }
                if (enquiryEntry.getEnquiryEntryMotherMobile() != null) {
                    mother.put("PhoneNumber", enquiryEntry.getEnquiryEntryMotherMobile());
                }
                if (enquiryEntry.getEnquiryEntryMotherEmail() != null) {
                    mother.put("EMail", enquiryEntry.getEnquiryEntryMotherEmail());
                }
                mother.save();
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                updateStatus();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the admission with a note reading "<current label> to Admitted", for example
     * "Enquiry to Admitted".
     */
    private void updateStatus() {
        new UpdateEnquiryStatus(getStatus(enquiryEntry.getEnquiryEntryStatus()) + " to Admitted", 1).execute();
    }

    /**
     * Saves a status change on the server enquiry, adds a system note describing it, and mirrors
     * both into the local database. The three-argument form also stores the lost reasons.
     */
    public class UpdateEnquiryStatus extends AsyncTask<ParseObject, ParseObject, Boolean> {

        int newStatus;
        String noteString;
        List<String> lostReasons;

        public UpdateEnquiryStatus(String noteString, int newStatus) {
            this.newStatus = newStatus;
            this.noteString = noteString;
        }
        public UpdateEnquiryStatus(String noteString, int newStatus,List<String> lostReason) {
            this.newStatus = newStatus;
            this.noteString = noteString;
            this.lostReasons= lostReason;
        }

        @Override
        protected Boolean doInBackground(ParseObject... objects) {
            try {
                // Needs the server object from CustomEnquirySetUp. While it is null the task
                // returns false and the user sees the retry toast.
                if (enquiryParseObject != null) {
                    enquiryParseObject.put("status", newStatus);
                    if(lostReasons!=null && lostReasons.size()>0){
                        enquiryParseObject.put("lostReasons", lostReasons);
                    }
                    // Either branch gives the school's admin role read and write on the enquiry.
                    if (newStatus == 1) {
                        ParseACL parseACL = new ParseACL();
                        parseACL.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        parseACL.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        enquiryParseObject.setACL(parseACL);
                    } else {
                        ParseACL parseACLAdmin = new ParseACL();
                        parseACLAdmin.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        parseACLAdmin.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        enquiryParseObject.setACL(parseACLAdmin);
                    }
                    enquiryParseObject.save();
                    // enquiryEntry is replaced by the local record written from the saved object,
                    // so the redraw in onPostExecute shows the new status.
                    enquiryEntry = DBUtil.createEnquiryEntryFromParse(enquiryParseObject);

                    // The note is flagged systemLog and carries noteString, for example "Warm to
                    // Lost due to Pricing".
                    ParseObject enquiryNotesParse = new ParseObject("EnquiryNotes");
                    enquiryNotesParse.put("createdBy", enquiryPreferences.getUserID());
                    enquiryNotesParse.put("enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                    enquiryNotesParse.put("schoolId", enquiryPreferences.getSchoolID());
                    enquiryNotesParse.put("noteMessage", noteString);
                    enquiryNotesParse.put("systemLog", true);
                    enquiryNotesParse.save();
                    DBUtil.createEnquiryNotesParse(enquiryNotesParse);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown only if not already open, since MoveToAdmission hands over with the loader
            // still showing.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                progressDialog.dismiss();
                updateLeadProfile();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decides how to move an admitted child into a classroom, based on the first Kid row linked to
     * this enquiry. It returns 3 if that row is flagged Deleted, 1 if it still has a non-empty
     * schoolAdmitted, and otherwise 2, with classroomObject set to the live classroom matching its
     * ClassRoomID, if any. No Kid row, or a Parse failure, gives 0. Each non-zero case loads the
     * school's non-deleted classrooms for the picker.
     */
    public class AdmissionsToClassroom extends AsyncTask<ParseObject, ParseObject, Integer> {

        public AdmissionsToClassroom() {
        }

        @Override
        protected Integer doInBackground(ParseObject... objects) {
            try {
                // Only the first match is examined; other Kid rows for the same enquiry are
                // ignored.
                List<ParseObject> existingKidObject = ParseUtil.getParseObjects("Kid", "enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                if ((existingKidObject != null) && (existingKidObject.size() > 0)) {
                    if ((existingKidObject.get(0).get("Deleted") != null) && (existingKidObject.get(0).getBoolean("Deleted"))) {
                        kidObject = existingKidObject.get(0);
                        classroomList = ParseUtil.getParseObjects("ClassRoom", "SchoolID", enquiryPreferences.getSchoolID(), "isDeleted", false);
                        return 3;
                    } else if ((existingKidObject.get(0).get("schoolAdmitted") != null) && (existingKidObject.get(0).getString("schoolAdmitted").length() != 0)) {
                        kidObject = existingKidObject.get(0);
                        classroomList = ParseUtil.getParseObjects("ClassRoom", "SchoolID", enquiryPreferences.getSchoolID(), "isDeleted", false);
                        return 1;
                    } else {
                        kidObject = existingKidObject.get(0);
                        classroomList = ParseUtil.getParseObjects("ClassRoom", "SchoolID", enquiryPreferences.getSchoolID(), "isDeleted", false);
                        classroomObject = null;
                        for (ParseObject parseObject : classroomList) {
                            // Compares each classroom id to the child's ClassRoomID; when no live
                            // classroom matches, classroomObject stays null.
                            if (parseObject.getObjectId().equals(kidObject.getString("ClassRoomID"))) {
                                classroomObject = parseObject;
                                break;
                            }
                        }
                        return 2;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismissed before any dialog opens, so the picker or message is not covered by the
            // loader.
            progressDialog.dismiss();
            // Result 2 with a matching classroom only reports where the child already is. For a
            // Kid with an empty schoolAdmitted whose ClassRoomID matches a room named Nursery A,
            // the dialog names Nursery A.
            if (result == 2 && classroomObject != null) {
                new AlertDialog.Builder(LeadProfileActivity.this).setTitle("Vola!!")
                        .setMessage("This child has already  moved to " + classroomObject.getString("Name"))
                        .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            } else if (result == 3) {
                // Result 3 offers a restore. Restoring goes through the same classroom picker, and
                // MoveKidToSelectedClass clears the Deleted flag.
                new AlertDialog.Builder(LeadProfileActivity.this).setTitle("Oops!!")
                        .setMessage("Child has been deleted from Admissions, Do you want to restore and move to class? ")
                        .setCancelable(true).setPositiveButton("Restore and Move", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showClassList();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            } else if (result == 1 || result == 2) { // 2 here: the kid is in no live classroom, so one is picked
                showClassList();
            } else {
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists classroom names in classroomList order, so a picked position maps back to the same
     * ParseObject; with no classrooms, no dialog appears.
     */
    public void showClassList() {
        List classStrings = new ArrayList();
        for (int i = 0; i < classroomList.size(); i++) {
            ParseObject parseObject = classroomList.get(i);
            classStrings.add(parseObject.getString("Name"));
        }
        if (classStrings != null && classStrings.size() > 0) {
            Dialog openDialog = new Dialog(this);
            LayoutInflater li = getLayoutInflater();
            View layout = li.inflate(R.layout.selection_item_list, null);
            openDialog.setContentView(layout);
            TextView title = layout.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            title.setText("Select Classroom");

            ListView list = (ListView) layout.findViewById(R.id.layout_list_school_list_LST_school);
            ArrayAdapter arrayAdapter = new ArrayAdapter(LeadProfileActivity.this, android.R.layout.simple_list_item_1, classStrings.toArray(new String[classStrings.size()]));
            list.setAdapter(arrayAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Stored in the field because MoveKidToSelectedClass and its success dialog
                    // read it.
                    classroomObject = classroomList.get(position);
                    MoveKidToSelectedClass();
                    openDialog.dismiss();
                }
            });

            openDialog.show();
        }
    }

    /**
     * Moves the child out of admissions: the school id is set, schoolAdmitted is removed and the
     * chosen classroom is stored, so a later AdmissionsToClassroom for this child returns 2 rather
     * than 1. A Deleted child is restored. The enquiry status is not changed here.
     */
    public void MoveKidToSelectedClass() {
        progressDialog.show();
        kidObject.put("SchoolID", enquiryPreferences.getSchoolID());
        kidObject.remove("schoolAdmitted");
        kidObject.put("ClassRoomID", classroomObject.getObjectId());
        if ((kidObject.get("Deleted") != null) && (kidObject.getBoolean("Deleted"))) {
            kidObject.put("Deleted", false);
        }
        // Same role layout as the child ACL in MoveToAdmission, with the family role taken from
        // the child's own FamilyID.
        ParseACL parseACL = new ParseACL();
        parseACL.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
        parseACL.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
        parseACL.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Teacher", false);
        parseACL.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Teacher", true);
        parseACL.setRoleWriteAccess(kidObject.getString("FamilyID") + "_Role", true);
        parseACL.setRoleReadAccess(kidObject.getString("FamilyID") + "_Role", true);
        kidObject.setACL(parseACL);
        // Parse runs the saveInBackground callback on the main thread, so it can dismiss the
        // loader and show dialogs directly.
        kidObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                progressDialog.dismiss();
                if (e == null) {
                    new AlertDialog.Builder(LeadProfileActivity.this).setTitle("Vola!!")
                            .setMessage("This child has been moved to " + classroomObject.getString("Name") +
                                    " successfully")
                            .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                } else {
                    Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Closes the reminder overlay that goToReminderActivity opened. It hides the keyboard and
     * reloads the merged list so a new reminder appears. It then restores the dimmed content,
     * floating menu, fragment container and back button.
     */
    private BroadcastReceiver mReminderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            try {
                // getCurrentFocus can be null when nothing has focus; the resulting exception is
                // caught so the restore steps below still run.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateReminderAndNotes();
            contentLayout.setAlpha(1f);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
            floatingActionMenu.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
            leftButton.setClickable(true);
        }
    };

    /**
     * Assigns the enquiry to the chosen staff member on the server, stores the updated record
     * locally and redraws so the assigned name appears. Like UpdateEnquiryStatus, it needs
     * enquiryParseObject and fails while that is null.
     */
    public class AssignTeacher extends AsyncTask<ParseObject, ParseObject, Boolean> {
        String teacherId;
        public AssignTeacher(String teacherId){
            this.teacherId=teacherId;
        }

        @Override
        protected Boolean doInBackground(ParseObject... objects) {
            try {
                if (enquiryParseObject != null) {
                    enquiryParseObject.put("assignedBy", enquiryPreferences.getUserID());
                    enquiryParseObject.put("assignedTo", teacherId);
                    // Either status gives the school's admin role read and write on the enquiry.
                    if (enquiryParseObject.getInt("status") == 1) {
                        ParseACL parseACLAdmin = new ParseACL();
                        parseACLAdmin.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        parseACLAdmin.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        enquiryParseObject.setACL(parseACLAdmin);
                    } else {
                        ParseACL parseACL = new ParseACL();
                        parseACL.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        parseACL.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                        enquiryParseObject.setACL(parseACL);
                    }
                    enquiryParseObject.save();
                    enquiryEntry= DBUtil.createEnquiryEntryFromParse(enquiryParseObject);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                progressDialog.dismiss();
                updateLeadProfile();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Assigns a single reminder: an objectId-only object updates just assignedTo and assignedBy on
     * the server, and the same values go onto the local reminder. On success the reminders tab is
     * reselected and its list rebuilt.
     */
    public class AssignTeacherToTask extends AsyncTask<ParseObject, ParseObject, Boolean> {
        String teacherId;
        EnquiryReminder enquiryReminder;
        public AssignTeacherToTask(String teacherId, EnquiryReminder enquiryReminder){
            this.teacherId=teacherId;
            this.enquiryReminder= enquiryReminder;
        }

        @Override
        protected Boolean doInBackground(ParseObject... objects) {
            try {
                ParseObject enquiryReminderParse= new ParseObject("EnquiryReminder");
                enquiryReminderParse.setObjectId(enquiryReminder.getEnquiryReminderObjectId());
                enquiryReminderParse.put("assignedTo", teacherId);
                enquiryReminderParse.put("assignedBy", enquiryPreferences.getUserID());
                enquiryReminderParse.save();
                enquiryReminder.setAssignedTo(teacherId);
                enquiryReminder.setAssignedBy(enquiryPreferences.getUserID());
                DBUtil.updateEnquiryReminder(enquiryReminder);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                progressDialog.dismiss();
                clearOptionBar();
                reminderNoteRefreshLayout.setVisibility(View.VISIBLE);
                historyRefreshLayout.setVisibility(View.GONE);
                optionTwoTv.setBackgroundColor(getResources().getColor(R.color.text_color));
                optionTwoTv.setTextColor(getResources().getColor(R.color.white));
                reminderNoteListView.setVisibility(View.VISIBLE);
                updateReminderAndNotes();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the server enquiry and builds the custom-question details list. It finds which tables
     * the school's questions use. It fetches the family's Parent rows only when a question targets
     * Parent and familyId is set, and fetches ChildAdditionalDetails only when a question targets
     * it.
     */
    public class CustomEnquirySetUp extends AsyncTask<ParseObject, ParseObject, Boolean> {

        public CustomEnquirySetUp() {
        }

        @Override
        protected Boolean doInBackground(ParseObject... objects) {

            try {
                // Fetched by enquiryObjectId, which any of the launch paths in onCreate may have
                // set.
                enquiryParseObject= ParseUtil.getParseObject("Enquiry", "objectId", enquiryObjectId);
                if(enquiryParseObject!=null){
                    // The question list is taken from the server enquiry's schoolId rather than
                    // the school in preferences.
                    enquiryQuestionsList = DBUtil.getEnquiryQuestionsFroSchool(enquiryParseObject.getString("schoolId"));
                    boolean isParent = false;
                    boolean isChildAdditionalDetails = false;
                    if ((enquiryQuestionsList != null) && (enquiryQuestionsList.size() > 0)) {
                        for (EnquiryQuestions enquiryQuestions : enquiryQuestionsList) {
                            if (enquiryQuestions.getDatabaseTableName().equals("Parent")) {
                                isParent = true;
                            } else if (enquiryQuestions.getDatabaseTableName().equals("ChildAdditionalDetails")) {
                                isChildAdditionalDetails = true;
                            }
                        }
                    }
                    // enquiryEntry is replaced on the background thread with the local record
                    // written from the server copy; the header is redrawn in onPostExecute.
                    enquiryEntry = DBUtil.createEnquiryEntryFromParse(enquiryParseObject);
                    if (isParent)
                        if ((enquiryParseObject.get("familyId") != null) && (enquiryParseObject.getString("familyId").length() > 0)) {
                            // Fetches every Parent row in the family, whatever its Relation.
                            parents = ParseUtil.getParseObjects("Parent", "FamilyID", enquiryParseObject.getString("familyId"));
                        }
                    if (isChildAdditionalDetails) {
                        childAdditionalDetails = ParseUtil.getParseObject("ChildAdditionalDetails", "enquiryId", enquiryEntry.getEnquiryEntryObjectId());
                    }
                }
                // The four Enquiry fields in stringList are already shown in the fixed header, so
                // they are left out and do not consume a question number. Questions
                // [Enquiry.kidName, a Parent field with objectType 2, Enquiry.source] yield two
                // items: the father's answer numbered 0 and source numbered 1.
                if(enquiryEntry!=null){
                    List<String> stringList = new ArrayList<>();
                    stringList.add("kidName");
                    stringList.add("enquiryDate");
                    stringList.add("enquiryFor");
                    stringList.add("year");
                    if ((enquiryQuestionsList != null) && (enquiryQuestionsList.size() > 0)) {
                        int questionNumber = 0;
                        for (EnquiryQuestions enquiryQuestions : enquiryQuestionsList) {
                            CustomEnquiryObject customEnquiryObject= new CustomEnquiryObject();
                            customEnquiryObject.enquiryQuestions= enquiryQuestions;
                            customEnquiryObject.question= enquiryQuestions.getQuestion();
                            customEnquiryObject.questionType= enquiryQuestions.getQuestionType();
                            // Parent questions read their value from the Mother row when
                            // objectType is 3 and from the Father row when it is 2; with no
                            // parents the question still appears, unanswered. A Parent question
                            // without a field name falls to the last branch and appears without a
                            // value.
                            if (enquiryQuestions.getDatabaseTableName().equals("Parent") && (enquiryQuestions.getDatabaseFieldName() != null)) {
                                if ((parents != null) && (parents.size() > 0)) {
                                    for (ParseObject parseObject : parents) {
                                        if (parseObject.getString("Relation").equalsIgnoreCase("Mother") && (enquiryQuestions.getObjectType() == 3)) {
                                            customEnquiryObject = getValue(customEnquiryObject, enquiryQuestions, parseObject);
                                        } else if (parseObject.getString("Relation").equalsIgnoreCase("Father") && (enquiryQuestions.getObjectType() == 2)) {
                                            customEnquiryObject = getValue(customEnquiryObject, enquiryQuestions, parseObject);
                                        }
                                    }
                                }
                                customEnquiryObject.questionNumber = questionNumber;
                                customEnquiryObjectList.add(customEnquiryObject);
                                questionNumber= questionNumber+1;
                            }else if (enquiryQuestions.getDatabaseTableName().equals("ChildAdditionalDetails")) {
                                if (childAdditionalDetails != null) {
                                    customEnquiryObject = getValue(customEnquiryObject, enquiryQuestions, childAdditionalDetails);
                                }
                                customEnquiryObject.questionNumber = questionNumber;
                                customEnquiryObjectList.add(customEnquiryObject);
                                questionNumber= questionNumber+1;
                            }else {
                                // Enquiry-table questions are answered from the server enquiry,
                                // skipping the header fields; questions on any other table are
                                // listed without an answer.
                                if (enquiryQuestions.getDatabaseTableName().equals("Enquiry")){
                                    if(!stringList.contains(enquiryQuestions.getDatabaseFieldName())) {
                                        customEnquiryObject = getValue(customEnquiryObject, enquiryQuestions, enquiryParseObject);
                                        customEnquiryObject.questionNumber = questionNumber;
                                        customEnquiryObjectList.add(customEnquiryObject);
                                        questionNumber = questionNumber + 1;
                                    }
                                }else {
                                    customEnquiryObject.questionNumber= questionNumber;
                                    customEnquiryObjectList.add(customEnquiryObject);
                                    questionNumber= questionNumber+1;
                                }
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * The loader is dismissed and the header redrawn even on failure; the adapter is bound
         * only on success. Both syncs started here use the serial executor, so the follow-up sync
         * finishes before the reminder sync, which in turn chains the notes sync.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            updateLeadProfile();
            new getEnquiryFollowupList(false).execute();
            if(result){
                enquiryProfileItemsAdapter = new EnquiryProfileItemsAdapter(getApplicationContext(), getLayoutInflater(), customEnquiryObjectList);
                detailsListView.setAdapter(enquiryProfileItemsAdapter);
            }
            new getEnquiryReminderList().execute();
        }
    }

}
