/*
 * Lets the user write a note on one enquiry, saves it to Parse as an EnquiryNotes object, then
 * mirrors it into local storage. onCreate reads the enquiry's object id from the Enquiry intent
 * extra. saveNote checks the text, sends the save and finishes the screen on success.
 */
package com.obtavia.enquiry.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class NoteActivity extends AppCompatActivity {
    private EnquiryPreferences enquiryPreferences;
    private ImageButton backButton;
    private TextView headerName;
    private EditText titleEv;
    private EditText noteEv;
    private Button saveButton;
    private ImageView gifImageView;
    private String enquiryObjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        saveButton = (Button) findViewById(R.id.saveButton);
        enquiryPreferences = new EnquiryPreferences(this);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("ADD NOTE ");

        gifImageView = (ImageView) findViewById(R.id.loading_gif_image_view);
        gifImageView.setVisibility(View.GONE);
        titleEv = (EditText) findViewById(R.id.noteTitle);
        noteEv = (EditText) findViewById(R.id.noteMessage);
        noteEv.setFocusableInTouchMode(true);
        noteEv.requestFocus();
        // The starting intent must carry an Enquiry string extra; with no extras at all,
        // getExtras() returns null and this line throws.
        enquiryObjectId =getIntent().getExtras().getString("Enquiry");
    }

    public void leftButtonClicked(View view) {
        finish();
    }

    public void saveNote(View view) {
        // The button stays unclickable during a save, so repeated taps cannot start a second save.
        // Each failure path turns it back on.
        saveButton.setClickable(false);
        try {
            // Hiding the keyboard is best-effort: getCurrentFocus() can return null, and any
            // exception is only logged.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ParseObject parseObject = new ParseObject("EnquiryNotes");
        // The title is optional and is stored only when non-empty; the message is the one required
        // field.
        if (titleEv.getText().toString().length() > 0)
            parseObject.put("title", titleEv.getText().toString());

        // Length is checked on the raw text, so a message made only of spaces passes this check.
        if (noteEv.getText().toString().length() > 0) {
            parseObject.put("noteMessage", noteEv.getText().toString());
            parseObject.put("createdBy", enquiryPreferences.getUserID());
            parseObject.put("schoolId", enquiryPreferences.getSchoolID());
            parseObject.put("enquiryId", enquiryObjectId);
            // The loading image is shown for the length of the save and hidden as the callback's
            // first step.
            gifImageView.setVisibility(View.VISIBLE);
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    gifImageView.setVisibility(View.GONE);
                    if (e == null) {
                        // The local copy is written only after Parse accepts the save, so it
                        // matches the saved object.
                        DBUtil.createEnquiryNotesParse(parseObject);
                        finish();
                    } else {
                        // After a failed save the user stays on the screen with the text intact
                        // and can save again; no message is shown.
                        saveButton.setClickable(true);
                    }
                }
            });
        } else {
            saveButton.setClickable(true);
            Toast.makeText(getApplicationContext(), "Note message is empty", Toast.LENGTH_SHORT).show();
        }
    }
}
