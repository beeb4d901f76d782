/*
 * Lets the user write a message template with a title and text and saves it to the Parse
 * "Template" class, then hands the saved object to DBUtil.createTemplateFromParse. onCreate reads
 * the "isEditeble" flag and an optional serialized Template, and prefills the form when both are
 * present. createNewTemplate checks input and calls addTemplate. addTemplate either creates a new
 * object or fetches the existing one by its object id and updates it. The title and message fields
 * carry the trimmed input into the asynchronous callbacks. A loader shows while saving, and the
 * screen closes once a save attempt completes.
 */
package com.obtavia.enquiry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.Serializable;

public class TemplateCreatingActivity extends AppCompatActivity {

    EnquiryPreferences enquiryPreferences;
    ImageButton backButton;
    EditText messageET, titleET;
    TextView save, headerName;
    /**
     * Set by createNewTemplate just before addTemplate runs, and read later inside the save
     * callbacks, so they must hold the current input before addTemplate is called.
     */
    String message, title;
    /**
     * Ends up true only when the flag and a Template extra are both supplied. addTemplate uses it
     * to choose update over create.
     */
    boolean isEdit;
    Template template;

    PageLoader progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_creating);
        this.enquiryPreferences = new EnquiryPreferences(this);
        titleET = (EditText) findViewById(R.id.titleEt);
        messageET = (EditText) findViewById(R.id.messageEt);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        headerName = (TextView) findViewById(R.id.headername);
        save = (TextView) findViewById(R.id.save);
        save.setVisibility(View.GONE);
        headerName.setText("Create Message Template ");
        save.setText("SAVE");
        // The form is filled only when a serialized "Template" extra is also present. The flag
        // alone leaves the fields empty, and a save then creates a new template.
        isEdit = getIntent().getExtras().getBoolean("isEditeble", false);
        if (isEdit) {
            Serializable data = getIntent().getExtras().getSerializable("Template");
            isEdit = data != null;
            if (data != null) {
                template = (Template) data;
                editTemplate();
            }
        }
        // Built after the form is prefilled. Only addTemplate shows and dismisses it.
        progressDialog = new PageLoader(this, "Saving...");

    }

    public void leftButtonClicked(View v) {
        finish();
    }

    /**
     * The checks run in order, so an offline user sees only the network message even when fields
     * are empty. Because input is trimmed, a title of "   " becomes "" and is rejected.
     */
    public void createNewTemplate(View v) {
        title = titleET.getText().toString().trim();
        message = messageET.getText().toString().trim();
        if (!checkNetworkConnection())
            Toast.makeText(getApplicationContext(), "Please check network connection", Toast.LENGTH_SHORT).show();
        else if (title == null || title.length() == 0)
            Toast.makeText(getApplicationContext(), "Please fill the Template title", Toast.LENGTH_SHORT).show();
        else if (message == null || message.length() == 0)
            Toast.makeText(getApplicationContext(), "Please fill the Template message", Toast.LENGTH_SHORT).show();
        else {
            addTemplate();
        }
    }


    /**
     * True only when an active network exists and reports connected. getActiveNetworkInfo returns
     * null when there is no active network, which gives false.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Exactly one of the two branches below runs, because nothing in this method changes isEdit
     * before the second check.
     */
    public void addTemplate() {


        progressDialog.show();
        if (!isEdit) {
            try {
                // schoolId and userId come from the stored preferences and are set only on
                // creation. The edit path leaves them as they are on the server.
                ParseObject templateObject = new ParseObject("Template");
                templateObject.put("templateTitle", title);
                templateObject.put("templateSting", message);
                templateObject.put("schoolId", enquiryPreferences.getSchoolID());
                templateObject.put("userId", enquiryPreferences.getUserID());

                templateObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Once the save succeeds, the object carries its server-assigned id
                            // when it is handed to DBUtil.
                            DBUtil.createTemplateFromParse(templateObject);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Template saved successfully", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error while Saving Template", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        progressDialog.dismiss();
                        // Closing here returns to TemplateListActivity, whose onResume reloads
                        // templates from DBUtil so the new one is listed.
                        finish();
                    }
                });
            }
            catch (Exception exception) {
                exception.printStackTrace();
                progressDialog.dismiss();
            }
        }
        if (isEdit) {
            final ParseQuery<ParseObject> q = ParseQuery.getQuery("Template");
            // Re-reads the stored object by its id so that only title and text change and every
            // other field is kept.
            q.getInBackground(template.getTemplateObjectId(), new GetCallback<ParseObject>() {
                public void done(final ParseObject object, ParseException e) {
                    if (e == null) {
                        object.put("templateSting", message);
                        object.put("templateTitle", title);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    DBUtil.createTemplateFromParse(object);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Template saved successfully", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Toast.makeText(getApplicationContext(), "Failed to Template", Toast.LENGTH_SHORT).show();
                                }
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                    } else {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * append adds to the fields' current text. It is called once from onCreate, when both fields
     * still hold just their layout text.
     */
    private void editTemplate() {
        titleET.append(template.getTemplateTitle());
        messageET.append(template.getTemplateString());
    }

    /**
     * Saves a "Tags" object synchronously on the calling thread, using the title field as
     * fieldName and the message field as tagName. It then refreshes the school's tag list through
     * DBUtil and shows a confirmation dialog. A ParseException skips both the refresh and the
     * dialog.
     */
    public void addTags() {
        try {
            ParseObject tagObject = new ParseObject("Tags");
            tagObject.put("fieldName", titleET.getText().toString());
            tagObject.put("tagName", messageET.getText().toString());
            tagObject.put("schoolId", this.enquiryPreferences.getSchoolID());
            tagObject.save();
            DBUtil.getTagListsFromParseAndAddInSQl(this.enquiryPreferences.getSchoolID());
            new AlertDialog.Builder(this)
                    .setTitle("Ayoo!!")
                    .setMessage("tags added ")
                    .setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
