/*
 * Logs a staff member in with a phone number and one-time password, then fills the local store and
 * preferences with that member's profile and school data. onCreate sends the number and OTP to a
 * cloud check, which returns staff, school and institute records. selectUserByRole picks one staff
 * record, and logInOrSignUp gets a Parse session for it. checkRoleAccess then asks the cloud for
 * app access and, if granted, starts the background task that downloads schools, enquiries, tags,
 * questions, staff, album and reminders. Each step starts the next from its callback and reads the
 * fields the earlier steps filled, so the order is fixed.
 */
package com.obtavia.enquiry.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.reminders.ReminderManager;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of the OTP check are kept in fields because later callbacks and the background task read
 * them after onCreate has returned.
 */
public class InformationActivity extends AppCompatActivity {
    TextView displayText;
    /**
     * Object id of the chosen staff record. It is also the Parse username and password and the
     * installation's "userPhoneNumber" value.
     */
    private String registeredUserId;
    /**
     * Both come from the launching intent and go to both cloud functions. A missing extra is sent
     * as null.
     */
    private String phoneNumberEntered, otpEntered;
    /**
     * Filled from the OTP check result. teacherObjects is searched again in the background task
     * for the chosen record, and instituteObjects is replaced there for directors.
     */
    List<ParseObject> instituteObjects, teacherObjects, schoolObjects;
    /**
     * Shown while login runs. showLoginError, next, wrongLogin and onPostExecute dismiss it.
     */
    PageLoader progressDialog;

