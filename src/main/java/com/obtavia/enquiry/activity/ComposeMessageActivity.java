/*
 * Lets the user write an SMS to a set of selected leads and sends it through a Parse cloud
 * function. The launching intent supplies the lead ids under "selectedKids" and, when "isTemplate"
 * is set, a Template whose text pre-fills the message. GetFeatureLimit loads the school's SMS
 * limit into limit, which the text watcher then reads to decide where the live SMS count is shown.
 * postMessage validates the input and runs sendMessage, which finishes with "messageStatus" "1" in
 * the result; leaving by the back button returns "0".
 */
package com.obtavia.enquiry.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposeMessageActivity extends AppCompatActivity {
    ImageButton backButton;
    TextView headerName;
    EnquiryPreferences enquiryPreferences;
    TextView featureLimitTitle;
    TextView featureLimitInfo;
    RelativeLayout alertLayout;
    List<String> leadsList;
    ListView templateListView;
    Button postMessageButton;
    EditText message;
    String messageToSend;
    TextView textInputSMSCountTv;
    ParseObject featureLimitObject;
    Template currentTemplate;

    boolean isTemplate = false;
    /**
     * Stays -1 until GetFeatureLimit reads a stored limit; only SMS feature value 1 with a "limit"
     * field replaces it.
     */
    int limit=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose_message);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        enquiryPreferences = new EnquiryPreferences(ComposeMessageActivity.this);
        templateListView = (ListView) findViewById(R.id.templateList);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("COMPOSE MESSAGE ");

        message = (EditText) findViewById(R.id.message);
        postMessageButton = (Button) findViewById(R.id.next);

        alertLayout = (RelativeLayout) findViewById(R.id.alert_layout);
        textInputSMSCountTv = (TextView) findViewById(R.id.textinput_counter);
        featureLimitTitle = (TextView) findViewById(R.id.featureLimitTitle);
        featureLimitInfo = (TextView) findViewById(R.id.featureLimitInfo);
        featureLimitInfo.setPaintFlags(featureLimitInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // getExtras() must be non-null, so the launcher has to pass extras; the lead list arrives
        // as a Serializable.
        leadsList = (List<String>) getIntent().getExtras().getSerializable("selectedKids");
        isTemplate = getIntent().getExtras().getBoolean("isTemplate", false);

        new GetFeatureLimit().execute();

        // Registered before the template text is set below, so the template also triggers a count.
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // One SMS per started block of 160 characters
                int msgCreditused = 0;
                // Ceiling of length over 160: 160 characters give 1 SMS, while 161 give one full
                // block plus remainder 1, so 2; empty text gives 0.
                int messageLength = s.length();
                if (messageLength > 0) {
                    int remainder = messageLength % 160;
                    int noOfSMS = messageLength / 160;
                    if (remainder > 0)
                        noOfSMS = noOfSMS + 1;
                    msgCreditused = noOfSMS;
                }
                // Because limit stays -1 unless the feature is 1 with a stored limit, every other
                // case, feature 0 included, shows the count in the title.
                if (enquiryPreferences.getSMSOnAlertFeature() == 2 || limit==-1) {
                    featureLimitTitle.setText(msgCreditused + " SMS");
                } else if (enquiryPreferences.getSMSOnAlertFeature() != 0) {
                    // A limit of 0 or above 1000 puts the count in the title; limits from 1 to
                    // 1000 keep the low-credit title and put the count in the separate counter.
                    if (limit > 1000 || limit == 0) {
                        featureLimitTitle.setText(msgCreditused + " SMS");
                        featureLimitInfo.setVisibility(View.INVISIBLE);
                        textInputSMSCountTv.setVisibility(View.INVISIBLE);
                    } else {
                        textInputSMSCountTv.setText(msgCreditused + " SMS");
                    }
                }
            }
        });

        if(isTemplate){
            Serializable object = getIntent().getExtras().getSerializable("Template");
            if(object!=null){
                currentTemplate = (Template) object;
                // Cleared and then appended so the field holds only the template text, with the
                // cursor after it.
                message.setText("");
                message.append(currentTemplate.getTemplateString());
            }

        }
    }

    public void leftButtonClicked(View v) {
        Intent intent = new Intent();
        intent.putExtra("messageStatus", "0");
        // The back path still reports RESULT_OK; callers tell the outcomes apart by messageStatus
        // "0" against "1".
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void postMessage(View v) {
        // Trimmed, so text made only of spaces counts as empty.
        messageToSend = message.getText().toString().trim();
        if (messageToSend.length() <= 0) {
            Toast.makeText(getApplicationContext(), "Please enter message", Toast.LENGTH_SHORT).show();
        } else if (leadsList != null && leadsList.size() <= 0) {
            Toast.makeText(getApplicationContext(), "Please Select recipients", Toast.LENGTH_SHORT).show();
        } else {
            // Blocked until sendMessage's onPostExecute, so a second tap cannot queue a duplicate
            // send.
            postMessageButton.setClickable(false);
            Log.d("SMS  ", "FunctionCall");
            new sendMessage().execute();
        }
    }

    public class GetFeatureLimit extends AsyncTask<ParseObject, ParseObject, Boolean> {
        @Override
        protected Boolean doInBackground(ParseObject... objects) {
            try {
                List<ParseObject> limitObjects = ParseUtil
                        .getParseObjects("FeatureLimits", "schoolId", enquiryPreferences.getSchoolID());
                if (limitObjects != null && limitObjects.size() > 0) {
                    // Only the first returned row is used; with no rows, featureLimitObject stays
                    // unset and limit stays -1.
                    featureLimitObject = limitObjects.get(0);
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            alertLayout.setVisibility(View.VISIBLE);
            // The count of the text already there (a template's), as the text watcher counts it.
            String smsCount = (message.getText().length() + 159) / 160 + " SMS";
            // smsCount is the ceiling of length over 160: a 200-character template gives (200 +
            // 159) / 160 = 2, and empty text gives 0. Feature value 0 means SMS will not be
            // delivered, 1 checks the stored limit, and 2 shows only the count.
            if (enquiryPreferences.getSMSOnAlertFeature() == 0) {
                featureLimitTitle.setText("SMS will not be delivered ");
                featureLimitInfo.setText("Buy");
                textInputSMSCountTv.setVisibility(View.INVISIBLE);
            } else if (enquiryPreferences.getSMSOnAlertFeature() == 1) {
                // With no limits row or no "limit" field, limit stays -1 and only the count is
                // shown.
                if (featureLimitObject!=null && featureLimitObject.get("limit") != null) {
                    limit = featureLimitObject.getInt("limit");
                    if (limit == 0) {
                        featureLimitTitle.setText("SMS will not be delivered ");
                        featureLimitInfo.setText("Buy");
                        textInputSMSCountTv.setVisibility(View.INVISIBLE);
                    } else if (limit > 1000) {
                        featureLimitTitle.setText(smsCount);
                        featureLimitInfo.setVisibility(View.INVISIBLE);
                        textInputSMSCountTv.setVisibility(View.INVISIBLE);
                    } else {
                        featureLimitTitle.setText("Low on SMS credits!");
                        featureLimitInfo.setText("Buy");
                        textInputSMSCountTv.setText(smsCount);
                    }
                }else {
                    featureLimitTitle.setText(smsCount);
                    featureLimitInfo.setVisibility(View.INVISIBLE);
                    textInputSMSCountTv.setVisibility(View.INVISIBLE);
                }
            } else if (enquiryPreferences.getSMSOnAlertFeature() == 2) {
                featureLimitTitle.setText(smsCount);
                featureLimitInfo.setVisibility(View.INVISIBLE);
                textInputSMSCountTv.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class sendMessage extends AsyncTask<Void, ParseObject, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Log.d("SMS  ", leadsList.size() + "");
                // Lead ids are sent as a JSON array string
                StringBuilder listOfLeadsSB = new StringBuilder("[");
                    for (String item : leadsList) {
                        listOfLeadsSB.append('\"');
                        listOfLeadsSB.append(item);
                        listOfLeadsSB.append('\"');
                        listOfLeadsSB.append(',');
                        Log.d("SMS  ", item);
                    }
                // postMessage rejects an empty list, and this step relies on that: with no ids it
                // would delete the opening bracket.
                listOfLeadsSB.deleteCharAt(listOfLeadsSB.length() - 1);
                listOfLeadsSB.append(']');
                Map<String, String> params = new HashMap<>();
                params.put("schoolId", enquiryPreferences.getSchoolID());
                params.put("message", messageToSend);
                params.put("leadIds", listOfLeadsSB.toString());
                // The cloud call runs asynchronously, so this task returns true once the call is
                // queued, not once the SMS is sent.
                ParseCloud.callFunctionInBackground("function_sendSMStoLeads", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        // The toast appears only when e is null, and it uses the application
                        // context because the activity may already have finished when the callback
                        // runs.
                        if (e == null) {
                            try {
                                Toast.makeText(getApplicationContext(), "Message sent", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean pass) {
            super.onPostExecute(pass);
            // Re-enabled in both outcomes; on false the screen stays open so the user can try
            // again.
            postMessageButton.setClickable(true);
            if (pass) {
                Intent intent = new Intent();
                intent.putExtra("messageStatus", "1");
                // Hands "1" back to the caller and closes.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

}
