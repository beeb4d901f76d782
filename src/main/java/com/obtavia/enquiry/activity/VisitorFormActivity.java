/*
 * Collects a visitor's name, phone number, optional email and comments, and visiting-purpose tags,
 * then saves them as a Parse "Visitor" object. Tag choices come from the local database for the
 * "visitor" field of the current school. The selection is kept in two parallel lists, changed
 * either by tapping a tag in the TagView or by TagFragment's result arriving as a "TagsForDiary"
 * local broadcast. Opening the fragment hides the form, and back closes the fragment before it
 * closes the activity. After a successful save, a local copy is written through DBUtil and a
 * dialog finishes the activity.
 */
package com.obtavia.enquiry.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.fragments.TagFragment;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.tagview.OnTagClickListener;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VisitorFormActivity extends AppCompatActivity {
    ImageButton backButton;
    ImageButton rightButton;
    TextView headerName;
    PageLoader progressDialog;
    EnquiryPreferences enquiryPreferences;
    Button submitButton;
    EditText nameEv;
    EditText phoneNumberEv;
    EditText emailEv;
    EditText commentsEv;
    TextView visitorTagTv;
    FrameLayout tagFragmentContainer;
    ScrollView scrollView;

    TagView visitorTagsView;
    /**
     * visitorTags and visitorTagIds are kept in step: the entries at the same index describe the
     * same tag, so both lists must always be changed together.
     */
    List<Tag> visitorTags = new ArrayList<>();
    /**
     * All selectable tags for this school. It stays null when the database read fails, and
     * displayTags then draws nothing.
     */
    private List<Tags> visitorTagLists = null;
    List<String> visitorTagIds = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_form);
        backButton = findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        rightButton = findViewById(R.id.rightButton);
        rightButton.setImageResource(R.drawable.refresh_button);
        rightButton.setVisibility(View.GONE);
        enquiryPreferences = new EnquiryPreferences(this);
        headerName = findViewById(R.id.headername);
        headerName.setText("Hello");
        tagFragmentContainer = findViewById(R.id.tagFragmentContainer);
        scrollView = findViewById(R.id.scrollView);
        submitButton = findViewById(R.id.submitButton);
        nameEv = findViewById(R.id.visitorName);
        phoneNumberEv = findViewById(R.id.visitorMobile);
        emailEv = findViewById(R.id.visitorEmail);
        commentsEv = findViewById(R.id.visitorComments);
        visitorTagsView = findViewById(R.id.visitor_tags);
        visitorTagTv = findViewById(R.id.visitorTagTv);
        // The receiver is registered here and unregistered in onDestroy, so it receives fragment
        // results only while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTagReceiver, new IntentFilter("TagsForDiary"));
        // Shown for the duration of a save and dismissed in the save callback.
        progressDialog = new PageLoader(this, "Saving...");
        visitorTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callTagsFragment();

            }
        });
        try {
            // If an SQLException occurs, visitorTagLists stays null and the tag view stays empty.
            visitorTagLists=DBUtil.getTagListsForGivenField("visitor",enquiryPreferences.getSchoolID());
        }catch (SQLException e){
            e.printStackTrace();
        }
        displayTags();
        visitorTagsView.setOnTagClickListener(new OnTagClickListener(
        ) {
            @Override
            public void onTagClick(int position, Tag tag) {
                // A tap toggles a tag. If its id is already selected, the tag is removed from
                // visitorTags at that id's index and then removed from the id list. Otherwise it
                // is appended to both lists. For example, with ids [a, b], tapping b removes index
                // 1 from visitorTags and then b from the ids. The view is redrawn afterwards to
                // show the new state.
                if(tag != null) {
                    if (visitorTagIds.contains(tag.tagObjectId)) {
                        visitorTags.remove(visitorTagIds.indexOf(tag.tagObjectId));
                        visitorTagIds.remove(tag.tagObjectId);
                    } else {
                        visitorTags.add(tag);
                        visitorTagIds.add(tag.tagObjectId);
                    }
                    displayTags();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so no broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTagReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the tag fragment is showing, back returns to the form instead of closing the
        // screen.
        if(tagFragmentContainer.getVisibility()==View.VISIBLE){
            tagFragmentContainer.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        }else {
            finish();
        }
    }
    /**
     * Rebuilds the whole tag view from the full list. Selected tags are black with white text,
     * unselected tags are white with black text, and all tags get a black border of 2, a radius of
     * 10 and a text size of 16. An exception part-way through is logged and can leave the view
     * partly filled.
     */
    public void displayTags(){
        try {
            if (visitorTagLists!=null) {
                visitorTagsView.removeAllTags();
                for (Tags tag : visitorTagLists) {
                    Tag tempTag = new Tag(tag.getTagListsTagName(),tag.getTagListsObjectId());
                    tempTag.radius = 10f;
                    if (visitorTagIds.contains(tempTag.tagObjectId)) {
                        tempTag.layoutColor = getResources().getColor(R.color.black);
                        tempTag.tagTextColor = getResources().getColor(R.color.white);
                        tempTag.layoutBorderColor = getResources().getColor(R.color.black);
                    }else {
                        tempTag.layoutColor = getResources().getColor( R.color.white);
                        tempTag.tagTextColor = getResources().getColor(R.color.black);
                        tempTag.layoutBorderColor = getResources().getColor(R.color.black);
                    }
                    tempTag.layoutBorderSize = 2f;
                    tempTag.tagTextSize = 16f;
                    visitorTagsView.addTag(tempTag);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void callTagsFragment(){
        try{
            // Hides the keyboard before the form is hidden. If nothing has focus, getCurrentFocus
            // is null, and the resulting exception is caught.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        tagFragmentContainer.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        // Passes the field type "visitor", new-entry mode and the current selection to
        // TagFragment. The Serializable cast holds because visitorTags is always an ArrayList in
        // this class.
        Bundle bundle = new Bundle();
        bundle.putString("refType","visitor");
        bundle.putBoolean("isEdit",false);
        bundle.putSerializable("SelectedTags", (Serializable) visitorTags);
        Fragment tagFragment = new TagFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        tagFragment.setArguments(bundle);
        // replace keeps at most one TagFragment in the container, however many times it is opened.
        fragmentTransaction.replace(R.id.tagFragmentContainer,tagFragment);
        fragmentTransaction.commit();
    }

    public void saveEntry(View view) {
        // Name and phone are required. If either is empty, a toast appears and nothing is saved.
        if (nameEv.getText().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Name is missing", Toast.LENGTH_SHORT).show();
        } else if (phoneNumberEv.getText().length() <= 0) {
            Toast.makeText(getApplicationContext(), "Phone number is missing", Toast.LENGTH_SHORT).show();
        } else {
            // Email and note are added only when they are non-empty. visitingPurpose stores the
            // tags' display texts, not their object ids.
            final ParseObject parseObject = new ParseObject("Visitor");
            parseObject.put("name", nameEv.getText().toString());
            parseObject.put("phoneNumber", phoneNumberEv.getText().toString());
            parseObject.put("schoolId", enquiryPreferences.getSchoolID());
            if(emailEv.getText().length()>0) {
                parseObject.put("email", emailEv.getText().toString());
            }
            if(commentsEv.getText().length()>0) {
                parseObject.put("note", commentsEv.getText().toString());
            }
            if (visitorTags!=null &&visitorTags.size() > 0) {
                List<String> tagNames = new ArrayList<>();
                for (Tag tag : visitorTags) {
                    tagNames.add(tag.text);
                }
                parseObject.put("visitingPurpose", tagNames);

            }

            // The loader is shown before the background save and dismissed in the callback whether
            // the save succeeds or fails.
            progressDialog.show();

            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    progressDialog.dismiss();
                    // On success, the text fields and the tag summary are cleared, a local copy is
                    // stored through DBUtil.createVisitorParse, and the confirmation dialog opens.
                    if (e == null) {
                        nameEv.setText("");
                        phoneNumberEv.setText("");
                        emailEv.setText("");
                        commentsEv.setText("");
                        visitorTagTv.setText("");
                        DBUtil.createVisitorParse(parseObject);
                        dataSavedDialog();
                    } else {
                        // The error toast is posted through runOnUiThread so that it runs on the
                        // main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Error while Saving", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                }
            });

        }
    }
    /**
     * Handles TagFragment's result. It always returns to the form, then reads "SelectedTags". When
     * the list is present, its texts are joined with ", ", so [Admission, Fees] becomes
     * "Admission, Fees". Both selection lists are then replaced with fresh copies and the tags are
     * redrawn. A missing list leaves the previous selection unchanged.
     */
    private BroadcastReceiver mTagReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            scrollView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            tagFragmentContainer.setVisibility(View.GONE);
            Bundle bundle = intent.getExtras();
            List<Tag> selectedTags = (List<Tag>) bundle.getSerializable("SelectedTags");

            StringBuilder builder = new StringBuilder("");
            if (selectedTags != null) {

                for (int i = 0; i < selectedTags.size(); i++) {
                    builder.append(selectedTags.get(i).text);
                    if (i < (selectedTags.size() - 1)) {
                        builder.append(", ");
                    }
                }
                visitorTagTv.setText("");
                visitorTagTv.append(builder);
                visitorTags = new ArrayList<>();
                visitorTags.addAll(selectedTags);
                visitorTagIds = new ArrayList<>();
                for (Tag tag : selectedTags) visitorTagIds.add(tag.tagObjectId);
                displayTags();


            }

        }
    };
    /**
     * Confirmation dialog without a title. Its OK re-enables the submit button, finishes the
     * activity and dismisses the dialog.
     */
    private void dataSavedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        TextView okDialog = (TextView) dialog.findViewById(R.id.dialog_ok);
        TextView messageText = (TextView) dialog.findViewById(R.id.text);
        messageText.setText("Visitor Details saved");
        okDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setEnabled(true);
                finish();
                dialog.dismiss();

            }
        });
        dialog.show();
    }


}
