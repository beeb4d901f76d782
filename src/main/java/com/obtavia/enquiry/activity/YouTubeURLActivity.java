/*
 * Lets the user type a YouTube link, pulls the video ID out of it with a regular expression, and
 * stores that ID as "videoUrl" on the current school. The school ID comes from EnquiryPreferences,
 * and the same ID is used for the local DBUtil lookup and the Parse fetch. The keyboard's Done or
 * Enter action and the save button both lead to saveLink(). saveLink() fetches the Parse "School"
 * object, saves it in the background, then copies the saved object into the local database before
 * closing the screen.
 */
package com.obtavia.enquiry.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeURLActivity extends AppCompatActivity {

    ImageButton backButton;

    EnquiryPreferences enquiryPreferences;
    String pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";

    EditText urlEv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_tube_url);

        // Runs before any DBUtil lookup made later by saveLink().
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);

        urlEv=(EditText)findViewById(R.id.urlEv);

        urlEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires either for a hardware Enter key event or for the IME Done action; the
                // event is null for a soft-keyboard Done action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveLink();
                }
                // Returning false leaves the event unconsumed, so the editor's default handling of
                // the action still runs after saveLink().
                return false;
            }
        });


    }

    /**
     * Uses the (View) signature that Android's android:onClick attribute requires; the view
     * argument is ignored.
     */
    public void leftButtonClicked(View view) {
        finish();
    }

    /**
     * Gives the android:onClick-style (View) entry point to the same save logic the keyboard
     * action uses.
     */
    public void saveLink(View view){
        saveLink();
    }

    public void saveLink(){
        // An empty field just closes the screen without saving anything.
        if(urlEv.getText().toString().length()>0) {
            try {
                // Reads the local School first; if it is null, nothing is fetched or saved and no
                // message is shown.
                final School finalSchool = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                if(urlEv.getText().toString().length()>0){
                    final String videoId=extractURLID(urlEv.getText().toString());
                    // A null ID means the pattern found no known prefix. A prefix with nothing
                    // after it yields an empty ID, which is not null and goes on to be saved.
                    if(videoId!=null){
                        if (finalSchool!= null) {
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("School");
                            // The remote object is fetched by the same preference ID used for the
                            // local lookup, so the two records must share that ID.
                            query.getInBackground(enquiryPreferences.getSchoolID(), new GetCallback<ParseObject>() {
                                public void done(final ParseObject object, ParseException e) {
                                    if (e == null) {
                                        object.put("videoUrl", videoId);
                                        object.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    try {
                                                        // The local row is refreshed from the just-saved
                                                        // remote object. A database failure is only printed,
                                                        // and the success toast and finish() still follow.
                                                        DBUtil.updateSchool(finalSchool, object);
                                                    } catch (SQLException exception) {
                                                        exception.printStackTrace();
                                                    }
                                                    // runOnUiThread makes sure the toast is posted on
                                                    // the UI thread, whichever thread the callback runs
                                                    // on.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "URL saved",Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    finish();
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "Error while Saving ", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        // A failed fetch is only printed; the user gets no message
                                        // and the screen stays open.
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),"Please enter proper URL",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            finish();
        }
    }

    public String extractURLID(String url){
        String vID = null;

        // The pattern is compiled again on every call. The first match found anywhere in the
        // string wins.
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url); //url is youtube url for which you want to extract the id.
        if (matcher.find()) {
            vID=matcher.group();
        }
        return vID;
    }


}
