/*
 * Lets the user view, add, delete and reload the tags of the current school, grouped into four
 * fields ("enquiryfor", "year", "source", "visitor"), each shown in its own TagView with a text
 * box and a button. The setTags task rebuilds all four views from the local database through
 * DBUtil. It runs at start, after a successful save, after a successful delete, and after
 * refreshTags has pulled the server copy into local storage. Adding goes through onClickTagButton
 * and checkAndSaveTag, which save a Parse "Tags" object and mirror it locally. Tapping a tag opens
 * showOptions, which leads to deleteTag. The school id from EnquiryPreferences scopes the local
 * reads and names the admin role in each ACL.
 */
package com.obtavia.enquiry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.tagview.OnTagClickListener;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddTagActivity extends AppCompatActivity {

    private TextView headerName;
    private EnquiryPreferences enquiryPreferences;
    private ImageButton backButton, rightButton;
    /**
     * Status line that countDown shows for two seconds at the end of every setTags run.
     */
    private TextView messageText;
    private TagView classTagView, visitorTagView, sourceTagView, yearTagView;
    /**
     * At most one of these four inputs is visible at a time. onClickTagButton uses that visibility
     * to decide whether a press on its button opens the input or saves its text.
     */
    private EditText classTagEv, yearTagEv, sourceTagEv, visitorTagEv;
    private Button classTagButton, yearTagButton, sourceTagButton, visitorTagButton;
    /**
     * Overlay shown while a save, delete or refresh is under way. loadText names the running
     * operation and is normally cleared when the overlay is hidden.
     */
    private RelativeLayout progressLayout;
    private ProgressBar progress;
    private TextView loadText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens. The text inputs are revealed one
        // at a time by their buttons.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_add_tag);

        progressLayout = (RelativeLayout) findViewById(R.id.gifLayout);
        progress = (ProgressBar) findViewById(R.id.load_progress);
        loadText = (TextView) findViewById(R.id.loadText);
        // The overlay starts hidden and is only shown by an add, a delete or a refresh.
        progressLayout.setVisibility(View.GONE);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);

        rightButton = (ImageButton) findViewById(R.id.rightButton);
        rightButton.setImageResource(R.drawable.refresh_button);
        rightButton.setVisibility(View.VISIBLE);

        enquiryPreferences = new EnquiryPreferences(AddTagActivity.this);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("ADD TAG ");

        messageText = (TextView) findViewById(R.id.messageText);
        classTagEv = (EditText) findViewById(R.id.classTagEv);
        yearTagEv = (EditText) findViewById(R.id.yearTagEv);
        sourceTagEv = (EditText) findViewById(R.id.sourceTagEv);
        visitorTagEv = (EditText) findViewById(R.id.visitorTagEv);
        classTagButton = (Button) findViewById(R.id.classTagButton);
        yearTagButton = (Button) findViewById(R.id.yearTagButton);
        sourceTagButton = (Button) findViewById(R.id.sourceTagButton);
        visitorTagButton = (Button) findViewById(R.id.visitorTagButton);
        classTagView = (TagView) findViewById(R.id.class_tags);
        yearTagView = (TagView) findViewById(R.id.year_tags);
        sourceTagView = (TagView) findViewById(R.id.source_tags);
        visitorTagView = (TagView) findViewById(R.id.visitor_tags);

        // First fill of the four views from what is already stored locally. No network call is
        // made on this path.
        new setTags().execute();

        // All four views use the same handler: a tap on any tag asks whether to delete it. A null
        // tag is ignored.
        classTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {
                if (tag != null)
                    showOptions(tag);
            }
        });

        yearTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {
                if (tag != null)
                    showOptions(tag);
            }
        });

        sourceTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {
                if (tag != null)
                    showOptions(tag);
            }
        });

        visitorTagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(int position, Tag tag) {
                if (tag != null)
                    showOptions(tag);
            }
        });

    }

    /**
     * Shows messageText and hides it after 2000 ms. The 1000 ms ticks do nothing, so only onFinish
     * has an effect.
     */
    public void countDown() {
        messageText.setVisibility(View.VISIBLE);

        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                messageText.setVisibility(View.GONE);
            }

        }.start();
    }

    public void leftButtonClicked(View view) {
        finish();
    }

    /**
     * Pulls the server's tags into local storage, then redraws the views through setTags.
     */
    public void rightButtonClicked(View view) {
        new refreshTags().execute();
    }

    /**
     * Turns a carrier ParseObject from setTags into a Tag. "name" is the label, and "tagObjectId"
     * is the server id that deleteTag later fetches by. "color" picks the background through
     * getBackgroundColor.
     */
    private void addTags(ParseObject tagObject, TagView tagLists) {
        Tag tag = new Tag(tagObject.getString("name"), tagObject.getString("tagObjectId"));
        tag.radius = 10f;
        tag.layoutColor = getResources().getColor(getBackgroundColor(tagObject));
        tag.tagTextColor = getResources().getColor(R.color.white);
        tag.tagTextSize = 16;
        tagLists.addTag(tag);
    }

    /**
     * Maps the color code string to a color resource. "0" to "8" each have their own color, and
     * any other code falls back to red_one, the same as "3". setTags passes only "0", "2", "3" and
     * "4", so class tags are pink, year tags action_bar_blue, source tags red_one and visitor tags
     * blue.
     */
    private int getBackgroundColor(ParseObject tagObject) {
        if (tagObject.getString("color").equals("0")) {
            return R.color.pink;
        } else if (tagObject.getString("color").equals("1")) {
            return R.color.green;
        } else if (tagObject.getString("color").equals("2")) {
            return R.color.action_bar_blue;
        } else if (tagObject.getString("color").equals("3")) {
            return R.color.red_one;
        } else if (tagObject.getString("color").equals("4")) {
            return R.color.blue;
        } else if (tagObject.getString("color").equals("5")) {
            return R.color.yellow;
        } else if (tagObject.getString("color").equals("6")) {
            return R.color.pink_child_dev;
        } else if (tagObject.getString("color").equals("7")) {
            return R.color.orange;
        } else if (tagObject.getString("color").equals("8")) {
            return R.color.notice_brown;
        } else {
            return R.color.red_one;
        }
    }

    /**
     * True only when there is an active network and it reports connected. A null active network
     * gives false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Each button is a two-step toggle. If its input is hidden, the press shows it, hides the
     * other three and labels only this button SAVE. If its input is already shown, the press tries
     * to save the typed text, which needs both a connection and at least one character; otherwise
     * a toast says which is missing. Example: a first tap on classTagButton shows classTagEv.
     * Typing "Grade 5" and tapping again calls checkAndSaveTag("Grade 5", "enquiryfor").
     */
    public void onClickTagButton(View view) {
        switch (view.getId()) {
            case R.id.classTagButton:
                if (classTagEv.getVisibility() == View.GONE) {
                    classTagEv.setVisibility(View.VISIBLE);
                    yearTagEv.setVisibility(View.GONE);
                    sourceTagEv.setVisibility(View.GONE);
                    visitorTagEv.setVisibility(View.GONE);

                    classTagButton.setText("SAVE");
                    yearTagButton.setText("ADD TAG");
                    sourceTagButton.setText("ADD TAG");
                    visitorTagButton.setText("ADD TAG");
                } else {
                    if (checkNetworkConnection()) {
                        if (classTagEv.getText().length() > 0) {
                            // The class field is stored under "enquiryfor", the same key setTags
                            // reads to fill classTagView.
                            checkAndSaveTag(classTagEv.getText().toString(), "enquiryfor");
                        } else
                            Toast.makeText(getApplicationContext(), "Please fill the Tag name", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.yearTagButton:
                if (yearTagEv.getVisibility() == View.GONE) {
                    classTagEv.setVisibility(View.GONE);
                    yearTagEv.setVisibility(View.VISIBLE);
                    sourceTagEv.setVisibility(View.GONE);
                    visitorTagEv.setVisibility(View.GONE);

                    classTagButton.setText("ADD TAG");
                    yearTagButton.setText("SAVE");
                    sourceTagButton.setText("ADD TAG");
                    visitorTagButton.setText("ADD TAG");
                } else {
                    if (checkNetworkConnection()) {
                        if (yearTagEv.getText().length() > 0) {
                            checkAndSaveTag(yearTagEv.getText().toString(), "year");
                        } else
                            Toast.makeText(getApplicationContext(), "Please fill the Tag name", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sourceTagButton:
                if (sourceTagEv.getVisibility() == View.GONE) {
                    classTagEv.setVisibility(View.GONE);
                    yearTagEv.setVisibility(View.GONE);
                    sourceTagEv.setVisibility(View.VISIBLE);
                    visitorTagEv.setVisibility(View.GONE);

                    classTagButton.setText("ADD TAG");
                    yearTagButton.setText("ADD TAG");
                    sourceTagButton.setText("SAVE");
                    visitorTagButton.setText("ADD TAG");
                } else {
                    if (checkNetworkConnection()) {
                        if (sourceTagEv.getText().length() > 0) {
                            checkAndSaveTag(sourceTagEv.getText().toString(), "source");
                        } else
                            Toast.makeText(getApplicationContext(), "Please fill the Tag name", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.visitorTagButton:
                if (visitorTagEv.getVisibility() == View.GONE) {
                    classTagEv.setVisibility(View.GONE);
                    yearTagEv.setVisibility(View.GONE);
                    sourceTagEv.setVisibility(View.GONE);
                    visitorTagEv.setVisibility(View.VISIBLE);

                    classTagButton.setText("ADD TAG");
                    yearTagButton.setText("ADD TAG");
                    sourceTagButton.setText("ADD TAG");
                    visitorTagButton.setText("SAVE");
                } else {
                    if (checkNetworkConnection()) {
                        if (visitorTagEv.getText().length() > 0) {
                            checkAndSaveTag(visitorTagEv.getText().toString(), "visitor");
                        } else
                            Toast.makeText(getApplicationContext(), "Please fill the Tag name", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Hides the keyboard, shows the overlay and saves a new Parse "Tags" object holding fieldName,
     * tagName and schoolId. Nothing here looks up existing tags first, so a name already in the
     * field is saved again as a further object.
     */
    private void checkAndSaveTag(String tagName, final String fieldName) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when no view has focus. The catch absorbs that case, and
            // the save below still runs.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            progressLayout.setVisibility(View.VISIBLE);
            loadText.setText("Adding Tag");
            final ParseObject parseObject = new ParseObject("Tags");
            parseObject.put("fieldName", fieldName);
            parseObject.put("tagName", tagName);
            parseObject.put("schoolId", enquiryPreferences.getSchoolID());
            // Anyone may read the tag, but only the school's admin role may write it. For school
            // id "S1" the role is "S1_Admin". deleteTag sets the same ACL again when it saves.
            ParseACL acl = new ParseACL();
            acl.setRoleWriteAccess(enquiryPreferences.getSchoolID()+"_Admin", true);
            acl.setPublicReadAccess(true);

            parseObject.setACL(acl);
            // Runs after the server replies, and hides the overlay on both outcomes. On success
            // the saved object is first copied into local storage, so the setTags run that follows
            // can read the new tag. Then all four inputs are cleared and a dialog confirms the
            // add.
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    progressLayout.setVisibility(View.GONE);
                    loadText.setText("");
                    if (e == null) {
                        DBUtil.createTagListsFromParse(parseObject);
                        new setTags().execute();

                        classTagEv.setText("");
                        yearTagEv.setText("");
                        sourceTagEv.setText("");
                        visitorTagEv.setText("");
                        showMessage();
                    } else {
                        // On failure the inputs keep their text, so the user can press SAVE again.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Error while Saving Tag", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog whose single OK button only dismisses it.
     */
    public void showMessage() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(AddTagActivity.this);
        alert.setTitle("vola!!")
                .setMessage("Tag added successfully")
                .setCancelable(true)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                        arg0.dismiss();

                    }
                })
                .show();
    }

    /**
     * Only the Delete button reaches deleteTag. Cancel, or dismissing the dialog, leaves the tag
     * untouched.
     */
    private void showOptions(final Tag tag) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirm...")
                .setMessage("Are you sure you want delete this Tag? This will remove all mappings of this Tag.")
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                        arg0.dismiss();

                    }
                })
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        deleteTag(tag);
                    }
                }).show();
    }

    /**
     * A delete is a soft delete. The server object is fetched by its id, marked "isDeleted" = true
     * and saved again, and once saved the local DB is updated from it before the views are reloaded.
     */
    private void deleteTag(final Tag tag) {
        // The overlay stays up until one of the callbacks below hides it.
        progressLayout.setVisibility(View.VISIBLE);
        loadText.setText("Deleting Tag");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tags");

        // Retrieve the object by id
        query.getInBackground(tag.tagObjectId, new GetCallback<ParseObject>() {
            public void done(final ParseObject object, ParseException e) {
                if (e == null) {

                    object.put("isDeleted", true);

                    // The ACL is set again on the fetched object, matching the one given at
                    // creation.
                    ParseACL acl = new ParseACL();
                    acl.setRoleWriteAccess(enquiryPreferences.getSchoolID()+"_Admin", true);
                    acl.setPublicReadAccess(true);

                    object.setACL(acl);

                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // A failed save leaves the tag live on the server, so the local copy
                            // is kept and the user is told.
                            if (e != null) {
                                progressLayout.setVisibility(View.GONE);
                                loadText.setText("");
                                Toast.makeText(getApplicationContext(), "Error while deleting Tag", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The local copy is updated before setTags is started, so the reload
                            // reads the saved state.
                            DBUtil.createTagListsFromParse(object);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressLayout.setVisibility(View.GONE);
                                    loadText.setText("");
                                    Toast.makeText(getApplicationContext(), "Tag deleted successfully", Toast.LENGTH_SHORT).show();
                                }
                            });

                            new setTags().execute();
                        }
                    });

                } else {
                    // If the fetch fails, the overlay is hidden but loadText keeps "Deleting Tag"
                    // and no message reaches the user.
                    e.printStackTrace();
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Pulls the school's tags from the server into local storage in the background, then hands off
     * to setTags to redraw. onPreExecute closes any open input and resets every button label but
     * does not clear typed text, so a half-typed tag stays in its hidden box.
     */
    private class refreshTags extends AsyncTask<Void, ParseObject, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            loadText.setText("Refreshing Tags");
            classTagEv.setVisibility(View.GONE);
            yearTagEv.setVisibility(View.GONE);
            sourceTagEv.setVisibility(View.GONE);
            visitorTagEv.setVisibility(View.GONE);

            classTagButton.setText("ADD TAG");
            yearTagButton.setText("ADD TAG");
            sourceTagButton.setText("ADD TAG");
            visitorTagButton.setText("ADD TAG");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Runs off the UI thread. onPostExecute ignores the returned value and redraws
            // whatever the pull left in local storage.
            DBUtil.getTagListsFromParseAndAddInSQl(enquiryPreferences.getSchoolID());

            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressLayout.setVisibility(View.GONE);
            loadText.setText("");
            new setTags().execute();
        }
    }

    /**
     * Redraws the four tag views from local storage only. onPreExecute empties every view and
     * closes the inputs. doInBackground reads each field's list. onPostExecute adds the tags field
     * by field, hides the overlay and flashes messageText.
     */
    private class setTags extends AsyncTask<Void, ParseObject, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute. A list stays null if its
         * read was skipped by an exception, and that field's view then stays empty.
         */
        private List<Tags> classTagLists = null;
        private List<Tags> yearTagLists = null;
        private List<Tags> sourceTagLists = null;
        private List<Tags> visitorTagLists = null;

        protected void onPreExecute() {
            super.onPreExecute();
            classTagEv.setVisibility(View.GONE);
            yearTagEv.setVisibility(View.GONE);
            sourceTagEv.setVisibility(View.GONE);
            visitorTagEv.setVisibility(View.GONE);

            classTagButton.setText("ADD TAG");
            yearTagButton.setText("ADD TAG");
            sourceTagButton.setText("ADD TAG");
            visitorTagButton.setText("ADD TAG");

            classTagView.removeAllTags();
            yearTagView.removeAllTags();
            sourceTagView.removeAllTags();
            visitorTagView.removeAllTags();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The four reads run in order, and an SQLException stops the rest while the task
                // still returns true. Example: if the "year" read throws, classTagLists is filled
                // and the other three stay null. Any other exception returns false. onPostExecute
                // does not look at the result.
                try {
                    classTagLists = DBUtil.getTagListsForGivenField("enquiryfor", enquiryPreferences.getSchoolID());
                    yearTagLists = DBUtil.getTagListsForGivenField("year",  enquiryPreferences.getSchoolID());
                    sourceTagLists = DBUtil.getTagListsForGivenField("source",  enquiryPreferences.getSchoolID());
                    visitorTagLists = DBUtil.getTagListsForGivenField("visitor",  enquiryPreferences.getSchoolID());

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Returns a Calendar set to the given instant.
         */
        private Calendar getCalender(Date dob) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dob);
            return cal;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Each stored tag is wrapped in a throwaway ParseObject only to carry name, color code
            // and id into addTags. It is never saved.
            if (classTagLists != null) {
                for (Tags tagLists : classTagLists) {
                    ParseObject tagObject = new ParseObject("tagObject");
                    tagObject.put("name", tagLists.getTagListsTagName());
                    tagObject.put("color", "0");
                    tagObject.put("tagObjectId", tagLists.getTagListsObjectId());
                    AddTagActivity.this.addTags(tagObject, classTagView);
                }
            }
            if (yearTagLists != null) {
                for (Tags tagLists : yearTagLists) {
                    ParseObject tagObject = new ParseObject("tagObject");
                    tagObject.put("name", tagLists.getTagListsTagName());
                    tagObject.put("color", "2");
                    tagObject.put("tagObjectId", tagLists.getTagListsObjectId());
                    AddTagActivity.this.addTags(tagObject, yearTagView);
                }
            }
            if (sourceTagLists != null) {
                for (Tags tagLists : sourceTagLists) {
                    ParseObject tagObject = new ParseObject("tagObject");
                    tagObject.put("name", tagLists.getTagListsTagName());
                    tagObject.put("color", "3");
                    tagObject.put("tagObjectId", tagLists.getTagListsObjectId());
                    AddTagActivity.this.addTags(tagObject, sourceTagView);
                }
            }
            if (visitorTagLists != null) {
                for (Tags tagLists : visitorTagLists) {
                    ParseObject tagObject = new ParseObject("tagObject");
                    tagObject.put("name", tagLists.getTagListsTagName());
                    tagObject.put("color", "4");
                    tagObject.put("tagObjectId", tagLists.getTagListsObjectId());
                    AddTagActivity.this.addTags(tagObject, visitorTagView);
                }
            }
            // Hides the overlay and starts the two-second status message after every reload,
            // including the first one at startup.
            progressLayout.setVisibility(View.GONE);
            countDown();
        }
    }
}
