/*
 * Runs the home screen for a signed-in user and keeps the local database in step with the Parse
 * backend. onCreate reads stored preferences to decide between the deleted-profile dialog, a
 * forced logout, a redirect to StartActivity or normal startup. Normal startup wires the drawer,
 * footer and toolbar, then, when a network is up, queues the background sync tasks that copy
 * questions, profile and schools, tags, reminders and notes, and staff into local tables. The
 * carousel is built by setViewPager from the current school's album and advanced every four
 * seconds by RemindTask; the shared views and albums lists tie setViewPager, Pager and RemindTask
 * together. Directors can switch branch through a picker, which rewrites the school preferences
 * and refreshes questions and carousel.
 */
package com.obtavia.enquiry.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.table.TableUtils;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.GlideUtil;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Teacher;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.ui.ClickableViewPager;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the drawer item listener so that navigationView() can register this activity for taps
 * on drawer menu entries.
 */
public class HomePageActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stores profile, role, selected school, feature values and sync timestamps. It is read and
     * written throughout, including from background threads, so onCreate creates it before
     * anything else uses it.
     */
    EnquiryPreferences enquiryPreferences;

    /**
     * Created in onCreate; in this class only UpdateEnquiryList shows and dismisses it.
     */
    private PageLoader progressDialog;

    private RelativeLayout formLayout, registerLayout, homeLayout, permissionLayout, visitorLayout;
    private TextView homeTv, registerTv, formTv, visitorTv, searchTv;
    private ImageView expandedImage;
    private Button retryButton;
    public AppBarLayout appBarLayout;
    private LinearLayout networkErrorLayout;
    private HorizontalScrollView horizontalScrollView;
    private Toolbar toolbar;
    private PagerAdapter pagerAdapter;
    private ClickableViewPager pager;

    /**
     * Next index RemindTask moves the pager to; it is increased after every tick and reset to 0
     * once it grows past the page count.
     */
    int page = 0;
    /**
     * The auto-scroll timer, cancelled when the screen is destroyed.
     */
    private Timer timer;
    /**
     * Shared by reference with the Pager adapter. setViewPager clears and refills this same list
     * instead of replacing it, so the adapter sees the new page count when notified.
     */
    List<View> views = new ArrayList<>();
    /**
     * Album rows of the selected school. Pager.instantiateItem reads image paths from it by page
     * position, so it has to be refilled together with views.
     */
    List<Album> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // Must be created before the deleted, update and login checks below read it.
        enquiryPreferences = new EnquiryPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Built here so UpdateEnquiryList can show it without creating its own loader.
        progressDialog = new PageLoader(this, "Updating Data...");
        // Hands DBUtil the application context before any of the database reads and background
        // tasks below use it.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        retryButton = (Button) findViewById(R.id.retry_button);
        networkErrorLayout = (LinearLayout) findViewById(R.id.network_error_layout);
        homeTv = (TextView) findViewById(R.id.profileTv);
        registerTv = (TextView) findViewById(R.id.registerTv);
        formTv = (TextView) findViewById(R.id.formTv);
        visitorTv = (TextView) findViewById(R.id.visitorTv);
        searchTv = (TextView) findViewById(R.id.searchTv);
        formLayout = (RelativeLayout) findViewById(R.id.formLayout);
        registerLayout = (RelativeLayout) findViewById(R.id.registerLayout);
        homeLayout = (RelativeLayout) findViewById(R.id.homeLayout);
        permissionLayout = (RelativeLayout) findViewById(R.id.permission_layout);
        visitorLayout = (RelativeLayout) findViewById(R.id.visitorLayout);
        expandedImage = findViewById(R.id.expandedImage);

        // A profile marked deleted in an earlier session brings the blocking dialog back on every
        // start, before any network refresh runs.
        if (enquiryPreferences.getProfileDeleted()) {
            teacherDeleted();
        }
        // When the new-update flag is set, startup is replaced by a full logout that wipes local
        // data; in this class the flag is reset by UpdateEnquiryList after a successful rebuild.
        if (enquiryPreferences.isNewUpdate()) {
            logOut();
        } else {
            // Drawer, header, click handlers and syncing are set up only for a logged-in user;
            // anyone else is sent to StartActivity and this activity finishes.
            if (enquiryPreferences.isLoggedIn()) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                toggle.syncState();

                setSchoolName();
                getSupportActionBar().setHomeButtonEnabled(true);

                navigationView();
                onClicks();
                setFooterBar();

                // AsyncTask.execute uses a serial executor, so these tasks run one after another
                // in this order. GetEnquiryQuestions and getTagList therefore read the school ID
                // and role saved in the previous session, while UserAndSchoolRefresh updates them
                // later in the run.
                if (checkNetworkConnection()) {
                    new GetEnquiryQuestions().execute();
                    new UserAndSchoolRefresh().execute();
                    new getTagList().execute();
                    new getEnquiryReminderAndNotesList().execute();
                    new TeachersAndClassroomsUpdate().execute();
                }
                // Uses the visitor feature value cached by the last refresh; UserAndSchoolRefresh
                // sets the visibility again once the server value arrives.
                if (enquiryPreferences.getVisitorFeature() > 0) {
                    visitorLayout.setVisibility(View.VISIBLE);
                } else {
                    visitorLayout.setVisibility(View.GONE);
                }
            } else {
                Intent intent = new Intent(HomePageActivity.this, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
        // The role is checked when the toolbar is tapped, not when the listener is set, so a role
        // updated by the refresh takes effect without a restart.
        try {
            if (toolbar != null) {
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (enquiryPreferences.getUserRole() == Constants.DIRECTOR) {
                            showSchoolListForDirector();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ActivityCompat.checkSelfPermission(HomePageActivity.this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Date date = enquiryPreferences.getLastUpdateCheckDate();
            if (date != null) {
                isToday(date);
            }
        }
        // Builds the carousel from whatever album rows are already stored locally;
        // UserAndSchoolRefresh calls it again after saving fresh album data.
        setViewPager();
        // Runs on every start, but it writes to the installation only once per installation.
        updateDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops RemindTask from posting pager moves after the activity is gone. The
        // timer is created on the first setViewPager call, and the null check covers a create that
        // ended before that call.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Puts the selected branch name in the action bar title. It is called again after a branch
     * switch and when the permission overlay closes, because the overlay replaces the title with
     * the app name.
     */
    private void setSchoolName() {
        try {
            if (toolbar != null) {
                getSupportActionBar().setTitle(enquiryPreferences.getSchoolName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each footer tile opens its own screen. The search label reuses EnquiryLeadsActivity with the
     * SEARCH extra set to true, so the list screen can start in search mode.
     */
    public void onClicks() {
        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, EnquiryLeadsActivity.class);
                startActivity(intent);
            }
        });
        formLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, VideoPlayerActivity.class);
                startActivity(intent);
            }
        });

        visitorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, VisitorFormActivity.class);
                startActivity(intent);
            }
        });

        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomePageActivity.this, EnquiryLeadsActivity.class);
                intent.putExtra("SEARCH", true);
                startActivity(intent);
            }
        });
        // The static image shown when there are no album pages opens the carousel without an
        // albumId extra, unlike taps on pager pages.
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomePageActivity.this, CarouselActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the drawer header only from cached preferences, with no network call. The profile
     * image loads only when a URL is stored, the designation falls back to a role name when blank,
     * and email and phone rows are hidden when there is nothing to show.
     */
    public void navigationView() {
        NavigationView navigationView = (NavigationView) HomePageActivity.this.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navLayout = navigationView.getHeaderView(0);
        ImageView imageView = (ImageView) navLayout.findViewById(R.id.imageView);
        TextView name = (TextView) navLayout.findViewById(R.id.profile_name);
        TextView role = (TextView) navLayout.findViewById(R.id.role);
        TextView locationName = (TextView) navLayout.findViewById(R.id.school_name);
        TextView phone = (TextView) navLayout.findViewById(R.id.profile_phone);
        TextView mail = (TextView) navLayout.findViewById(R.id.profile_emil);
        if (enquiryPreferences.getProfileURL() != null) {
            ParseUtil.loadImage(HomePageActivity.this, enquiryPreferences.getProfileURL(), imageView, R.drawable.profile_pic, R.drawable.profile_pic);
        }
        if (enquiryPreferences.getProfileName() != null) {
            name.setText(enquiryPreferences.getProfileName());
        }
        // Starts empty so that a null or blank stored designation both fall through to the role
        // name below.
        String designation = "";
        int userRole = enquiryPreferences.getUserRole();
        if (enquiryPreferences.getUserDesignation() != null) {
            if (enquiryPreferences.getUserDesignation().length() > 0) {
                designation = enquiryPreferences.getUserDesignation();
            }
        }
        // Example: a director with no stored designation and no institute name shows "Director"
        // and the school name; any role other than director or center head is labelled "Teacher".
        if (userRole == Constants.DIRECTOR) {
            if (designation.length() <= 0) {
                designation = "Director";
            }
            if (enquiryPreferences.getInstituteName() != null) {
                locationName.setText(enquiryPreferences.getInstituteName());
            } else if (enquiryPreferences.getSchoolName() != null) {
                locationName.setText(enquiryPreferences.getSchoolName());
            }

        } else if (userRole == Constants.CENTERHEAD) {
            if (designation.length() <= 0) {
                designation = "Center Head";
            }
            if (enquiryPreferences.getSchoolName() != null) {
                locationName.setText(enquiryPreferences.getSchoolName());
            }
        } else {
            if (designation.length() <= 0) {
                designation = "Teacher";
            }
            if (enquiryPreferences.getSchoolName() != null) {
                locationName.setText(enquiryPreferences.getSchoolName());
            }
        }
        // The email row is hidden only when the value is null, while the phone row below is also
        // hidden for an empty string.
        if (enquiryPreferences.getProfileEmail() != null) {
            mail.setText(enquiryPreferences.getProfileEmail());
        } else {
            mail.setVisibility(View.GONE);
        }
        if (enquiryPreferences.getProfilePhoneNumber() != null) {
            if (enquiryPreferences.getProfilePhoneNumber().length() > 0) {
                phone.setText(enquiryPreferences.getProfilePhoneNumber());
            } else {
                phone.setVisibility(View.GONE);
            }
        } else {
            phone.setVisibility(View.GONE);
        }
        role.setText(designation);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network, such as in airplane mode, the info is null and the result is false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (permissionLayout.getVisibility() == View.VISIBLE) {
            permissionLayout.setVisibility(View.GONE);
            setSchoolName();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gives the three main footer tiles a minimum width of a third of the screen; for example, a
     * 1080 px wide display gives each tile at least 360 px. The visitor tile gets no minimum
     * width, and the labels are set in code here.
     */
    public void setFooterBar() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        int footerSize = width / 3;
        homeLayout.setMinimumWidth(footerSize);
        formLayout.setMinimumWidth(footerSize);
        registerLayout.setMinimumWidth(footerSize);

        homeTv.setText("Home");
        formTv.setText("Enquiry");
        registerTv.setText("Register");
        visitorTv.setText("Visitor");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (enquiryPreferences.getUserRole() == Constants.DIRECTOR) {
            getMenuInflater().inflate(R.menu.home_page, menu);
        } else {
            getMenuInflater().inflate(R.menu.home_page_ch, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Menu actions are ignored while the permission overlay covers the screen. The branch
        // picker also opens only for directors.
        if (permissionLayout.getVisibility() != View.VISIBLE) {
            if (id == R.id.action_schools) {

                if (enquiryPreferences.getUserRole() == Constants.DIRECTOR) {
                    showSchoolListForDirector();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_enquiry_form) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_enquiry_register) {
            Intent intent = new Intent(this, EnquiryLeadsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_add_template) {
            Intent intent = new Intent(this, MessageTemplateActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_add_video) {
            Intent intent = new Intent(this, CarouselSetUpActivity.class);
            startActivity(intent);
        }

        if (id == R.id.call_identification) {
            Intent intent = new Intent(this, CallSettingsActivity.class);
            startActivity(intent);
        }

        if (id == R.id.notification_setting) {
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_logout) {
            // Logout goes through a confirmation dialog instead of wiping data straight away.
            logoutConfirmation();

        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    String realpath = getPath(data.getData());
                    enquiryPreferences.setVideoPath(data.getData().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the MediaStore DATA column for a content URI. When the resolver returns no cursor,
     * as it can for a plain file URI, the URI's own path is returned instead.
     */
    public String getPath(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(proj[0]);
            String ret = cursor.getString(index);
            cursor.close();
            return ret;
        }
    }

    // ================================================================================================
    // Home Navigation Bar
    // ================================================================================================

    public void logoutConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Alert...")
                .setMessage("Are you sure you want to logout? It will erase all Enquiry data from your mobile, stay calm it will be there on cloud.")
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .show();
    }

    /**
     * Local tables and preferences are cleared before the Parse session ends. StartActivity is
     * then launched with NEW_TASK and CLEAR_TASK, so no screen from the old session stays on the
     * back stack.
     */
    public void logOut() {
        DBUtil.clearTable();
        enquiryPreferences.clear();
        DBUtil.clearTable();
        ParseUser.getCurrentUser();
        ParseUser.logOut();
        Intent intent = new Intent(HomePageActivity.this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Click handler named in a layout; the branch picker opens only for directors.
     */
    public void onclickSchool(View view) {
        if (enquiryPreferences.getUserRole() == Constants.DIRECTOR) {
            showSchoolListForDirector();
        }
    }

    /**
     * Opens the new enquiry form. A database error during the school and album lookup is logged
     * and does not stop the form from opening.
     */
    public void onClickAddEnquiry(View view) {
        try {
            School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
            if (school != null) {
                if (school.getEnquiryAlbumId() != null) {
                    if (school.getEnquiryAlbumId().length() > 0) {
                        List<Album> albums = DBUtil.getAlbumForGivenId(school.getEnquiryAlbumId());
                        String albumId = school.getEnquiryAlbumId();
                        if (albums != null) {
                            int size = albums.size();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(HomePageActivity.this, NewEnquiryFormActivity.class);
        startActivity(intent);
    }

    /**
     * Layout click handler that opens the enquiry register list.
     */
    public void onClickRegister(View view) {
        Intent intent = new Intent(this, EnquiryLeadsActivity.class);
        startActivity(intent);
    }

    /**
     * Layout click handler that opens the analytics screen.
     */
    public void onClickViewAnalytics(View view) {
        Intent intent = new Intent(HomePageActivity.this, AnalyticsActivity.class);
        startActivity(intent);
    }

    /**
     * Layout click handler that opens the tasks screen.
     */
    public void onClickViewTasks(View view) {
        Intent intent = new Intent(HomePageActivity.this, TasksActivity.class);
        startActivity(intent);
    }

    /**
     * Reads every stored school, keeps only the first row for each branch ID, and shows a picker
     * of the remaining names. If the read fails, the list stays empty and nothing is shown.
     */
    public void showSchoolListForDirector() {
        final ArrayList<String> schoolNameArray = new ArrayList<>();
        List<School> schoolList = new ArrayList<>();
        final List<School> schools = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        try {
            schoolList = DBUtil.getSchools();
            for (School school : schoolList) {
                // Duplicate branches are removed from the local database
                if (ids.contains(school.getBranchId())) {
                    DBUtil.deleteSchool(school);
                } else {
                    ids.add(school.getBranchId());
                    schools.add(school);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < schools.size(); i++) {
            schoolNameArray.add(schools.get(i).getName());
        }
        // The picker appears only when at least two branches remain; with one or none, the tap
        // does nothing.
        if (schoolNameArray.size() > 1) {

            final Dialog aDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.selection_item_list, null);
            aDialog.setContentView(dialoglayout);
            aDialog.setTitle("Select Branch..");
            final ListView schoolListView = dialoglayout.findViewById(R.id.layout_list_school_list_LST_school);
            schoolListView.setAdapter(new ArrayAdapter(HomePageActivity.this, android.R.layout.simple_list_item_1, schoolNameArray.toArray(new String[schoolNameArray.size()])));
            schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The tapped position points straight into schools, because the adapter's
                    // names were built from that list in the same order.
                    updateSchool(schools.get(pos));
                    aDialog.dismiss();
                }
            });
            aDialog.show();
        }
    }

    /**
     * The name and ID are saved before the refresh calls, because GetEnquiryQuestions and
     * setViewPager both read the selected school ID from preferences.
     */
    public void updateSchool(School school) {
        enquiryPreferences.setSchoolName(school.getName());
        enquiryPreferences.setSchoolID(school.getBranchId());
        setSchoolName();
        new GetEnquiryQuestions().execute();
        setViewPager();
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. LOGOUT wipes local data, and
     * CLOSE finishes the activity while the deleted flag is still set.
     */
    public void teacherDeleted() {
        new AlertDialog.Builder(this)
                .setTitle("Alert...")
                .setMessage("Your profile has been disassociated from school , please contact school or customer support.")
                .setCancelable(false)
                .setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (enquiryPreferences.getProfileDeleted()) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Saves today's date as the last check first, then shows the in-layout permission overlay with
     * "Enquiry" as the title. OK requests the call permissions and turns on call identification,
     * while the other button only hides the overlay; both restore the branch title.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDialog() {
        enquiryPreferences.setLastUpdateCheckDate(new Date());
        permissionLayout.setVisibility(View.VISIBLE);
        TextView ok = findViewById(R.id.ok);
        TextView later = findViewById(R.id.latter);
        final Dialog aDialog = new Dialog(this);
        try {
            if (toolbar != null) {
                getSupportActionBar().setTitle("Enquiry");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePermission();
                enquiryPreferences.setCallIdentification(true);
                permissionLayout.setVisibility(View.GONE);
                setSchoolName();
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionLayout.setVisibility(View.GONE);
                setSchoolName();
            }
        });
        aDialog.show();
    }

    /**
     * Asks for the call and call-log permissions through the grant library, which requests only
     * those not yet granted; both result callbacks do nothing.
     */
    public void updatePermission() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(HomePageActivity.this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onDenied(String permission) {

                    }
                });
    }

    private boolean isToday(Date date) {
        Calendar calendar = toCalendar(date);
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Wraps the date in a Calendar that uses the default time zone and locale.
     */
    public static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }


    /**
     * Writes the OS version, model and manufacturer to the Parse installation only when no OS
     * version is stored yet, so it runs once per installation. saveEventually queues the save
     * until the network is available, and any error is logged.
     */
    public void updateDeviceInfo() {
        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if (installation.getString("osVersion") == null ||
                    (installation.getString("osVersion").length() == 0)) {
                installation.put("osVersion", Build.VERSION.RELEASE);
                installation.put("deviceModel", Build.MODEL);
                installation.put("deviceManufacturer", Build.MANUFACTURER);
                installation.saveEventually();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================================================================================
    // Home Scree pager
    // ============================================================================================

    public void setViewPager() {
        pager = (ClickableViewPager) findViewById(R.id.image_pager);
        // A tapped page opens the carousel screen and passes the school's album ID when one is
        // stored. A database error is logged and the screen still opens without the extra.
        pager.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(HomePageActivity.this, CarouselActivity.class);
                try {
                    School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                    String albumId = "";
                    if (school != null) {
                        if (school.getEnquiryAlbumId() != null) {
                            if (school.getEnquiryAlbumId().length() > 0) {
                                albumId = school.getEnquiryAlbumId();
                                intent.putExtra("albumId", albumId);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
        // The same ImageView instance is added once for each page. These entries only set the page
        // count, because Pager.instantiateItem builds its own views.
        ImageView updatesTab = new ImageView(this);
        try {
            School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
            String albumId = "";
            // A school with an album ID loads every album for that ID; a missing school or a null
            // ID gives an empty list and the static fallback image.
            if (school != null && school.getEnquiryAlbumId() != null) {
                albumId = school.getEnquiryAlbumId();
                albums = DBUtil.getAllAlbumsGivenId(albumId);
            } else {
                albums = new ArrayList<>();
            }
            views.clear();
            // Example: three albums give three pages, with the pager shown and the static image
            // hidden. No albums give a single entry, with the pager hidden and the static image
            // shown.
            if (albums != null && albums.size() > 0) {
                // One page per album image
                for (Album album : albums) {
                    views.add(updatesTab);
                }
                expandedImage.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
            } else {
                views.add(updatesTab);
                expandedImage.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);

                double no = Math.random();
                if (no % 2 == 0) {
                    expandedImage.setImageDrawable(getResources().getDrawable(R.drawable.women_enq));
                } else {
                    expandedImage.setImageDrawable(getResources().getDrawable(R.drawable.web_kid));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (pagerAdapter == null) {
            pagerAdapter = new Pager(views, HomePageActivity.this);
            pager.setAdapter(pagerAdapter);
            timer = new Timer();
            // The first tick runs immediately and then repeats every 4000 ms for as long as the
            // timer lives.
            timer.scheduleAtFixedRate(new HomePageActivity.RemindTask(), 0, 4000);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Runs on the Timer's own thread and posts each pager move to the UI thread, because views may
     * only be changed there. The index resets to 0 once it passes the page count, so the carousel
     * wraps back to the start.
     */
    class RemindTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (page > views.size()) {
                        page = 0;
                    }
                    if (pager != null) {
                        pager.setCurrentItem(page++);
                    }
                }
            });
        }
    }


    // ================================================================================================
    // Classes
    // ================================================================================================

    class Pager extends PagerAdapter {
        List<View> views;
        Context context;

        Pager(List<View> views, Context context) {
            super();
            this.views = views;
            this.context = context;
        }

        /**
         * Returns the entry from the shared list, not the view currently on screen.
         */
        public View getView(int position) {
            return views.get(position);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ImageView that instantiateItem added for this position.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Creates a new center-cropped ImageView for each position. A position with no
            // matching album, such as the single fallback page, gets an ImageView with no image
            // loaded.
            ImageView iv = new ImageView(HomePageActivity.this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (albums != null) {
                if (albums.size() > position) {
                    GlideUtil.loadImage(HomePageActivity.this, albums.get(position).getImagePath(), iv, R.color.grey, R.color.grey);
                }
            }
            container.addView(iv);
            return iv;
        }

        @Override
        public int getItemPosition(Object object) {
            // The objects passed in are ImageViews from instantiateItem, which are never in views,
            // so this returns POSITION_NONE and every notifyDataSetChanged rebuilds all pages.
            int index = views.indexOf(object);

            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so identity is the right test.
            return view == object;
        }
    }

    /**
     * Refreshes the user's profile, role, schools, album and institute name from Parse into
     * preferences and the local database. It returns 100 when the teacher record is marked
     * deleted, and 0 otherwise, including after any caught exception. Progress is published with a
     * School object to refresh the visitor tile and with an Album object to rebuild the carousel
     * on the UI thread.
     */
    private class UserAndSchoolRefresh extends AsyncTask<Void, ParseObject, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<ParseObject> teacherParseObjects = ParseUtil.getParseObjects("Teacher", "objectId", enquiryPreferences.getUserID());
                if (teacherParseObjects != null) {
                    if (teacherParseObjects.size() > 0) {
                        ParseObject teacherParseObject = teacherParseObjects.get(0);
                        List<ParseObject> schoolParseObjects = new ArrayList<>();
                        // A deleted teacher ends the refresh before any profile value is written;
                        // any other case resets the flag, so a profile that has been restored
                        // becomes usable again.
                        if (teacherParseObject.get("deleted") != null) {
                            if (teacherParseObject.getBoolean("deleted")) {
                                return 100;
                            }
                            enquiryPreferences.setProfileDeleted(false);
                        } else {
                            enquiryPreferences.setProfileDeleted(false);
                        }
                        String name = (String) teacherParseObject.get("Name");
                        String phoneNumber = teacherParseObject.getString("PhoneNumber");
                        int role = teacherParseObject.getInt("Role");
                        String email = teacherParseObject.getString("EMail");
                        String instituteId = teacherParseObject.getString("instituteId");
                        List<String> keys = new ArrayList<>();
                        if (teacherParseObject.get("Photo") != null) {
                            ParseFile photoFile = teacherParseObject.getParseFile("Photo");
                            enquiryPreferences.setProfileURL(photoFile.getUrl());
                        }
                        if (teacherParseObject.get("designation") != null) {
                            enquiryPreferences.setUserDesignation(teacherParseObject.getString("designation"));
                        }
                        enquiryPreferences.setUserID(teacherParseObject.getObjectId());
                        enquiryPreferences.setProfilePhoneNumber(phoneNumber);
                        enquiryPreferences.setProfileName(name);
                        enquiryPreferences.setProfileEmail(email);

                        // Teachers and center heads get their single SchoolID. Directors get the
                        // schools in their list, or every school of their institute when the list
                        // is missing or empty.
                        if (role == Constants.TEACHERROLE || role == Constants.CENTERHEAD) {
                            schoolParseObjects = ParseUtil.getSchoolParseObjects("objectId", teacherParseObject.getString("SchoolID"));

                        } else if (role == Constants.DIRECTOR) {
                            keys = teacherParseObjects.get(0).getList("schools");
                            if (keys != null) {
                                if (keys.size() > 0) {
                                    schoolParseObjects = ParseUtil.getParseObjects("School", "objectId", keys, "deleted", true);
                                } else {
                                    schoolParseObjects = ParseUtil.getSchoolParseObjects("instituteId", instituteId);
                                }
                            } else {
                                schoolParseObjects = ParseUtil.getSchoolParseObjects("instituteId", instituteId);
                            }
                        }
                        List<School> schoolArrayList = new ArrayList<>();
                        if (schoolParseObjects != null) {
                            if (schoolParseObjects.size() > 0) {

                                for (int i = 0; i < schoolParseObjects.size(); i++) {
                                    // Feature values are taken only from the selected school, and
                                    // only when it has a featuresList. Index 15 gives the visitor
                                    // feature, or 0 when the list has fewer than 16 entries; index
                                    // 16 gives SMS-on-alert, or 2 when it has fewer than 17.
                                    // Example: a 16-entry list sets visitor from index 15 and SMS
                                    // to 2.
                                    if (schoolParseObjects.get(i).getObjectId().equals(enquiryPreferences.getSchoolID())) {
                                        if (schoolParseObjects.get(i).get("featuresList") != null) {
                                            List<Number> numbers = schoolParseObjects.get(i).getList("featuresList");
                                            if (numbers != null && numbers.size() >= 16) {
                                                enquiryPreferences.setVisitorFeature((int) numbers.get(15));
                                            } else {
                                                enquiryPreferences.setVisitorFeature(0);
                                            }
                                            // Published between the two feature writes, so the UI
                                            // thread can show or hide the visitor tile as soon as
                                            // its value is saved.
                                            publishProgress(schoolParseObjects.get(i));
                                            if (numbers != null && numbers.size() >= 17) {
                                                enquiryPreferences.setSMSOnAlertFeature((int) numbers.get(16));
                                            } else {
                                                enquiryPreferences.setSMSOnAlertFeature(2);
                                            }
                                        }
                                    }
                                    // A school already stored is updated in place, and its logo is
                                    // downloaded again only when the stored logo URL differs from
                                    // the server's. A new school is inserted and its logo fetched.
                                    // In both cases that school's enquiries are then copied into
                                    // SQL.
                                    School school = DBUtil.getSchoolFromDB(schoolParseObjects.get(i).getObjectId());
                                    if (school != null) {
                                        school = DBUtil.updateSchool(school, schoolParseObjects.get(i));
                                        schoolArrayList.add(school);

                                        ParseFile file = (ParseFile) schoolParseObjects.get(i).get("logo");
                                        if (file != null && school.getLogoUrl() != null
                                                && !school.getLogoUrl().equals(file.getUrl())) {
                                            DBUtil.downloadSchoolLogo(schoolParseObjects.get(i));
                                        }
                                    } else {
                                        schoolArrayList.add(DBUtil.insertSchool(schoolParseObjects.get(i)));
                                        DBUtil.downloadSchoolLogo(schoolParseObjects.get(i));
                                    }
                                    DBUtil.getEnquiryEntryFromParseAndAddInSQl(schoolParseObjects.get(i).getObjectId());
                                }
                                // The institute ID is taken from the first school returned.
                                enquiryPreferences.setInstituteId(schoolParseObjects.get(0).getString("instituteId"));
                            }
                        }

                        // Used only when the Role field is absent; the stored role is then
                        // overwritten with this value.
                        int userRole = 101;
                        if (teacherParseObject.get("Role") != null) {
                            userRole = teacherParseObject.getInt("Role");
                        }
                        enquiryPreferences.setUserRole(userRole);

                        // Reads the local row for the selected branch, which the loop above has
                        // just inserted or updated, so its album ID is current.
                        School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                        String imageAlbum = school.getEnquiryAlbumId();
                        if (imageAlbum != null && !imageAlbum.isEmpty()) {
                            List<ParseObject> albumParseObjects = ParseUtil.getParseObjects("Album", "albumId", imageAlbum);
                            if (albumParseObjects != null) {
                                if (albumParseObjects.size() > 0) {
                                    DBUtil.insertAlbum(albumParseObjects);
                                    // Only the first album object is published, since
                                    // onProgressUpdate reloads all album rows from the database
                                    // anyway.
                                    publishProgress(albumParseObjects.get(0));
                                }
                            }
                        }
                        // Only directors get the institute name, which the drawer header shows
                        // instead of the school name.
                        if (userRole == Constants.DIRECTOR) {
                            List<ParseObject> parseObjects = ParseUtil.getParseObjectsbyInstituteId("Institute", "objectId", instituteId);
                            if (parseObjects != null) {
                                if (parseObjects.size() > 0) {
                                    enquiryPreferences.setInstituteName(parseObjects.get(0).getString("name"));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(ParseObject... values) {
            super.onProgressUpdate(values);
            if (values[0].getClassName().equals("School")) {
                if (enquiryPreferences.getVisitorFeature() > 0) {
                    visitorLayout.setVisibility(View.VISIBLE);
                } else {
                    visitorLayout.setVisibility(View.GONE);
                }
            } else if (values[0].getClassName().equals("Album")) {
                setViewPager();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 100) {
                if (!enquiryPreferences.getProfileDeleted()) {
                    enquiryPreferences.setProfileDeleted(true);
                    teacherDeleted();
                }
            }
            if (enquiryPreferences.getVisitorFeature() > 0) {
                visitorLayout.setVisibility(View.VISIBLE);
            } else {
                visitorLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the staff of every locally stored school and replaces the whole Teacher table with
     * them. With no local schools, nothing is fetched or dropped. The update time is saved right
     * after the fetch, and SQL or Parse errors are logged while the task still returns true.
     */
    public class TeachersAndClassroomsUpdate extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Date currentDate = new Date();

                List<String> ids = new ArrayList<>();

                List<School> schools = DBUtil.getSchools();
                if (schools != null) {
                    if (schools.size() > 0) {
                        for (School school : schools) {
                            ids.add(school.getBranchId());
                        }
                        List<ParseObject> staffParseObjects = ParseUtil.getStaffFromParse("Teacher",
                                "SchoolID", ids, "instituteId", enquiryPreferences.getInstituteId(), null);
                        enquiryPreferences.setDateForGivenKey(currentDate, "teachersUpdatedAt_");
                        Log.d("UPDATE", "Teacher update finished");

                        // Recreate the teacher table and save the fetched teacher objects
                        TableUtils.dropTable(DBUtil.databaseHelper.getConnectionSource(), Teacher.class, true);
                        TableUtils.createTable(DBUtil.databaseHelper.getConnectionSource(), Teacher.class);
                        // The table has already been recreated at this point, so a null or empty
                        // fetch leaves it empty until the next run.
                        if (staffParseObjects != null) {
                            if (staffParseObjects.size() > 0) {
                                for (ParseObject object : staffParseObjects) {
                                    DBUtil.createTeacher(object);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (com.parse.ParseException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Incremental sync of reminders and notes for all local schools since the stored update time.
     * New future reminders are stored and scheduled as local notifications, and past reminders are
     * stored without scheduling. Notes are stored as they arrive. Any failure is logged, and the
     * result is false only for exceptions other than ParseException.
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
                    List<String> ids = new ArrayList<>();
                    List<School> schools = new ArrayList<>();
                    try {
                        // A failed school read leaves the list empty, so the fetches below run
                        // with no school IDs.
                        schools = DBUtil.getSchools();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i < schools.size(); i++) {
                        ids.add(schools.get(i).getBranchId());
                    }
                    Calendar todayCal = Calendar.getInstance();
                    Date updateAt = enquiryPreferences.getNoteAndReminderUpdateTime();
                    // Taken before either fetch, so that items changed while this run is fetching
                    // fall inside the next run's window.
                    Date currentTime = new Date();
                    List<ParseObject> reminderList = ParseUtil.getParseObjects("EnquiryReminder", "schoolId", ids, "reminderDateTime", updateAt);
                    if (reminderList != null) {

                        for (ParseObject parseObject : reminderList) {
                            if (parseObject.getDate("reminderDateTime") != null) {
                                // Only future reminders that are not stored yet get a local notification
                                if (parseObject.getDate("reminderDateTime").after(todayCal.getTime())) {
                                    // The stored-row check keeps a reminder that was already
                                    // synced from being scheduled a second time on later runs.
                                    EnquiryReminder storedReminder = DBUtil.getEnquiryReminderFromDB("objectId", parseObject.getObjectId());
                                    if (storedReminder == null) {
                                        EnquiryReminder enquiryReminder = DBUtil.createEnquiryReminderParse(parseObject);
                                        // Scheduling follows the insert because it uses the ID of
                                        // the row just created, together with its time, title and
                                        // body.
                                        new ReminderManager(getApplicationContext()).setReminder(enquiryReminder.getId(),
                                                getCalender(enquiryReminder.getReminderDateTime()), enquiryReminder.getEnquiryReminderTitle(),
                                                enquiryReminder.getEnquiryReminderBody(), 1);
                                    }
                                } else {
                                    DBUtil.createEnquiryReminderParse(parseObject);
                                }
                            }
                        }
                    }
                    List<ParseObject> noteList = ParseUtil.getParseObjects("EnquiryNotes", "schoolId", ids, "updatedAt", updateAt);
                    // Saved only after both fetches return. A ParseException from either one skips
                    // it, so the same window is fetched again on the next run.
                    enquiryPreferences.setNoteAndReminderUpdateTime(currentTime);
                    if (noteList != null) {
                        for (ParseObject parseObject : noteList) {
                            DBUtil.createEnquiryNotesParse(parseObject);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Wraps the reminder's date in a Calendar in the default time zone, as ReminderManager
         * expects.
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
     * Directors sync tags for all local schools; other roles sync only the selected school. The
     * tag timestamp moves forward only when the sync does not throw, and any exception makes the
     * result false.
     */
    private class getTagList extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<String> ids = new ArrayList<>();
                if (enquiryPreferences.getUserRole() == Constants.DIRECTOR) {
                    List<School> schools = new ArrayList<>();
                    try {
                        schools = DBUtil.getSchools();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < schools.size(); i++) {
                        ids.add(schools.get(i).getBranchId());
                    }
                } else {
                    ids.add(enquiryPreferences.getSchoolID());
                }
                DBUtil.getTagListsFromParseAndAddInSQl(ids, enquiryPreferences.getLastTagsUpdatedTime());
                enquiryPreferences.setLastTagsUpdatedTime();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Pulls enquiry questions for the selected school that changed since that school's own
     * timestamp, or all of them when none is stored. The timestamp is saved right after the fetch
     * and before the inserts. Nothing happens when the selected school is not yet in the local
     * database.
     */
    private class GetEnquiryQuestions extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.d("EnquiryQuestions", ": Start");
                School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                if (school != null) {
                    List<ParseObject> enquiryQuestions;
                    if (enquiryPreferences.getLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID()) != null) {
                        enquiryQuestions = ParseUtil.getEnquiryQuestions(school, enquiryPreferences.getLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID()));
                    } else {
                        enquiryQuestions = ParseUtil.getEnquiryQuestions(school, null);
                    }
                    enquiryPreferences.setLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID());
                    if (enquiryQuestions != null) {
                        if (enquiryQuestions.size() > 0) {
                            for (int j = 0; j < enquiryQuestions.size(); j++) {
                                DBUtil.createEnquiryQuestionFromParse(enquiryQuestions.get(j));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Rebuilds the enquiry table from scratch, with the loader shown, from every non-deleted
     * enquiry of all local schools. A single entry that fails is logged and skipped. A SQL or
     * Parse failure returns false, which leaves the new-update flag set.
     */
    private class UpdateEnquiryList extends AsyncTask<Void, ParseObject, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The drop happens before the fetch, so the table stays empty while the download
                // runs and stays empty if the fetch fails.
                TableUtils.dropTable(DBUtil.databaseHelper.getConnectionSource(), EnquiryEntry.class, true);
                TableUtils.createTable(DBUtil.databaseHelper.getConnectionSource(), EnquiryEntry.class);
                List<String> ids = new ArrayList<>();

                List<School> schools = DBUtil.getSchools();
                if (schools.size() > 0) {
                    for (School school : schools) {
                        ids.add(school.getBranchId());
                    }
                }
                List<ParseObject> parseObjects = ParseUtil.getParseObjectsList("Enquiry", "schoolId", ids, "isDeleted", false);
                if (parseObjects != null) {
                    if (parseObjects.size() > 0) {
                        if (DBUtil.databaseHelper != null) {
                            for (ParseObject parseObject : parseObjects) {
                                try {
                                    DBUtil.createEnquiryEntryFromParse(parseObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (com.parse.ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts, so the loader is showing
            // for the whole rebuild.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            // Only a successful rebuild clears the new-update flag that makes onCreate force a
            // logout.
            if (aBoolean) {
                enquiryPreferences.setNewUpdate(false);
            }
        }
    }

}
