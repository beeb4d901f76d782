package com.obtavia.enquiry.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.fragments.LeadsFragment;
import com.obtavia.enquiry.fragments.ProfileFragment;
import com.obtavia.enquiry.fragments.TagFragment;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryForTagMap;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EnquiryFormActivity extends AppCompatActivity {


    /**
     * Source of the current branch id, branch name and user role; the branch id is read again at
     * each save and each tag lookup, so updateSchool changes where later saves go.
     */
    EnquiryPreferences enquiryPreferences;
    private EditText kidName, fatherName, fatherMobile, motherName, motherMobile, fatherEmail, motherEmail, guardianName, guardianMobile, guardianEmail, additionalNoteEv;
    private TextView enquiryTv, dateOfBarthTv, genderTv, schoolName, classNameTv, admissionYearTv, sourceTv, enquiryDateTv;
    /**
     * enquiryDate starts as the moment the activity is built, so a new entry is dated today unless
     * the user picks another day; kidDateOfBirth stays null until a date is picked or loaded, and
     * that null is what validation checks.
     */
    private Date kidDateOfBirth, enquiryDate = new Date();
    PageLoader progressDialog;
    Button submitButton;
    private String selectedYear, selectedGender, selectedClass, selectedSource;
    /**
     * Shared scratch fields for both date pickers: each picker overwrites them with today before
     * opening and with the picked values afterwards.
     */
    private int year, month, day;
    private ImageView profileImage, schoolLogoImage;
    private ScrollView scrollView;
    /**
     * Decides between create and update at save time and locks the profile and tab actions;
     * dataSavedDialog resets it to false before finishing.
     */
    boolean isEdit = false;
    EnquiryEntry editEnquiryEntry = null;
    /**
     * Picked tags per kind; their tagObjectId values become the tagId of each EnquiryForTagMap
     * row, and the class list's texts become the enquiryFor array. mTagReceiver replaces these
     * lists with new ones rather than editing them.
     */
    List<Tag> classTags = new ArrayList<>(), yearTags = new ArrayList<>(), sourceTags = new ArrayList<>();
    /**
     * Kind of tag picker last opened ("enquiryfor", "year" or "source"); mTagReceiver uses it to
     * know which field and list the returned selection belongs to.
     */
    String tagType;
    /**
     * Container that hosts ProfileFragment or LeadsFragment; it is shown in place of the form
     * scroll view, never alongside it.
     */
    View content;
    private FrameLayout tagFragmentContainer;
    private ImageButton backButton, rightButton;
    private TextView headerName;
    private RelativeLayout selectionBar;
    private RelativeLayout formLayout, registerLayout, profileLayout, titleBar;
    private TextView profileTv, registerTv, formTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_form);
        // Called before any other DBUtil use in this activity, including the tag lookups that
        // updateLeadProfileForEdit makes further down in onCreate.
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        kidName = (EditText) findViewById(R.id.kidName);
        schoolLogoImage = (ImageView) findViewById(R.id.schoolLogo);

        profileImage = (ImageView) findViewById(R.id.profileImage);
        fatherName = (EditText) findViewById(R.id.fatherName);
        fatherMobile = (EditText) findViewById(R.id.fatherMobile);
        fatherEmail = (EditText) findViewById(R.id.fatherEmail);
        motherName = (EditText) findViewById(R.id.motherName);
        motherMobile = (EditText) findViewById(R.id.motherMobile);
        motherEmail = (EditText) findViewById(R.id.motherEmail);
        guardianName = (EditText) findViewById(R.id.guardianName);
        guardianMobile = (EditText) findViewById(R.id.guardianMobile);
        guardianEmail = (EditText) findViewById(R.id.guardianEmail);
        submitButton = (Button) findViewById(R.id.submitButton);
        enquiryTv = (TextView) findViewById(R.id.enquiryTv);
        dateOfBarthTv = (TextView) findViewById(R.id.dateOfBarthTv);
        schoolName = (TextView) findViewById(R.id.schoolNameTv);
        classNameTv = (TextView) findViewById(R.id.classNameTv);
        sourceTv = (TextView) findViewById(R.id.sourceTv);
        admissionYearTv = (TextView) findViewById(R.id.admissionYearTv);
        genderTv = (TextView) findViewById(R.id.genderTv);
        additionalNoteEv = (EditText) findViewById(R.id.informationEv);
        enquiryDateTv = (TextView) findViewById(R.id.enquiryDateTv);
        // Top Header
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        rightButton = (ImageButton) findViewById(R.id.rightButton);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("Enquiry");
        selectionBar = (RelativeLayout) findViewById(R.id.selectionBar);
        selectionBar.setVisibility(View.GONE);
        formLayout = (RelativeLayout) findViewById(R.id.formLayout);
        registerLayout = (RelativeLayout) findViewById(R.id.registerLayout);
        profileLayout = (RelativeLayout) findViewById(R.id.profileLayout);
        titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        profileTv = (TextView) findViewById(R.id.profileTv);
        registerTv = (TextView) findViewById(R.id.registerTv);
        formTv = (TextView) findViewById(R.id.formTv);
        tagFragmentContainer = (FrameLayout) findViewById(R.id.tagFragmentContainer);
        // The gray background marks the selected tab; initialSetUp paints all tabs white before
        // onClickOption grays the chosen one, so the form tab starts out selected.
        formLayout.setBackgroundColor(Color.rgb(220, 220, 220));
        formTv.setBackgroundColor(Color.rgb(220, 220, 220));
        content = findViewById(R.id.content);
        // The fragment area starts hidden so the form is what the user sees first.
        content.setVisibility(View.GONE);
        // getExtras() is null when the activity is started without extras; the exception is caught
        // here and isEdit stays false, which gives a blank new-entry form.
        try {
            isEdit = getIntent().getExtras().getBoolean("isEdit", false);
            if (isEdit) {
                rightButton.setImageResource(R.mipmap.ic_mode_edit);
                headerName.append("(");
                headerName.append("Edit");
                headerName.append(")");
                rightButton.setVisibility(View.VISIBLE);
                // The entry arrives as a Serializable; when it is absent editEnquiryEntry stays
                // null and updateLeadProfileForEdit leaves the form empty.
                Serializable serializable = getIntent().getExtras().getSerializable("Enquiry");
                if (serializable != null) {
                    editEnquiryEntry = (EnquiryEntry) serializable;
                }
                updateLeadProfileForEdit(editEnquiryEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A phone number handed in by the caller is offered to the mother or father mobile
            // field; it needs at least two characters before the prompt appears, and Cancel leaves
            // both fields unchanged.
            final String newPhone = getIntent().getExtras().getString("newPhone");
            if (newPhone != null && newPhone.length() > 1) {
                new AlertDialog.Builder(EnquiryFormActivity.this).setTitle(newPhone).setMessage("Whom do you want add this phone number?")
                        .setCancelable(true).setNegativeButton("Mother", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        motherMobile.setText(newPhone);
                        dialog.dismiss();
                    }
                }).setPositiveButton("Father", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fatherMobile.setText(newPhone);
                        dialog.dismiss();
                    }
                }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In edit mode the header image shows the edit icon; a new entry hides it and fills the
        // enquiry-date label with today's date from enquiryDate.
        if (isEdit) {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.mipmap.ic_mode_edit);
        } else {
            profileImage.setVisibility(View.GONE);
            profileImage.setImageResource(R.drawable.man_white);
            displayEnquiryDate(enquiryDate);
        }

        // Teachers get the add-person button, which rightButtonClicked uses to open
        // ProfileFragment; leftButtonClicked and onBackPressed also take a teacher-specific path.
        if (enquiryPreferences.getUserRole() == Constants.TEACHERROLE) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.mipmap.ic_person_add);
        }

        progressDialog = new PageLoader(this, "Loading...");
        // Registered here and unregistered in onDestroy, so selections from TagFragment are only
        // received while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTagReceiver, new IntentFilter("TagsForDiary"));
        classNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callTagsFragment("enquiryfor");
            }
        });
        sourceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When editing an entry that came from the app (getEnquiryIsApp true), tapping the
                // source field does nothing; such entries keep their stored source, and saveEntry
                // also skips validation for them.
                if (isEdit) {
                    if (!editEnquiryEntry.getEnquiryIsApp()) {
                        callTagsFragment("source");
                    }
                } else {
                    callTagsFragment("source");
                }
            }
        });
        admissionYearTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callTagsFragment("year");
            }
        });
        genderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGender(v);
            }
        });
        dateOfBarthTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDOB(v);
            }
        });
        enquiryDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnquiryDate(v);
            }
        });
        schoolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSchoolListForDirector(v);
            }
        });
        enquiryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEnquiry(v);
            }
        });
    }

    /**
     * For teachers the header back button behaves like onClickEnquiry. Other roles first close an
     * open tag picker, then on a second press leave, asking for confirmation only when
     * checkForEnteredData finds something typed.
     */
    public void leftButtonClicked(View view) {
        if (enquiryPreferences.getUserRole() == Constants.TEACHERROLE) {
            onClickEnquiry(view);
        } else {
            // Closing the picker this way sends no broadcast, so the previous tag selection and
            // field text stay as they were.
            if (tagFragmentContainer.getVisibility() == View.VISIBLE) {
                tagFragmentContainer.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.GONE);
            } else {
                if (checkForEnteredData()) {
                    showConfirmationMessage();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        schoolName.setText(enquiryPreferences.getSchoolName());
        setSchoolLogo();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTagReceiver);
        super.onDestroy();
    }

    /**
     * Teacher presses go back one layer at a time: profile or leads pane, then tag picker, then
     * leaving the form (with confirmation if data was entered). If none of these panes is visible
     * nothing happens. Other roles close the tag picker or leave, and hide the header image
     * instead of showing it.
     */
    @Override
    public void onBackPressed() {
        if (enquiryPreferences.getUserRole() == Constants.TEACHERROLE) {
            if (content.getVisibility() == View.VISIBLE) {
                content.setVisibility(View.GONE);
                tagFragmentContainer.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                profileImage.setImageResource(R.drawable.man_white);
            } else if (tagFragmentContainer.getVisibility() == View.VISIBLE) {
                tagFragmentContainer.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                profileImage.setImageResource(R.drawable.man_white);
                profileImage.setVisibility(View.VISIBLE);
            } else if (scrollView.getVisibility() == View.VISIBLE) {
                if (checkForEnteredData()) {
                    showConfirmationMessage();
                } else {
                    finish();
                }
            }
        } else {
            if (tagFragmentContainer.getVisibility() == View.VISIBLE) {
                tagFragmentContainer.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.GONE);
            } else {
                if (checkForEnteredData()) {
                    showConfirmationMessage();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Returns true at the first non-empty field in the order checked. Guardian fields and the
     * enquiry date are not checked, so a form holding only guardian details is left without a
     * prompt. Values prefilled in edit mode count as entered.
     */
    public boolean checkForEnteredData() {
        if (kidName.getText().toString().length() > 0) {
            return true;
        } else if (fatherName.getText().toString().length() > 0) {
            return true;
        } else if (classNameTv.getText().toString().length() > 0) {
            return true;
        } else if (admissionYearTv.getText().toString().length() > 0) {
            return true;
        } else if (sourceTv.getText().toString().length() > 0) {
            return true;
        } else if (additionalNoteEv.getText().toString().length() > 0) {
            return true;
        } else if (kidDateOfBirth != null) {
            return true;
        } else if (genderTv.getText().toString().length() > 0) {
            return true;
        } else if (fatherMobile.getText().toString().length() > 0) {
            return true;
        } else if (fatherEmail.getText().toString().length() > 0) {
            return true;
        } else if (motherName.getText().toString().length() > 0) {
            return true;
        } else if (motherEmail.getText().toString().length() > 0) {
            return true;
        } else if (motherMobile.getText().toString().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The buttons are swapped against the usual positive/negative roles: "Yes" is the negative
     * button and finishes without saving, "No" is the positive button and only closes the prompt.
     */
    public void showConfirmationMessage() {
        new AlertDialog.Builder(EnquiryFormActivity.this).setTitle("Confirm Navigation ").setMessage("The information you entered will be lost if you navigate away from this page. Are you sure you want leave the page?")
                .setCancelable(true).setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        }).setPositiveButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Closes the profile or leads pane if it is open; otherwise leaves the activity at once,
     * without the unsaved-data prompt that the back key shows.
     */
    public void onClickEnquiry(View view) {
        if (content.getVisibility() == View.VISIBLE) {
            content.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.drawable.man_white);
        } else {
            finish();
        }
    }

    /**
     * Acts only for new entries: toggles between the form and a fresh ProfileFragment in the
     * content area, switching the header image between the white and gray person icons to show
     * which pane is open.
     */
    public void rightButtonClicked(View view) {
        if (!isEdit) {
            if (content.getVisibility() == View.VISIBLE) {
                content.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                profileImage.setImageResource(R.drawable.man_white);
            } else {
                // Only the profile tab is painted gray here; the tab that was gray before keeps
                // its color, since initialSetUp is not called on this path.
                profileLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                profileTv.setBackgroundColor(Color.rgb(220, 220, 220));
                content.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                profileImage.setImageResource(R.drawable.man_gray);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content, new ProfileFragment());
                transaction.commit();
            }
        }
    }

    /**
     * Tab switching for new entries only. initialSetUp clears every highlight first, then the
     * tapped layout's id decides which tab turns gray and which pane shows. The form tab commits
     * no transaction and refreshes the branch name; the other two replace the content area with a
     * new fragment each time they are tapped.
     */
    public void onClickOption(View view) {
        if (!isEdit) {
            initialSetUp();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            switch (view.getId()) {
                case R.id.formLayout:

                    formLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                    formTv.setBackgroundColor(Color.rgb(220, 220, 220));
                    content.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    schoolName.setText(enquiryPreferences.getSchoolName());
                    break;
                case R.id.profileLayout:

                    profileLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                    profileTv.setBackgroundColor(Color.rgb(220, 220, 220));
                    scrollView.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    transaction.replace(R.id.content, new ProfileFragment());
                    transaction.commit();
                    break;
                case R.id.registerLayout:
                    registerLayout.setBackgroundColor(Color.rgb(220, 220, 220));
                    registerTv.setBackgroundColor(Color.rgb(220, 220, 220));
                    scrollView.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    transaction.replace(R.id.content, new LeadsFragment());
                    transaction.commit();
                    break;
            }
        }
    }

    /**
     * Paints every tab layout and label white, the unselected look; callers then gray the one tab
     * they select.
     */
    public void initialSetUp() {
        formLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        registerLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        profileLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        profileTv.setBackgroundColor(Color.rgb(255, 255, 255));
        formTv.setBackgroundColor(Color.rgb(255, 255, 255));
        registerTv.setBackgroundColor(Color.rgb(255, 255, 255));
    }

    /**
     * The picker always opens on today, not on an already chosen birth date. On confirm the date
     * is stored at local midnight and shown day-month-year; Calendar months count from zero, so
     * day 5 of month index 2 shows as "5-3-" followed by the year.
     */
    public void setDOB(View view) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The listener's parameter hides the field of the same name, so the outer field is
                // reached through EnquiryFormActivity.this.
                EnquiryFormActivity.this.year = year;
                month = monthOfYear;
                day = dayOfMonth;
                kidDateOfBirth = getDate(year, month, day, 0, 0, 0);
                String date = day + "-" + (month + 1) + "-" + year;
                dateOfBarthTv.setText(date);

            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
        dialog.show();
    }

    /**
     * Same flow as setDOB, but the result replaces enquiryDate, which is written to the
     * "enquiryDate" column on every create and edit.
     */
    public void setEnquiryDate(View view) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                EnquiryFormActivity.this.year = year;
                month = monthOfYear;
                day = dayOfMonth;
                enquiryDate = getDate(year, month, day, 0, 0, 0);
                String date = day + "-" + (month + 1) + "-" + year;
                enquiryDateTv.setText(date);

            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
        dialog.show();
    }

    /**
     * Builds a Date in the device's default time zone from zero-based month values as DatePicker
     * supplies them; the callers pass 0 for hour, minute and second, so the result is local
     * midnight. Milliseconds are cleared as well so no leftover part of the current time remains.
     */
    private Date getDate(int year, int month, int dateOfMonth, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, dateOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Checks run in order and the first missing item is reported in a toast: child name, birth
     * date, gender, admission year, class, source. After that at least one of father, mother or
     * guardian needs a name plus a mobile or an email; for example, a father name with only an
     * email passes. When editing an app-originated entry, all of these checks are skipped.
     */
    public void saveEntry(View view) {
        // editEnquiryEntry is only read after isEdit is true, so for new entries it may be null
        // here.
        if (this.isEdit && this.editEnquiryEntry.getEnquiryIsApp()) {
            editDataInParesAndDataBase();
        } else if (this.kidName.getText().toString().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Child name is missing", Toast.LENGTH_SHORT).show();
        } else if (this.kidDateOfBirth == null) {
            Toast.makeText(getApplicationContext(), "Date of birth is missing", Toast.LENGTH_SHORT).show();
        } else if (this.genderTv.getText().toString().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Gender is missing", Toast.LENGTH_SHORT).show();
        } else if (this.admissionYearTv.getText().toString().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Admission year is missing", Toast.LENGTH_SHORT).show();
        } else if (this.classNameTv.getText().toString().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Admission purpose is missing", Toast.LENGTH_SHORT).show();
        } else if (this.sourceTv.getText().toString().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Source is missing", Toast.LENGTH_SHORT).show();
        } else if ((this.fatherName.getText().toString().length() > 0 && this.fatherMobile.getText().toString().length() > 0) || (this.fatherName.getText().toString().length() > 0 && this.fatherEmail.getText().toString().length() > 0)) {
            if (this.isEdit) {
                editDataInParesAndDataBase();
            } else {
                saveDataIntoParseAndDB();
            }
        } else if ((this.motherName.getText().toString().length() > 0 && this.motherMobile.getText().toString().length() > 0) || (this.motherName.getText().toString().length() > 0 && this.motherEmail.getText().toString().length() > 0)) {
            if (this.isEdit) {
                editDataInParesAndDataBase();
            } else {
                saveDataIntoParseAndDB();
            }
        } else if ((this.guardianName.getText().toString().length() > 0 && this.guardianMobile.getText().toString().length() > 0) || (this.guardianName.getText().toString().length() > 0 && this.guardianEmail.getText().toString().length() > 0)) {
            if (this.isEdit) {
                editDataInParesAndDataBase();
            } else {
                saveDataIntoParseAndDB();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Parent details are missing", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an Enquiry and two Parent objects that share a fresh random familyId, saves the
     * parents first through createFamilyForEnquiry, and saves the Enquiry only if that succeeded.
     * Only non-empty fields are written, so unused columns stay absent. The submit button is
     * disabled here and re-enabled by the OK button of dataSavedDialog.
     */
    public void saveDataIntoParseAndDB() {
        submitButton.setEnabled(false);
        progressDialog.show();
        try {
            final ParseObject enquiryEntryObject = new ParseObject("Enquiry");
            enquiryEntryObject.put("schoolId", enquiryPreferences.getSchoolID());
            // A new enquiry always starts with status 0.
            enquiryEntryObject.put("status", 0);
            enquiryEntryObject.put("createdBy", enquiryPreferences.getUserID());

            // The random UUID is what links this enquiry to its two Parent rows and names the
            // family's role in the parents' ACL.
            String familyID = UUID.randomUUID().toString();
            enquiryEntryObject.put("familyId", familyID);

            // A father and a mother row are built and saved even when their names and contacts are
            // empty; in that case they carry only Relation, FamilyID and NotificationChoice.
            final ParseObject father = new ParseObject("Parent");
            father.put("Relation", "Father");
            father.put("FamilyID", familyID);
            father.put("NotificationChoice", 16127);

            final ParseObject mother = new ParseObject("Parent");
            mother.put("Relation", "Mother");
            mother.put("FamilyID", familyID);
            mother.put("NotificationChoice", 16127);

            if (kidName.getText().toString().length() > 0) {
                enquiryEntryObject.put("kidName", kidName.getText().toString());
            }

            if (fatherName.getText().toString().length() > 0) {
                enquiryEntryObject.put("fatherName", fatherName.getText().toString());
                father.put("Name", fatherName.getText().toString());
            }

            // enquiryFor stores each picked class tag's text in selection order, while
            // kidClassName stores the comma-joined label that mTagReceiver built from the same
            // list.
            if (classNameTv.getText().toString().length() > 0) {
                List<String> listOfTags = new ArrayList<>();
                for (Tag tag : classTags) {
                    listOfTags.add(tag.text);
                }

                enquiryEntryObject.put("enquiryFor", listOfTags);
                enquiryEntryObject.put("kidClassName", classNameTv.getText().toString());
            }

            if (admissionYearTv.getText().toString().length() > 0) {
                enquiryEntryObject.put("year", admissionYearTv.getText().toString());
            }

            if (sourceTv.getText().toString().length() > 0) {
                enquiryEntryObject.put("source", sourceTv.getText().toString());
            }

            if (additionalNoteEv.getText().toString().length() > 0) {
                enquiryEntryObject.put("additionalNote", additionalNoteEv.getText().toString());
            }

            if (kidDateOfBirth != null) {
                enquiryEntryObject.put("dateOfBirth", kidDateOfBirth);
            }

            if (genderTv.getText().toString().length() > 0) {
                enquiryEntryObject.put("kidGender", genderTv.getText().toString());
            }

            if (fatherMobile.getText().toString().length() > 0) {
                // Spaces are stripped from mobiles before they are written, both on the enquiry
                // and on the Parent copy.
                enquiryEntryObject.put("fatherMobile", removeSpaceFromString(fatherMobile.getText().toString()));
                father.put("PhoneNumber", removeSpaceFromString(fatherMobile.getText().toString()));
            }

            if (fatherEmail.getText().toString().length() > 0) {
                enquiryEntryObject.put("fatherEmail", fatherEmail.getText().toString());
                father.put("EMail", fatherEmail.getText().toString());
            }

            if (motherName.getText().toString().length() > 0) {
                enquiryEntryObject.put("motherName", motherName.getText().toString());
                mother.put("Name", motherName.getText().toString());
            }

            if (motherEmail.getText().toString().length() > 0) {
                enquiryEntryObject.put("motherEmail", motherEmail.getText().toString());
                mother.put("EMail", motherEmail.getText().toString());
            }

            if (motherMobile.getText().toString().length() > 0) {
                enquiryEntryObject.put("motherMobile", removeSpaceFromString(motherMobile.getText().toString()));
                mother.put("PhoneNumber", removeSpaceFromString(motherMobile.getText().toString()));
            }

            if (guardianName.getText().toString().length() > 0) {
                enquiryEntryObject.put("guardianName", guardianName.getText().toString());
            }

            if (guardianMobile.getText().toString().length() > 0) {
                enquiryEntryObject.put("guardianMobile", removeSpaceFromString(guardianMobile.getText().toString()));
            }

            if (guardianEmail.getText().toString().length() > 0) {
                enquiryEntryObject.put("guardianEmail", guardianEmail.getText().toString());
            }

            // Written unconditionally: either today from field setup and clearData, or the date
            // picked with setEnquiryDate.
            enquiryEntryObject.put("enquiryDate", enquiryDate);

            // createFamilyForEnquiry blocks until both parents are saved or fail; on failure no
            // Enquiry is written and a toast is shown.
            if (createFamilyForEnquiry(familyID, father, mother)) {
                final ParseACL enquiryAcl = new ParseACL();
                // Only the branch admin role gets read and write access to the enquiry itself; the
                // role name is the branch id followed by "_Admin".
                enquiryAcl.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);  //schoolID_Admin
                enquiryAcl.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                enquiryEntryObject.setACL(enquiryAcl);
                enquiryEntryObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // After a successful save the object has its objectId, which the local
                            // copy and the tag maps in tagMaping rely on.
                            DBUtil.createEnquiryEntryFromParse(enquiryEntryObject);
                            tagMaping(enquiryEntryObject);
                            dataSavedDialog();
                        } else {
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error while Saving Enquiry", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            } else {
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error while Saving Enquiry", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one ACL to both parents: branch admins read and write, branch teachers only read,
     * and the family role (familyID plus "_Role") reads and writes. Then it saves both in one
     * synchronous saveAll call, returning false on a ParseException so the caller can skip the
     * enquiry save.
     */
    public boolean createFamilyForEnquiry(String familyID, ParseObject father, ParseObject mother) {
        ParseACL familyAcl = new ParseACL();
        familyAcl.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);  //schoolID_Admin
        familyAcl.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
        familyAcl.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Teacher", false);
        familyAcl.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Teacher", true);
        familyAcl.setRoleWriteAccess(familyID + "_Role", true);  ///familyID_Role
        familyAcl.setRoleReadAccess(familyID + "_Role", true);  ///familyID_Role
        father.setACL(familyAcl);
        mother.setACL(familyAcl);
        List<ParseObject> save = new ArrayList<>();
        save.add(mother);
        save.add(father);
        try {
            ParseObject.saveAll(save);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Fetches the stored Enquiry by its objectId, overwrites its fields from the form and saves
     * it; Parent rows and the ACL are left untouched. If the fetch fails, only the loader is
     * dismissed and the stack trace printed, with no toast.
     */
    public void editDataInParesAndDataBase() {
        progressDialog.show();
        if (isEdit) {
            final ParseQuery<ParseObject> query = ParseQuery.getQuery("Enquiry");
            query.getInBackground(editEnquiryEntry.getEnquiryEntryObjectId(), new GetCallback<ParseObject>() {
                public void done(final ParseObject enquiryEntryObject, ParseException e) {
                    if (e == null) {
                        // The branch id is rewritten with the currently selected branch, so
                        // switching branch before saving moves the entry to that branch.
                        enquiryEntryObject.put("schoolId", enquiryPreferences.getSchoolID());
                        if (kidName.getText().toString().length() > 0) {
                            enquiryEntryObject.put("kidName", kidName.getText().toString());
                        }
                        if (fatherName.getText().toString().length() > 0) {
                            enquiryEntryObject.put("fatherName", fatherName.getText().toString());
                        }
                        if (classNameTv.getText().toString().length() > 0) {
                            List<String> listOfTags = new ArrayList<>();
                            for (Tag tag : classTags) {
                                listOfTags.add(tag.text);
                            }
                            enquiryEntryObject.put("enquiryFor", listOfTags);
                            enquiryEntryObject.put("kidClassName", classNameTv.getText().toString());
                        }
                        if (admissionYearTv.getText().toString().length() > 0) {
                            enquiryEntryObject.put("year", admissionYearTv.getText().toString());
                        }
                        if (sourceTv.getText().toString().length() > 0) {
                            enquiryEntryObject.put("source", sourceTv.getText().toString());
                        }
                        // String lengths are never negative, so these ">= 0" tests always pass:
                        // the note, mother, guardian and father contact fields are written even
                        // when empty, which stores an empty string in place of the old value. Kid
                        // name, father name, class, year, source and gender are written only when
                        // non-empty.
                        if (additionalNoteEv.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("additionalNote", additionalNoteEv.getText().toString());
                        }
                        if (kidDateOfBirth != null) {
                            enquiryEntryObject.put("dateOfBirth", kidDateOfBirth);
                        }
                        if (genderTv.getText().toString().length() > 0) {
                            enquiryEntryObject.put("kidGender", genderTv.getText().toString());
                        }
                        if (fatherMobile.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("fatherMobile", removeSpaceFromString(fatherMobile.getText().toString()));
                        }
                        if (fatherEmail.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("fatherEmail", fatherEmail.getText().toString());
                        }
                        if (motherName.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("motherName", motherName.getText().toString());
                        }
                        if (motherEmail.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("motherEmail", motherEmail.getText().toString());
                        }
                        if (motherMobile.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("motherMobile", removeSpaceFromString(motherMobile.getText().toString()));
                        }
                        if (guardianName.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("guardianName", guardianName.getText().toString());
                        }
                        if (guardianMobile.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("guardianMobile", removeSpaceFromString(guardianMobile.getText().toString()));
                        }
                        if (guardianEmail.getText().toString().length() >= 0) {
                            enquiryEntryObject.put("guardianEmail", guardianEmail.getText().toString());
                        }
                        enquiryEntryObject.put("enquiryDate", enquiryDate);
                        // Same success path as a new save: local copy, tag maps (the edit branch
                        // of tagMaping, since isEdit is still true), then the saved dialog.
                        enquiryEntryObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    DBUtil.createEnquiryEntryFromParse(enquiryEntryObject);
                                    tagMaping(enquiryEntryObject);
                                    dataSavedDialog();
                                } else {
                                    progressDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Error while Saving Enquiry", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes only plain space characters; for example "98 76 5" becomes "98765", while tabs,
     * dashes and other separators stay in the value.
     */
    public String removeSpaceFromString(String str) {
        return str.replace(" ", "");
    }

    /**
     * Returns at once for the director role; for other roles it lists the branches stored in the
     * local database and shows a picker only when there are at least two. A failed query leaves
     * the list empty, so nothing is shown.
     */
    public void showSchoolListForDirector(View view) {
        if (enquiryPreferences.getUserRole() == Constants.DIRECTOR)
            return;
        final ArrayList<String> schoolListForDirector = new ArrayList<>();
        List<School> schools = new ArrayList<>();
        try {
            schools = DBUtil.getSchools();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < schools.size(); i++) {
            schoolListForDirector.add(schools.get(i).getName());
        }
        if (schoolListForDirector.size() > 1) {
            final Dialog alertDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.selection_item_list, null);
            alertDialog.setContentView(convertView);
            alertDialog.setTitle("Select Branch..");
            ListView lv = (ListView) convertView.findViewById(R.id.layout_list_school_list_LST_school);
            // The adapter's rows are built from schools in the same order, so the tapped row index
            // picks the matching School from finalSchools.
            final List<School> finalSchools = schools;
            lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, schoolListForDirector.toArray(new String[schoolListForDirector.size()])));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, final View arg1, final int which, long id) {
                    updateSchool(finalSchools.get(which));
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Stores the chosen branch name and branch id in preferences, then refreshes the label and
     * logo from those preferences; every later save and tag lookup uses the new branch id.
     */
    public void updateSchool(School school) {
        enquiryPreferences.setSchoolName(school.getName());
        enquiryPreferences.setSchoolID(school.getBranchId());
        schoolName.setText(enquiryPreferences.getSchoolName());
        setSchoolLogo();
    }

    /**
     * Records which tags the enquiry carries as EnquiryForTagMap rows holding tagType, tagId and
     * enquiryId. New entries get one row per picked tag; edits compare stored rows with the picked
     * tags and update, soft-delete or add rows. Saves via saveAll are synchronous, and the rows
     * re-read from Parse are mirrored into the local database.
     */
    public void tagMaping(ParseObject enquiry) {
        List<ParseObject> saveList = new ArrayList<>();
        if (!isEdit) {
            for (Tag tag : classTags) {
                ParseObject map = new ParseObject("EnquiryForTagMap");
                map.put("tagType", "enquiryfor");
                map.put("tagId", tag.tagObjectId);
                map.put("enquiryId", enquiry.getObjectId());
                saveList.add(map);
            }

            for (Tag tag : yearTags) {
                ParseObject map = new ParseObject("EnquiryForTagMap");
                map.put("tagType", "year");
                map.put("tagId", tag.tagObjectId);
                map.put("enquiryId", enquiry.getObjectId());
                saveList.add(map);
            }

            for (Tag tag : sourceTags) {
                ParseObject map = new ParseObject("EnquiryForTagMap");
                map.put("tagType", "source");
                map.put("tagId", tag.tagObjectId);
                map.put("enquiryId", enquiry.getObjectId());
                saveList.add(map);
            }
            // Rows are saved only when more than two were built. One class, one year and one
            // source tag give three rows and are saved; two rows or fewer are not saved at all.
            if (saveList.size() > 2) {
                try {
                    ParseObject.saveAll(saveList);
                    // The rows are read back from Parse by enquiryId after saving, so the local
                    // copies carry the server's objectIds.
                    List<ParseObject> enquiryForTagMapsFromParse = ParseUtil.getParseObjects("EnquiryForTagMap", "enquiryId", enquiry.getObjectId());
                    if (enquiryForTagMapsFromParse != null) {
                        for (ParseObject object : enquiryForTagMapsFromParse) {
                            DBUtil.createEnquiryForTagMapFromParse(object);
                            Log.d("EnquiryTags", "saved");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Year and source each keep a single stored row: only the first row found in the
            // database is compared, and its tagId is replaced if it differs from a picked tag.
            // With no stored row, nothing is created for that type here.
            for (Tag tag : yearTags) {
                try {
                    List<EnquiryForTagMap> enquiryForTagMapsDb = DBUtil.getEnquiryForTagMapsFromDB("enquiryId", editEnquiryEntry.getEnquiryEntryObjectId(), "tagType", "year");
                    if (enquiryForTagMapsDb != null && enquiryForTagMapsDb.size() > 0) {
                        EnquiryForTagMap map = enquiryForTagMapsDb.get(0);
                        if (!map.getEnquiryTagMapTagId().equals(tag.tagObjectId))
                            editEnquiryMap(map, tag, "year");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            for (Tag tag : sourceTags) {
                try {
                    List<EnquiryForTagMap> enquiryForTagMapsDb = DBUtil.getEnquiryForTagMapsFromDB("enquiryId", editEnquiryEntry.getEnquiryEntryObjectId(), "tagType", "source");
                    if (enquiryForTagMapsDb != null && enquiryForTagMapsDb.size() > 0) {
                        EnquiryForTagMap map = enquiryForTagMapsDb.get(0);
                        if (!map.getEnquiryTagMapTagId().equals(tag.tagObjectId))
                            editEnquiryMap(map, tag, "source");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Class rows are matched to picked class tags by index. Equal counts update changed
            // positions. Extra stored rows are soft-deleted: three stored and two picked compares
            // the first two and soft-deletes the third. Extra picked tags become new rows: one
            // stored and three picked compares the first and queues two new rows.
            try {
                List<EnquiryForTagMap> enquiryForTagMapsDb = DBUtil.getEnquiryForTagMapsFromDB("enquiryId", editEnquiryEntry.getEnquiryEntryObjectId(), "tagType", "enquiryfor");
                if (enquiryForTagMapsDb != null) {
                    if (enquiryForTagMapsDb.size() == classTags.size()) {
                        for (int i = 0, length = classTags.size(); length > i; i++) {
                            if (!enquiryForTagMapsDb.get(i).getEnquiryTagMapTagId().equals(classTags.get(i).tagObjectId))
                                editEnquiryMap(enquiryForTagMapsDb.get(i), classTags.get(i), "enquiryfor");
                        }
                    } else if (enquiryForTagMapsDb.size() > classTags.size()) {
                        for (int i = 0, length = enquiryForTagMapsDb.size(); length > i; i++) {
                            if (classTags.size() > i) {
                                if (!enquiryForTagMapsDb.get(i).getEnquiryTagMapTagId().equals(classTags.get(i).tagObjectId))
                                    editEnquiryMap(enquiryForTagMapsDb.get(i), classTags.get(i), "enquiryfor");
                            } else {
                                deleteEnquiryMap(enquiryForTagMapsDb.get(i));
                            }
                        }
                    } else if (enquiryForTagMapsDb.size() < classTags.size()) {
                        for (int i = 0, length = classTags.size(); length > i; i++) {
                            if (enquiryForTagMapsDb.size() > i) {
                                if (!enquiryForTagMapsDb.get(i).getEnquiryTagMapTagId().equals(classTags.get(i).tagObjectId))
                                    editEnquiryMap(enquiryForTagMapsDb.get(i), classTags.get(i), "enquiryfor");
                            } else {
                                ParseObject map = new ParseObject("EnquiryForTagMap");
                                map.put("tagType", "enquiryfor");
                                map.put("tagId", classTags.get(i).tagObjectId);
                                map.put("enquiryId", enquiry.getObjectId());
                                saveList.add(map);
                            }
                            // This block runs inside the loop, so from the first queued row onward
                            // every pass saves the queued list again and re-reads the maps from
                            // Parse.
                            if (saveList.size() > 0) {
                                try {
                                    ParseObject.saveAll(saveList);
                                    List<ParseObject> enquiryForTagMapsFromParse = ParseUtil.getParseObjects("EnquiryForTagMap", "enquiryId", enquiry.getObjectId());
                                    if (enquiryForTagMapsFromParse != null) {
                                        for (ParseObject object : enquiryForTagMapsFromParse) {
                                            DBUtil.createEnquiryForTagMapFromParse(object);
                                            Log.d("EnquiryTags", "saved");
                                        }
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Fetches the map row by its objectId, points it at the given tag and type, saves it and
     * mirrors the saved row into the local database. Each call runs in the background on its own,
     * so several edits from one save can finish in any order.
     */
    public void editEnquiryMap(EnquiryForTagMap map, final Tag tag, final String type) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("EnquiryForTagMap");
        query.getInBackground(map.getEnquiryTagMapObjectId(), new GetCallback<ParseObject>() {
            public void done(final ParseObject enquiryTagMapObject, ParseException e) {
                if (e == null) {
                    enquiryTagMapObject.put("tagId", tag.tagObjectId);
                    enquiryTagMapObject.put("tagType", type);
                    enquiryTagMapObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                DBUtil.createEnquiryForTagMapFromParse(enquiryTagMapObject);
                            }
                        }
                    });
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Soft delete: the row stays in Parse with "deleted" set to true, and the flagged row is
     * mirrored locally rather than removed.
     */
    public void deleteEnquiryMap(EnquiryForTagMap map) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("EnquiryForTagMap");
        query.getInBackground(map.getEnquiryTagMapObjectId(), new GetCallback<ParseObject>() {
            public void done(final ParseObject enquiryTagMapObject, ParseException e) {
                if (e == null) {
                    enquiryTagMapObject.put("deleted", true);
                    enquiryTagMapObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                DBUtil.createEnquiryForTagMapFromParse(enquiryTagMapObject);
                            }
                        }
                    });
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Hides the keyboard, swaps the form for the tag container and opens a new TagFragment with
     * the current selection for this type. getCurrentFocus() can be null when no view has focus,
     * and that exception is caught so the picker still opens.
     */
    private void callTagsFragment(String type) {
        try {
            ((InputMethodManager) EnquiryFormActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            EnquiryFormActivity.this
                                    .getCurrentFocus()
                                    .getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        profileImage.setVisibility(View.GONE);
        tagFragmentContainer.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putString("refType", type);
        // In edit mode the fragment also gets the entry's objectId along with the isEdit flag.
        if (isEdit) {
            bundle.putBoolean("isEdit", true);
            bundle.putString("objectId", editEnquiryEntry.getEnquiryEntryObjectId());
        } else {
            bundle.putBoolean("isEdit", false);
        }
        // Set before the fragment opens so the reply in mTagReceiver is routed to this type's
        // field and list.
        tagType = type;
        switch (tagType) {
            case "year":
                // The selection list for this type is handed to the fragment as a Serializable;
                // any other type string adds no "SelectedTags" entry.
                bundle.putSerializable("SelectedTags", (Serializable) yearTags);
                break;
            case "enquiryfor":
                bundle.putSerializable("SelectedTags", (Serializable) classTags);
                break;
            case "source":
                bundle.putSerializable("SelectedTags", (Serializable) sourceTags);
                break;
        }
        Fragment fragment = new TagFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.tagFragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Offers three fixed options in the shared single-list dialog layout and writes the tapped one
     * to both selectedGender and the gender label; the dialog closes on selection.
     */
    public void getGender(View view) {
        final ArrayList<String> list = new ArrayList<>();
        list.add("Male");
        list.add("Female");
        list.add("Others");
        final Dialog alertDialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.selection_item_list, null);
        alertDialog.setContentView(convertView);
        alertDialog.setTitle("Select Gender..");
        ListView lv = (ListView) convertView.findViewById(R.id.layout_list_school_list_LST_school);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list.toArray(new String[list.size()])));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, final View arg1, final int which, long id) {
                selectedGender = list.get(which);
                genderTv.setText(selectedGender);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Same as tapping the admission-year field.
     */
    public void getAdmissionYear(View view) {
        callTagsFragment("year");
    }

    /**
     * Same as tapping the class field.
     */
    public void getAdmissionClass(View view) {
        callTagsFragment("enquiryfor");
    }

    /**
     * Same as tapping the source field, but without the app-entry check that field's click
     * listener applies in edit mode.
     */
    public void getInformationSource(View view) {
        callTagsFragment("source");
    }

    /**
     * Receives the picker's result: restores the form, joins the selected tag texts with ", "
     * (tags "A" and "B" give "A, B") and stores a fresh copy of the list for the current type. A
     * missing "SelectedTags" extra only restores the form and changes no selection.
     */
    private BroadcastReceiver mTagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scrollView.setVisibility(View.VISIBLE);
            profileImage.setVisibility(View.VISIBLE);
            tagFragmentContainer.setVisibility(View.GONE);
            classNameTv.setVisibility(View.VISIBLE);

            Bundle bundle = intent.getExtras();
            List<Tag> tags = (List<Tag>) bundle.getSerializable("SelectedTags");
            StringBuilder builder = new StringBuilder("");
            if (tags != null) {

                for (int i = 0; i < tags.size(); i++) {
                    builder.append(tags.get(i).text);
                    if (i < tags.size() - 1)
                        builder.append(", ");
                }
                // The intent's "tagType" extra is used only when no picker was opened from this
                // activity, which leaves the field null.
                if (tagType == null)
                    tagType = intent.getStringExtra("tagType");
                switch (tagType) {
                    case "enquiryfor":
                        classNameTv.setText("");
                        classNameTv.append(builder);
                        // A new list is filled rather than the old one reused, so the list
                        // previously handed to TagFragment is no longer the one saved.
                        classTags = new ArrayList<>();
                        classTags.addAll(tags);
                        break;
                    case "year":
                        admissionYearTv.setText("");
                        admissionYearTv.append(builder);
                        yearTags = new ArrayList<>();
                        yearTags.addAll(tags);
                        break;
                    case "source":
                        sourceTv.setText("");
                        sourceTv.append(builder);
                        sourceTags = new ArrayList<>();
                        sourceTags.addAll(tags);
                        break;

                }
            }
        }
    };

    /**
     * Clears the form before showing the success dialog. OK re-enables the submit button; after an
     * edit it also resets isEdit and closes the activity, while after a new entry the empty form
     * stays open for the next enquiry.
     */
    private void dataSavedDialog() {
        clearData();
        progressDialog.dismiss();
        final Dialog dialog = new Dialog(EnquiryFormActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        TextView okButton = (TextView) dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setEnabled(true);
                if (isEdit) {
                    isEdit = false;
                    finish();
                }
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * The tag lists are cleared with their fields, so the next enquiry's pickers start empty. The
     * enquiry date is reset to now.
     */
    public void clearData() {
        classTags.clear();
        yearTags.clear();
        sourceTags.clear();
        genderTv.setText("");
        dateOfBarthTv.setText("");
        fatherName.setText("");
        fatherMobile.setText("");
        fatherEmail.setText("");
        motherName.setText("");
        motherMobile.setText("");
        motherEmail.setText("");
        guardianName.setText("");
        guardianMobile.setText("");
        guardianEmail.setText("");
        classNameTv.setText("");
        admissionYearTv.setText("");
        sourceTv.setText("");
        additionalNoteEv.setText("");
        kidName.setText("");
        // With the birth date back to null, checkForEnteredData and saveEntry treat it as unset
        // again.
        kidDateOfBirth = null;
        enquiryDate = new Date();
        displayEnquiryDate(enquiryDate);
    }

    /**
     * Background task that asks the Parse cloud function "function_sendSMStoLeads" to send a
     * welcome text to the leads whose ids it holds; the constructor adds the one enquiry passed
     * in.
     */
    private class sendMessage extends AsyncTask<Void, ParseObject, Boolean> {
        List<String> leadsList = new ArrayList<>();

        public sendMessage(ParseObject enquiryEntryObject) {
            leadsList.add(enquiryEntryObject.getObjectId());
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {

                // Builds a JSON-style array of quoted ids; one id abc gives ["abc"]. The trailing
                // comma is removed before the closing bracket, which relies on the list holding at
                // least one id, as the constructor ensures.
                StringBuilder builder = new StringBuilder("[");
                for (String leadId : leadsList) {
                    builder.append('"');
                    builder.append(leadId);
                    builder.append('"');
                    builder.append(',');
                }
                builder.deleteCharAt(builder.length() - 1);
                builder.append(']');

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("schoolId", enquiryPreferences.getSchoolID());
                parameters.put("message", "Welcome..!+\n+It's great to have you with us. Lets make your child future bright with " + enquiryPreferences.getSchoolName() + ".");
                parameters.put("leadIds", builder.toString());
                // The call is made in the background and its callback does nothing, so
                // doInBackground returns true once the call is issued, not once the texts are
                // sent.
                ParseCloud.callFunctionInBackground("function_sendSMStoLeads", parameters,
                        new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {

                            }
                        });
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
        }
    }

    /**
     * Shows the current branch's logo from the bytes stored with the branch in the local database,
     * and hides the image when the branch is not found or has no logo. An OutOfMemoryError while
     * decoding is caught so the screen keeps running.
     */
    public void setSchoolLogo() {
        try {
            School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
            if (school != null) {
                schoolLogoImage.setVisibility(View.VISIBLE);
                byte[] imageBytes = school.getLogoImage();
                if (imageBytes != null) {
                    Glide.with(this).load(imageBytes)
                            .into(schoolLogoImage);
                } else
                    schoolLogoImage.setVisibility(View.GONE);
            } else {
                schoolLogoImage.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.fillInStackTrace();
        }

    }

    /**
     * Fills the form from a stored entry. The enquiry date falls back to the entry's creation time
     * when it has none. The tag lists are filled with the branch's stored tags of the entry's
     * classes, year and source, so a save keeps them unless a picker changes them.
     */
    public void updateLeadProfileForEdit(EnquiryEntry enquiryEntry) {
        if (enquiryEntry != null) {
            // append adds to whatever is already in the field; when called from onCreate the field
            // is still empty, so the result is the stored name.
            kidName.append(enquiryEntry.getEnquiryEntryKidName());
            genderTv.setText(enquiryEntry.getEnquiryEntryGender());
            try {
                kidDateOfBirth = enquiryEntry.getEnquiryEntryDob();
                if (kidDateOfBirth != null) {
                    displayDateOfBirth();
                }
            } catch (Exception e) {
                e.printStackTrace();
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
            admissionYearTv.setText(enquiryEntry.getEnquiryEntryAdmissionYear());
            classNameTv.setText(enquiryEntry.getEnquiryEntryAdmissionFor());
            sourceTv.setText(enquiryEntry.getEnquiryEntrySource());
            additionalNoteEv.setText(enquiryEntry.getEnquiryEntryAdditionalNote());
            try {
                // A null enquiryFor array is treated as empty, so no class tags are added.
                for (String name : enquiryEntry.getEnquiryFor() != null ? enquiryEntry.getEnquiryFor() : new String[0])
                    classTags.add(storedTag("enquiryfor", name));
                if (enquiryEntry.getEnquiryEntryAdmissionYear() != null)
                    yearTags.add(storedTag("year", enquiryEntry.getEnquiryEntryAdmissionYear()));
                if (enquiryEntry.getEnquiryEntrySource() != null)
                    sourceTags.add(storedTag("source", enquiryEntry.getEnquiryEntrySource()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Both the label and enquiryDate take the same value, so saving without picking a date
            // writes back the shown date.
            if (enquiryEntry.getEnquiryEntryDate() != null) {
                displayEnquiryDate(enquiryEntry.getEnquiryEntryDate());
                enquiryDate = enquiryEntry.getEnquiryEntryDate();
            } else {
                displayEnquiryDate(enquiryEntry.getEnquiryEntryCreatedAt());
                enquiryDate = enquiryEntry.getEnquiryEntryCreatedAt();
            }
        }
    }


    /**
     * A tag of that name with the id of the branch's stored tag of that type (none when not stored).
     */
    private Tag storedTag(String type, String name) throws SQLException {
        // The tag keeps the given name; its id comes from the last stored tag of this type and
        // branch whose name matches exactly, since every match overwrites the one before.
        Tag tag = new Tag(name);
        List<Tags> stored = DBUtil.getTagListsForGivenField(type, enquiryPreferences.getSchoolID());
        for (Tags tags : stored != null ? stored : new ArrayList<Tags>())
            if (name.equals(tags.getTagListsTagName())) tag.tagObjectId = tags.getTagListsObjectId();
        return tag;
    }

    /**
     * Shows kidDateOfBirth as day-month-year, adding one to Calendar's zero-based month, the same
     * format the picker uses; the caller checks for null first.
     */
    private void displayDateOfBirth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(kidDateOfBirth);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int yearValue = calendar.get(Calendar.YEAR);
        dateOfBarthTv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + yearValue);
    }

    /**
     * Formats any date the same way into the enquiry-date label; it does not change enquiryDate,
     * so callers set that themselves.
     */
    private void displayEnquiryDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int yearValue = calendar.get(Calendar.YEAR);
        enquiryDateTv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + yearValue);
    }
}