    private String name;
    private String schoolName;
    private String instituteName;
    private String designation;
    EnquiryPreferences enquiryPreferences;
    Button nextButton;
    private String relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);


        displayText = findViewById(R.id.displayText);
        enquiryPreferences = new EnquiryPreferences(InformationActivity.this);

        // DBUtil must be bound to the application context before the table is cleared and before
        // the background task writes schools and enquiries.
        DBUtil.updateDatabaseHelper(this.getApplicationContext());
        DBUtil.clearTable();


        /*********    Button for Next   ***********************/
        nextButton = findViewById(R.id.next);
        // On success onPostExecute sets this to GONE, so the button is never shown during the
        // login flow.
        nextButton.setVisibility(View.INVISIBLE);

        phoneNumberEntered = getIntent().getStringExtra("phoneNumber");
        otpEntered = getIntent().getStringExtra("otp");

        progressDialog = new PageLoader(InformationActivity.this, "Login is in progress ...");
        try {
            // Makes the loader's window background transparent. A failure here is only logged, and
            // the loader is still shown.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("PhoneNumber", phoneNumberEntered);
        params.put("userOTP", otpEntered);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation id is added only when a current installation exists; otherwise the key
        // is left out of the request.
        if (installation != null) {
            params.put("installationID", installation.getInstallationId());
        }
        // The result arrives in a callback, so everything below runs after onCreate has returned.
        ParseCloud.callFunctionInBackground("function_otpcheckNew", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object returnValue, ParseException error) {
                if (error == null) {
                    // Only a map result is handled; any other value ends the callback without a
                    // further step.
                    if (returnValue != null && returnValue instanceof HashMap) {
                        HashMap<String, Object> resultMap = (HashMap<String, Object>) returnValue;

                        // "Result" must be present and an Integer, because unboxing a missing
                        // value throws NullPointerException.
                        int enquiryErrorResult = (int) resultMap.get("Result");
                        // Codes 1, 10 and 3 continue the login. 0 and every other code go to
                        // otpWrong.
                        switch (enquiryErrorResult) {
                            case 1:
                            case 10:
                            case 3: {
                                // Each list is assigned only when its key is present. A missing
                                // "TeacherObjects" leaves the field null, which selectUserByRole
                                // treats as no profile.
                                if (resultMap.get("TeacherObjects") != null) {
                                    teacherObjects = (List<ParseObject>) (resultMap.get("TeacherObjects"));
                                }
                                if (resultMap.get("SchoolObjects") != null) {
                                    schoolObjects = (List<ParseObject>) (resultMap.get("SchoolObjects"));
                                }
                                if (resultMap.get("InstituteObjects") != null) {
                                    instituteObjects = (List<ParseObject>) (resultMap.get("InstituteObjects"));
                                }
                                selectUserByRole();

                                break;
                            }
                            case 0: {
                                otpWrong();
                                break;
                            }

                            default: {
                                otpWrong();
                                break;
                            }
                        }
                    }
                } else {
                    otpWrong();
                }
            }
        });
    }

    /**
     * Shows the invalid-OTP toast and finishes the activity, returning the user to the previous
     * screen.
     */
    private void otpWrong() {
        progressDialog.show();
        Toast.makeText(getApplicationContext(), "OTP invalid or it got expired", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Picks one staff record by role priority: director, then centre head, then teacher. For
     * example, with live records [teacher A, centre head B, director C], A is filed as teacher, B
     * as centre head and C as director, then the loop stops, so C is chosen. With [teacher A,
     * centre head B], B is chosen. Records with any other role are never chosen.
     */
    public void selectUserByRole() {
        if(teacherObjects!=null && teacherObjects.size() > 0){
            List<ParseObject> director = new ArrayList<>();
            List<ParseObject> centerHead = new ArrayList<>();
            List<ParseObject> teacher = new ArrayList<>();
            // A single record is taken directly, with no deleted or role check.
            if (teacherObjects.size() == 1) {
                registeredUserId = teacherObjects.get(0).getObjectId();
            } else {
                for (ParseObject teacherParse : teacherObjects) {
                    // A record is skipped only when the "deleted" field exists and is true.
                    if (teacherParse.get("deleted") != null && teacherParse.getBoolean("deleted")) {
                        continue;
                    }
                    if (teacherParse.getInt("Role") == Constants.DIRECTOR) {

                        director.add(teacherParse);
                        // Stopping at the first live director means later records are not
                        // classified, so director holds at most one record.
                        break;
                    } else if (teacherParse.getInt("Role") == Constants.CENTERHEAD) {
                        centerHead.add(teacherParse);
                    } else if (teacherParse.getInt("Role") == Constants.TEACHERROLE) {
                        teacher.add(teacherParse);
                    }
                }
            }

            // In the single-record case all three lists are empty, so none of these branches
            // replaces the id set above.
            if (director.size() > 0) {
                registeredUserId = director.get(0).getObjectId();

            } else if (centerHead.size() > 0) {
                registeredUserId = centerHead.get(0).getObjectId();

            } else if (teacher.size() > 0) {
                registeredUserId = teacher.get(0).getObjectId();
            }

            // The id stays null when every record is deleted or has another role. That case ends
            // with the same no-profile message as an empty list.
            if (registeredUserId != null && registeredUserId.length() > 0) {
                logInOrSignUp();
            } else {
                progressDialog.show();
                Toast.makeText(getApplicationContext(), "No profile found with this email/phone number.", Toast.LENGTH_LONG).show();
                finish();
            }
        }else {
            progressDialog.show();
            Toast.makeText(getApplicationContext(), "No profile found with this email/phone number.", Toast.LENGTH_LONG).show();
            finish();
        }

    }


    /**
     * Counts Parse users whose username is the chosen id. If one exists it logs in; otherwise it
     * signs up with the id as both username and password and then logs in. Only a successful login
     * leads to checkRoleAccess.
     */
    public void logInOrSignUp() {
        try {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("username", registeredUserId);
            query.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    // A failed count query shows the login error without trying to sign up.
                    if (e == null) {
                        if (count > 0) {
                            try {
                                ParseUser.logInInBackground(registeredUserId, registeredUserId, new LogInCallback() {
                                    public void done(ParseUser user, ParseException e) {
                                        if (e == null) {
                                            checkRoleAccess();

                                        } else {
                                            showLoginError();
                                        }
                                    }
                                });
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                showLoginError();
                            }
                        } else {
                            ParseUser user = new ParseUser();
                            user.setUsername(registeredUserId);
                            user.setPassword(registeredUserId);
                            try {
                                user.signUpInBackground(new SignUpCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        try {
                                            // The login is attempted whatever the sign-up outcome,
                                            // so a failed sign-up shows up as a failed login.
                                            ParseUser.logInInBackground(registeredUserId, registeredUserId, new LogInCallback() {
                                                public void done(ParseUser user, ParseException e) {
                                                    if (e == null) {
                                                        checkRoleAccess();

                                                    } else {
                                                        showLoginError();
                                                    }
                                                }
                                            });
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            showLoginError();
                                        }
                                    }
                                });
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                showLoginError();

                            }

                        }
                    } else {
                        showLoginError();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismisses the loader and shows a toast but does not finish, so the user stays on this
     * screen.
     */
    public void showLoginError() {
        progressDialog.dismiss();
        Toast.makeText(getApplicationContext(), "Something went wrong, please check internet connection. If problem persist reinstall the app", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the cloud whether this user may use the app. The keys differ from the OTP check: "otp"
     * here instead of "userOTP". A true result starts the background profile download; false or an
     * error goes to otpWrong.
     */
    public void checkRoleAccess() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("otp", otpEntered);
        params.put("PhoneNumber", phoneNumberEntered);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            params.put("installationID", installation.getInstallationId());
        }
        ParseCloud.callFunctionInBackground("getRolesAccessToUser", params, new FunctionCallback<Object>() {
            public void done(Object function, ParseException parseException) {
                if (parseException == null) {
                    // The result must be a Boolean; a null result throws on unboxing.
                    boolean canAccess = (boolean) function;
                    if (canAccess) {
                        new ProfileThroughParseTeacherDirector().execute();
                    } else {
                        otpWrong();
                    }

                } else {
                    otpWrong();
                }
            }
        });
    }

    /**
     * Pulls a school's tag lists into the local store, then creates them locally only when the
     * store still has none for that school. A SQLException is only logged. It is called from
     * doInBackground, so it runs off the main thread.
     */
    public void checkAndGetTags(String schoolId) {
        //get tags from parse and create them if none exist
        DBUtil.getTagListsFromParseAndAddInSQl(schoolId);

        try {
            List<Tags> tagsLists = DBUtil.getTagListsForGivenSchoolId(schoolId);
            if (tagsLists == null || tagsLists.size() == 0) {
                DBUtil.createTagListsIfNotExist(schoolId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads the chosen member's profile and school data off the main thread. It returns 0 on
     * success, 1 when the chosen record or every school is missing, 2 when the role is none of the
     * three handled, and 20 on a Parse or SQL exception. onPostExecute maps these codes to the
     * next screen or a message.
     */
    private class ProfileThroughParseTeacherDirector extends AsyncTask<Void, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Blocking Parse calls such as ParseCloud.callFunction are made below, which is why
            // this work runs in doInBackground.
            try {
                //Update User phone Number to parse Installation
                try {
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    // Only an installation that already has an object id gets the field. The save
                    // runs in the background and is not awaited.
                    if (installation.getObjectId() != null) {
                        installation.put("userPhoneNumber", registeredUserId);
                        installation.saveInBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ParseObject user = null;
                // registeredUserId came from this list, so a match is expected; if none is found
                // the task returns 1.
                for (ParseObject parseObject : teacherObjects) {
                    if (parseObject.getObjectId().equals(registeredUserId)) {
                        user = parseObject;
                        break;
                    }
                }

                if (user != null) {
                    name = (String) user.get("Name");
                    String phoneNumber = user.getString("PhoneNumber");
                    int userRole = user.getInt("Role");
                    String userMail = user.getString("EMail");
                    if (user.get("designation") != null) {
                        enquiryPreferences.setUserDesignation(user.getString("designation"));
                    }
                    if (user.get("Photo") != null) {
                        ParseFile userPhoto = user.getParseFile("Photo");
                        enquiryPreferences.setProfileURL(userPhoto.getUrl());
                    }
                    String instituteId = user.getString("instituteId");
                    List<ParseObject> parseSchools = new ArrayList<>();
                    // School selection by role: a teacher or centre head gets the school in
                    // "SchoolID". A director gets the schools in its "schools" list, or all
                    // schools of its institute when that list is missing or empty.
                    if (userRole == Constants.TEACHERROLE || userRole == Constants.CENTERHEAD) {
                        String schoolId = user.getString("SchoolID");
                        parseSchools = ParseUtil.getSchoolParseObjects("objectId", schoolId);

                    } else if (userRole == Constants.DIRECTOR) {
                        List<String> schoolIds = null;
                        if (user.getList("schools") != null) {
                            schoolIds = user.getList("schools");
                        }
                        if (schoolIds != null && schoolIds.size() > 0) {
                            parseSchools = ParseUtil.getParseObjects("School", "objectId", schoolIds, "deleted", true);
                        } else {
                            parseSchools = ParseUtil.getSchoolParseObjects("instituteId", instituteId);
                        }

                    } else {
                        return 2;
                    }
                    List<School> schoolList = new ArrayList<>();
                    List<String> schoolIds = new ArrayList<>();
                    if (parseSchools != null) {
                        // For each school: remember its id for the staff query, insert it locally,
                        // then pull its enquiries, logo, tags, feature flags and enquiry
                        // questions.
                        for (int j = 0; j < parseSchools.size(); j++) {
                            schoolIds.add(parseSchools.get(j).getObjectId());
                            School school = DBUtil.insertSchool(parseSchools.get(j));

                            schoolList.add(school);
                            DBUtil.getEnquiryEntryFromParseAndAddInSQl(parseSchools.get(j).getObjectId());
                            DBUtil.downloadSchoolLogo(parseSchools.get(j));

                            checkAndGetTags(parseSchools.get(j).getObjectId());
                            if (parseSchools.get(0).get("featuresList") != null) {
                                List<Object> featuresListArray = parseSchools.get(j).getList("featuresList");

                                // Index 15 exists only when the list has at least 16 items. For
                                // example, with 16 items the visitor feature is item 15, but item
                                // 16 is missing, so SMS-on-alert falls back to 2. Each used item
                                // must be an Integer for the cast.
                                if (featuresListArray != null && featuresListArray.size() >= 16) {
                                    enquiryPreferences.setVisitorFeature((int) featuresListArray.get(15));
                                } else {
                                    enquiryPreferences.setVisitorFeature(0);
                                }
                                if (featuresListArray != null && featuresListArray.size() >= 17) {
                                    enquiryPreferences.setSMSOnAlertFeature((int) featuresListArray.get(16));
                                } else {
                                    enquiryPreferences.setSMSOnAlertFeature(2);
                                }

                            }
                            // When the school has no questions, the cloud function is called with
                            // this one school id, and any list it returns is stored like fetched
                            // questions.
                            List<ParseObject> enquiryQuestionsParse = ParseUtil.getEnquiryQuestions(school, null);
                            enquiryPreferences.setLastQuestionsUpdatedTime(enquiryPreferences.getSchoolID());
                            if (enquiryQuestionsParse != null && enquiryQuestionsParse.size() > 0) {
                                for (ParseObject parseObject : enquiryQuestionsParse) {
                                    DBUtil.createEnquiryQuestionFromParse(parseObject);
                                }
                            } else {
                                final Map<String, Object> paramsQuestion = new HashMap<>();
                                List<String> array = new ArrayList<>();
                                array.add(parseSchools.get(j).getObjectId());
                                paramsQuestion.put("schoolIds", array);
                                Object questionsResult = ParseCloud.callFunction("function_enquiryQuestionValidateAndCreate", paramsQuestion);
                                // Only a List result is stored; any other result leaves the school
                                // without local questions.
                                if (questionsResult != null && questionsResult instanceof List) {
                                    List<ParseObject> listParse = (List<ParseObject>) questionsResult;
                                    if (listParse != null) {
                                        for (ParseObject parseObject : listParse) {
                                            DBUtil.createEnquiryQuestionFromParse(parseObject);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No school of this staff member is live: the profile can't be set up.
                    if (schoolList.isEmpty()) {
                        return 1;
                    }
                    // The first school in download order becomes the selected school in
                    // preferences.
                    School school = schoolList.get(0);
                    schoolName = school.getName();

                    enquiryPreferences.setSchoolName(schoolName);
                    enquiryPreferences.setSchoolID(school.getBranchId());

                    /*************************  Get and Update the Staff from Parse to local  *****************/
                    try {
                        // The time is captured before the query, so staff changed while it runs
                        // fall inside the next incremental window. If the query throws, the stored
                        // time is not advanced, and the next login fetches the same window again.
                        Date currentDate = new Date();
                        if (schoolList.size() > 0) {
                            Date lastPulledAt = enquiryPreferences.getDateForGivenKey("teachersUpdatedAt_");
                            // Fetches staff of all downloaded schools changed since the last
                            // stored pull time, then stores or updates each one locally.
                            List<ParseObject> parseStaffList = ParseUtil.getStaffFromParse("Teacher", "SchoolID", schoolIds, "instituteId", enquiryPreferences.getInstituteId(), lastPulledAt);
                            enquiryPreferences.setDateForGivenKey(currentDate, "teachersUpdatedAt_");
                            Log.d("UPDATE", "Teacher update finished");
                            if (parseStaffList != null && parseStaffList.size() > 0) {
                                for (ParseObject staffObject : parseStaffList) {
                                    DBUtil.createTeacher(staffObject);
                                }
                            }
                        }

                    } catch (SQLException | ParseException e) {
                        e.printStackTrace();
                    }
                    /*********** Enquiry Album **********/
                    String albumID = school.getEnquiryAlbumId();
                    // The album is fetched only when the school has a non-empty album id.
                    if (albumID != null && albumID.length() > 0) {
                        List<ParseObject> albums = ParseUtil.getParseObjects("Album", "albumId", albumID);
                        if (albums != null && albums.size() > 0) {
                            DBUtil.insertAlbum(albums);
                        }
                    }

                    // 101 is stored as the role when the record has no "Role" field.
                    int userRoleSet = 101;
                    if (user.get("Role") != null) {
                        userRoleSet = user.getInt("Role");
                    }

                    designation = user.getString("designation");
                    enquiryPreferences.setUserRole(userRoleSet);
                    // An empty or missing designation gets a default by role: Director, Center
                    // Head, or Teacher for any other role.
                    if (userRoleSet == Constants.DIRECTOR) {
                        if (designation == null || designation.length() <= 0) {
                            designation = "Director";
                        }
                        // For a director the institute record is fetched by id, and its name is
                        // saved to preferences when found.
                        instituteObjects = ParseUtil.getParseObjectsbyInstituteId("Institute", "objectId", instituteId);
                        if (instituteObjects != null && instituteObjects.size() > 0) {
                            ParseObject instituteObj = instituteObjects.get(0);
                            instituteName = instituteObj.getString("name");
                            schoolName = instituteName + "Institution";
                            enquiryPreferences.setInstituteName(instituteName);
                        }
                    } else if (userRoleSet == Constants.CENTERHEAD) {
                        try {
                            if (designation == null || designation.length() <= 0) {
                                designation = "Center Head";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            if (designation == null || designation.length() <= 0) {
                                designation = "Teacher";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        FirebaseCrashlytics.getInstance().setUserId(enquiryPreferences.getUserID());

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // setUserID must come before getReminders, which queries reminders by the
                    // stored user id.
                    enquiryPreferences.setUserID(user.getObjectId());
                    enquiryPreferences.setProfilePhoneNumber(phoneNumber);
                    enquiryPreferences.setProfileName(name);
                    enquiryPreferences.setProfileEmail(userMail);
                    getReminders();
                } else {
                    return 1;
                }
                return 0;

            } catch (ParseException e) {
                // Any Parse or SQL failure in the chain above ends the task with code 20. Other
                // exceptions are not caught here.
                return 20;
            } catch (SQLException e) {
                return 20;
            }
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == 0) {
                next();
                nextButton.setVisibility(View.GONE);
            } else if (result == 2) {
                wrongLogin();
            } else {
                Toast.makeText(getApplicationContext(), "Not able to update your profile, please contact school or customer support for more information.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog is cancelable, so dismissing it without pressing OK leaves the activity open. OK
     * finishes the activity.
     */
    private void wrongLogin() {
        progressDialog.dismiss();
        new androidx.appcompat.app.AlertDialog.Builder(InformationActivity.this)
                .setTitle("Alert!!")
                .setMessage("You don't have access to this app please contact customer care ")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Marks the user as logged in and opens the setup screen. NEW_TASK together with CLEAR_TASK
     * removes this activity and the screens before it from the back stack.
     */
    public void next() {
        progressDialog.dismiss();
        enquiryPreferences.setLoggedIn(true);
        enquiryPreferences.setNewUpdate(false);
        Intent iNext = new Intent(InformationActivity.this, CarouselSetUpActivity.class);
        iNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        iNext.putExtra("isTroughLogin", true);
        startActivity(iNext);
        finish();
    }

    /**
     * Stores every reminder the current user created that has a date. Reminders still in the
     * future are also scheduled through ReminderManager; past ones are only stored. The current
     * time is read once, so every reminder is compared with the same instant. A Parse failure is
     * only logged.
     */
    public void getReminders() {
        try {

            Calendar calendar = Calendar.getInstance();
            List<ParseObject> enquiryReminderParseList = ParseUtil.getParseObjects("EnquiryReminder", "createdBy", enquiryPreferences.getUserID());
            if (enquiryReminderParseList != null) {
                for (ParseObject p : enquiryReminderParseList) {
                    if (p.getDate("reminderDateTime") != null) {
                        // For example, if the loop starts at noon, a reminder dated 1 pm is stored
                        // and scheduled, while one dated 11 am is only stored.
                        if (p.getDate("reminderDateTime").after(calendar.getTime())) {
                            EnquiryReminder enquiryReminder = DBUtil.createEnquiryReminderParse(p);
                            ReminderManager reminderManager = new ReminderManager(InformationActivity.this);
                            Calendar reminderTime = getCalender(enquiryReminder.getReminderDateTime());
                            reminderManager.setReminder(enquiryReminder.getId(), reminderTime, enquiryReminder.getEnquiryReminderTitle(), enquiryReminder.getEnquiryReminderBody(), 1);
                        } else {
                            DBUtil.createEnquiryReminderParse(p);
                        }
                    }
                }
            }

        } catch (com.parse.ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a Date in a Calendar in the default time zone, as ReminderManager.setReminder takes a
     * Calendar.
     */
    private Calendar getCalender(Date calenderDate) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(calenderDate);
        return calendar;
    }

    /**
     * Stores every note the current user created in the local store. A Parse failure is only
     * logged.
     */
    public void getNotes() {
        try {
            List<ParseObject> noteslist = ParseUtil.getParseObjects("EnquiryNotes", "createdBy", enquiryPreferences.getUserID());
            if (noteslist != null) {
                for (ParseObject p : noteslist) {
                    DBUtil.createEnquiryNotesParse(p);
                }
            }
        } catch (com.parse.ParseException e) {
            e.printStackTrace();
        }
    }
}
