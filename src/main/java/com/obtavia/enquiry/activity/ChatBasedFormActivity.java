/*
 * Drives an enquiry as a chat: a background task builds an ordered script of questions, and the
 * activity reveals them one at a time as the user answers. getEnquiryQuestions queries the
 * school's custom questions from Parse and, if there are none, hands off to EnquiryFormActivity.
 * Otherwise it wraps them between fixed lead questions and fixed trailing questions built here,
 * with some choices read from the local tag database. onClickSendButton stores each typed answer
 * and appends the next script entry to the list the chat adapter shows, until the script ends and
 * the input box is hidden. The script list, the shown list and currentIndex are shared state that
 * onPostExecute must seed before any send.
 */
package com.obtavia.enquiry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.EnquiryChatAdapter;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatBasedFormActivity extends AppCompatActivity {

    private ListView listView;
    private ImageButton backButton, rightButton;
    private TextView headerName;
    private LinearLayout layoutChatBox;
    private EditText editText;
    private PageLoader progressDialog;
    private EnquiryChatAdapter enquiryChatAdapter;
    private EnquiryPreferences enquiryPreferences;

    private List<ParseObject> customEnquiryQuestions;
    /**
     * Full script in display order; each entry's questionNumber equals its position here, so
     * position i and questionNumber i name the same question.
     */
    private List<CustomEnquiryObject> customEnquiryObjectList = new ArrayList<>();
    /**
     * Prefix of the script shown so far, and the adapter's data; it holds the same objects as the
     * script list, so an answer written through either list is seen in both.
     */
    private List<CustomEnquiryObject> answerEnquiryObjectList = new ArrayList<>();
    /**
     * Set just before the classic form is launched, so that coming back here closes this screen
     * instead of leaving an empty chat.
     */
    private boolean fromOldForm = false;
    /**
     * Position of the question awaiting an answer, valid in both lists; it reaches the script size
     * once every question is answered.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_based_form);
        // Prepared before the task starts because getTags reads the year, class and source choices
        // through DBUtil.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        enquiryPreferences = new EnquiryPreferences(ChatBasedFormActivity.this);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        rightButton = (ImageButton) findViewById(R.id.rightButton);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("Enquiry");

        listView = (ListView) findViewById(R.id.chat_list);
        editText = (EditText) findViewById(R.id.edittext_chatbox);
        layoutChatBox = (LinearLayout) findViewById(R.id.layout_chatbox);

        progressDialog = new PageLoader(ChatBasedFormActivity.this, "Please Wait...");

        // The script stays empty until this task finishes, so the list has no adapter until then.
        new getEnquiryQuestions().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only after the classic form was started, so returning from that form finishes this
        // activity.
        if(fromOldForm){
            finish();
        }
    }

    public void leftButtonClicked(View v){showConfirmationMessage();}

    public void showConfirmationMessage() {
        // The "Yes" answer sits on the negative button and closes the screen, dropping the
        // in-memory answers; "No" sits on the positive button and only dismisses the dialog.
        new AlertDialog.Builder(ChatBasedFormActivity.this)
                .setTitle("Confirm Navigation ")
                .setMessage("The information you entered will be lost if you navigate away from this page. Are you sure you want leave the page?")
                .setCancelable(true)
                .setNegativeButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setPositiveButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Result codes: 2 means the school has no custom questions, 1 means the script was built, and
     * 0 means the Parse query failed, which onPostExecute reports with a toast (the script is empty).
     * doInBackground fills the list off the main thread, and it is read only after onPostExecute
     * runs.
     */
    public class getEnquiryQuestions extends AsyncTask<ParseObject, ParseObject, Integer> {
        @Override
        protected Integer doInBackground(ParseObject... objects) {
            try {
                // Passes the school id filter and the "order" key to ParseUtil; the custom
                // questions are later added in whatever order this list comes back.
                customEnquiryQuestions = ParseUtil
                        .getParseObjects("EnquiryQuestions", "schoolId", enquiryPreferences.getSchoolID(), "order");
                // No custom questions: fall back to the classic enquiry form
                if(customEnquiryQuestions==null || customEnquiryQuestions.size()==0){
                    return 2;
                }

                // The first nine questions are fixed lead details numbered 0 to 8, each appended
                // as soon as its number is set, so questionNumber tracks list position.
                CustomEnquiryObject enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Name of the Child";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.questionNumber = 0;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Date of Birth";
                enquiryObject.questionType = Constants.QUESTION_DATE;
                enquiryObject.questionNumber = 1;
                enquiryObject.textInputType = InputType.TYPE_CLASS_DATETIME;
                customEnquiryObjectList.add(enquiryObject);

                // Gender is posed through the yes/no type with exactly two choices, Male and
                // Female.
                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Gender";
                enquiryObject.questionType = Constants.QUESTION_YES_NO_NO_COMMENTS;
                List<Object> answers = new ArrayList<>();
                answers.add("Male");
                answers.add("Female");
                enquiryObject.choices = answers;
                enquiryObject.questionNumber = 2;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Father Name";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.questionNumber = 3;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Father's Phone Number";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.textInputType = InputType.TYPE_CLASS_PHONE;
                enquiryObject.questionNumber = 4;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Father's Email";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.textInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                enquiryObject.questionNumber = 5;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Mother Name";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.questionNumber = 6;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Mother's Phone Number";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.textInputType = InputType.TYPE_CLASS_PHONE;
                enquiryObject.questionNumber = 7;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Mother's Email";
                enquiryObject.questionType = Constants.QUESTION_TEXT_SINGLE_LINE;
                enquiryObject.textInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                enquiryObject.questionNumber = 8;
                customEnquiryObjectList.add(enquiryObject);

                // Custom questions are numbered from 9 in query order; their choices come from
                // each row's "choice" list with duplicates removed.
                int index = 9;
                if (customEnquiryQuestions != null) {
                    if (customEnquiryQuestions.size() > 0) {
                        for (ParseObject question : customEnquiryQuestions) {
                            enquiryObject = new CustomEnquiryObject();
                            enquiryObject.question = question.getString("question");
                            enquiryObject.questionType = question.getInt("questionType");
                            enquiryObject.questionHint = question.getString("questionHint");
                            enquiryObject.choices = getTagsFromChoices(question);
                            enquiryObject.questionNumber = index++;
                            customEnquiryObjectList.add(enquiryObject);
                        }
                    }
                }

                // Five fixed trailing questions follow. With 3 custom questions the loop leaves
                // index at 12, so Enquiry Date is 12, year 13, class 14 and source 15, and the
                // note, with no increment before it, takes index + 1 = 16, giving 17 entries.
                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Enquiry Date";
                enquiryObject.questionType = Constants.QUESTION_DATE;
                // Pre-filled with the current moment.
                enquiryObject.answerDate = new Date();
                enquiryObject.questionNumber = index;
                customEnquiryObjectList.add(enquiryObject);
                index = index + 1;

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Admission For The Year";
                enquiryObject.questionType = Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST;
                // Year, class and source choices come from the local tag table, not Parse; a
                // database error there leaves an empty choice list rather than failing the task.
                enquiryObject.choices = getTags("year");
                enquiryObject.questionNumber = index;
                customEnquiryObjectList.add(enquiryObject);
                index = index + 1;

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Admission For The Class";
                enquiryObject.questionType = Constants.QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST;
                enquiryObject.choices = getTags("enquiryfor");
                enquiryObject.questionNumber = index;
                customEnquiryObjectList.add(enquiryObject);
                index = index + 1;

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Information Source";
                enquiryObject.questionType = Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST;
                enquiryObject.choices = getTags("source");
                enquiryObject.questionNumber = index;
                customEnquiryObjectList.add(enquiryObject);

                enquiryObject = new CustomEnquiryObject();
                enquiryObject.question = "Additional Note";
                enquiryObject.questionType = Constants.QUESTION_TEXT_MULTI_LINE;
                enquiryObject.questionNumber = index + 1;
                customEnquiryObjectList.add(enquiryObject);

            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer pass) {
            super.onPostExecute(pass);
            progressDialog.dismiss();
            if(pass==2){
                Intent intent = new Intent(ChatBasedFormActivity.this, EnquiryFormActivity.class);
                // Set before starting the form so that onResume, which runs when the user returns,
                // finishes this activity.
                fromOldForm = true;
                startActivity(intent);
            }else if(pass==0){
                Toast.makeText(getApplicationContext(), "something went wrong please try again", Toast.LENGTH_SHORT).show();
            }else {
                // The chat starts with only the first question shown; onClickSendButton appends
                // the rest one by one.
                answerEnquiryObjectList.add(customEnquiryObjectList.get(0));
                currentIndex = 0;
                enquiryChatAdapter = new EnquiryChatAdapter(ChatBasedFormActivity.this.getApplicationContext(), getLayoutInflater(), answerEnquiryObjectList);
                listView.setAdapter(enquiryChatAdapter);
            }
        }
    }

    /**
     * Builds a Date from the given fields with milliseconds cleared. The month is zero-based as in
     * Calendar, so month 0 with day 15 gives 15 January. Calendar's default leniency rolls
     * out-of-range values over, so month 12 becomes January of the following year.
     */
    private Date getDate(int year, int month, int day, int hour, int minute, int second){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public void onClickSendButton(View view) {
        // Empty input is ignored, so a question cannot be skipped; every question type, including
        // date and choice ones, is answered here with typed text.
        if (editText.getText().toString().length() > 0) {
            // The entry at currentIndex is the same object as in the script list, so this also
            // fills the script's entry.
            CustomEnquiryObject answerObject = answerEnquiryObjectList.get(currentIndex);
            answerObject.answerText = editText.getText().toString();
            // Marks the entry with state 1 before the adapter redraws it.
            answerObject.objectState = 1;
            answerEnquiryObjectList.set(currentIndex, answerObject);
            currentIndex = currentIndex + 1;
            editText.setText("");
            // With 17 entries, answering entry 16 moves currentIndex to 17, which is not below the
            // size, so the box is hidden instead of a new entry being appended.
            if (currentIndex < customEnquiryObjectList.size()) {
                answerEnquiryObjectList.add(customEnquiryObjectList.get(currentIndex));
                enquiryChatAdapter.notifyDataSetChanged();
                // The keyboard type follows the next question, for example phone digits for the
                // phone-number questions.
                editText.setInputType(customEnquiryObjectList.get(currentIndex).textInputType);
            }else{
                // Hiding the chat box ends input; currentIndex stays at the script size.
                layoutChatBox.setVisibility(View.GONE);
                hideKeyboard();
            }
            scrollMyListViewToBottom();
        }
    }

    private void hideKeyboard() {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection runs after the list has laid out the row just added; getCount()
        // - 1 is the last row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(enquiryChatAdapter.getCount()-1);
            }
        });
    }

    /**
     * Tag names for a field and the current school, de-duplicated in first-seen order: names A, B,
     * A give [A, B]. A null result or a SQLException gives an empty list.
     */
    public List<Object> getTags(String value){
        List<Object> answers = new ArrayList<>();
        try {
            List<Tags> tags = DBUtil.getTagListsForGivenField(value, enquiryPreferences.getSchoolID());
            if(tags!=null){
                for(Tags tag: tags){
                    if(!answers.contains(tag.getTagListsTagName())){
                        answers.add(tag.getTagListsTagName());
                    }
                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return answers;
    }

    /**
     * Applies the same de-duplication to the row's "choice" list; a null list gives an empty
     * result, and any exception returns what was collected before it.
     */
    public List<Object> getTagsFromChoices(ParseObject question){
        List<Object> answers = new ArrayList<>();
        try {
            List<String> values = question.getList("choice");
            if(values!=null){
                for(String value: values){
                    if(!answers.contains(value)){
                        answers.add(value);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return answers;
    }
}
