/*
 * onCreate loads the school's questions from the local database and turns them into
 * CustomEnquiryObject rows through buildForm. In edit mode loadEnquiry then fetches the Parse
 * objects on a worker thread and fills the rows through setAnswer. The adapter's row views call
 * the public onClick methods, which write date, time and file answers straight into the shared row
 * objects. saveEnquiry validates the rows on the UI thread; saveDataIntoParseAndDB then runs on a
 * worker thread, turning each row into a value with getAnswerValue and writing it with putAnswer.
 * The four ParseObject fields link these steps: loadEnquiry fills them for an edit, and a new save
 * creates them fresh.
 */
package com.obtavia.enquiry.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.CustomEnquiryFromAdapter;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.FileUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Enquiry form built from the school's EnquiryQuestions and shown through CustomEnquiryFromAdapter.
 * Each answer is saved into the Parse table and field its question names: Enquiry,
 * ChildAdditionalDetails, or the father's (objectType 2) or mother's (objectType 3) Parent row.
 * With "isEdit" the enquiry LeadProfileActivity passes is loaded and saved back into the same
 * objects. A school without questions gets EnquiryFormActivity instead.
 */
public class NewEnquiryFormActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to send a picked file back to its row.
     */
    private static final int REQUEST_FILE = 101;

    EnquiryPreferences enquiryPreferences;
    PageLoader progressDialog;
    private Button saveButton;
    private StickyListHeadersListView listView;
    private CustomEnquiryFromAdapter adapter;
    private String schoolId;
    private List<EnquiryQuestions> enquiryQuestionsList;
    /**
     * The adapter holds this list itself; questionNumber of each entry is its index here.
     */
    private List<CustomEnquiryObject> customEnquiryObjectList = new ArrayList<>();
    /**
     * Set once in onCreate from the intent; it decides whether stored answers are loaded, whether
     * Parse objects are reused or created, and whether the form clears or closes after saving.
     */
    boolean isEdit = false;
    EnquiryEntry editEnquiryEntry = null;
    private String enquiryObjectId, childAdditionalDetailsId;
    /**
     * Null until loadEnquiry fills them in edit mode or saveDataIntoParseAndDB creates them;
     * getTarget returns these fields, so it yields null for every question before either has run.
     */
    private ParseObject enquiryObject, childAdditionalDetails, father, mother;
    /**
     * Parent rows passed in by the caller; when null, loadEnquiry fetches them by the enquiry's
     * familyId.
     */
    private List<ParseObject> parents;
    /**
     * Index of the question whose upload button opened the file picker.
     */
    private int fileQuestionNumber = -1;
    /**
     * setAnswer parses stored strings with these same patterns, so a stored date or time shows
     * only if it matches them exactly; for example 14:30 formats and parses as 02:30 PM.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_enquiry_form);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);
        ImageButton backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        TextView headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("Enquiry");
        saveButton = (Button) findViewById(R.id.saveButton);
        listView = (StickyListHeadersListView) findViewById(R.id.enquiryListView);
        progressDialog = new PageLoader(this, "Loading...");

        schoolId = enquiryPreferences.getSchoolID();
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        if (isEdit) {
            headerName.append("(Edit)");
            editEnquiryEntry = (EnquiryEntry) getIntent().getSerializableExtra("Enquiry");
            enquiryObjectId = getIntent().getStringExtra("EnquiryParseObject");
            childAdditionalDetailsId = getIntent().getStringExtra("ChildAdditionalDetails");
            if (editEnquiryEntry != null) {
                // An enquiry id passed directly wins over the one inside the entry.
                if (enquiryObjectId == null) {
                    enquiryObjectId = editEnquiryEntry.getEnquiryEntryObjectId();
                }
                if (editEnquiryEntry.getEnquiryEntrySchoolId() != null) {
                    // The entry's school replaces the stored one, so the questions loaded are
                    // those of the enquiry's own school.
                    schoolId = editEnquiryEntry.getEnquiryEntrySchoolId();
                }
            }
            try {
                // A failed cast or missing extra is only logged; parents then stays null and
                // loadEnquiry queries the rows instead.
                parents = (List<ParseObject>) getIntent().getSerializableExtra("PARENTS");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        enquiryQuestionsList = DBUtil.getEnquiryQuestionsFroSchool(schoolId);
        // With no questions for the school, the dynamic form has nothing to build.
        if (enquiryQuestionsList.size() == 0) {
            // No questions for this school: the fixed form takes over, in edit mode too.
            Intent intent = new Intent(this, EnquiryFormActivity.class);
            if (isEdit) {
                intent.putExtra("Enquiry", editEnquiryEntry);
                intent.putExtra("isEdit", true);
            }
            startActivity(intent);
            // finish and return keep the rest of onCreate from running with no questions and no
            // adapter.
            finish();
            return;
        }

        // Filled in place rather than replaced, because the adapter is given this same list object
        // and dataSavedDialog later refills it in place too.
        customEnquiryObjectList.addAll(buildForm());
        adapter = new CustomEnquiryFromAdapter(this, this, getLayoutInflater(), customEnquiryObjectList, enquiryQuestionsList);
        listView.setAdapter(adapter);
        if (isEdit) {
            // Runs after the adapter is set, so the rows it fills are shown by its
            // notifyDataSetChanged.
            loadEnquiry();
        }
    }

    public void leftButtonClicked(View view) {
        finish();
    }

    /**
     * One entry per question, in the questions' order. Radio types get Yes/No when the question
     * has fewer than two choices.
     */
    private List<CustomEnquiryObject> buildForm() {
        List<CustomEnquiryObject> list = new ArrayList<>();
        for (EnquiryQuestions question : enquiryQuestionsList) {
            CustomEnquiryObject object = new CustomEnquiryObject();
            object.enquiryQuestions = question;
            object.question = question.getQuestion();
            object.questionHint = question.getQuestionHint();
            // A question with no type is treated as single-line text.
            object.questionType = question.getQuestionType() != null ? question.getQuestionType() : Constants.QUESTION_TEXT_SINGLE_LINE;
            // A null mandatory flag counts as optional.
            object.isMandatory = question.getMandatory() != null && question.getMandatory();
            object.choices = question.getChoiceList();
            // For example, a radio question with one choice or none gets the fixed Yes and No;
            // index 0 is the choice getAnswerValue stores as true.
            if (object.choices.size() < 2 && isRadioType(object.questionType)) {
                object.choices = new ArrayList<>();
                object.choices.add("Yes");
                object.choices.add("No");
            }
            // Only these four types set textInputType; every other type keeps the object's
            // default.
            switch (object.questionType) {
                case Constants.QUESTION_TEXT_SINGLE_LINE:
                    object.textInputType = InputType.TYPE_CLASS_TEXT;
                    break;
                case Constants.QUESTION_NUMBER:
                    object.textInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                case Constants.QUESTION_EMAIL:
                    object.textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case Constants.QUESTION_PHONE_NUMBER:
                    object.textInputType = InputType.TYPE_CLASS_PHONE;
                    break;
            }
            // A new form pre-fills today's date only for the date question mapped to enquiryDate;
            // an edit keeps the stored value.
            if (!isEdit && object.questionType == Constants.QUESTION_DATE && "enquiryDate".equals(question.getDatabaseFieldName())) {
                object.answerDate = new Date();
            }
            // Equal to the row's index in the list, which saveEnquiry uses to scroll to a row and
            // onActivityResult to find it again.
            object.questionNumber = list.size();
            list.add(object);
        }
        return list;
    }

    private boolean isRadioType(int questionType) {
        return questionType == Constants.QUESTION_YES_NO_NO_COMMENTS || questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES
                || questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO || questionType == Constants.QUESTION_YES_NO_WITH_COMMENT;
    }

    private boolean isChoiceType(int questionType) {
        // Choice types keep their answers in answerChoices rather than answerText.
        return isRadioType(questionType) || questionType == Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST
                || questionType == Constants.QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST;
    }

    /**
     * The Parse object a question's answer lives in, or null for an unknown table.
     */
    private ParseObject getTarget(EnquiryQuestions question) {
        String table = question.getDatabaseTableName();
        if ("Enquiry".equals(table)) {
            return enquiryObject;
        } else if ("ChildAdditionalDetails".equals(table)) {
            return childAdditionalDetails;
        } else if ("Parent".equals(table)) {
            // Only objectType 3 selects the mother; 2, null or any other value selects the father.
            return (question.getObjectType() != null && question.getObjectType() == 3) ? mother : father;
        }
        return null;
    }

    /**
     * Edit: fetches the Enquiry, its ChildAdditionalDetails and (when not passed in) its Parent rows,
     * then shows the stored answers.
     */
    private void loadEnquiry() {
        // The loader stays up until the UI-thread step below dismisses it, whatever the fetch
        // result.
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Parse queries block, which is why they run on this worker thread and
                    // touch no views.
                    enquiryObject = ParseUtil.getParseObject("Enquiry", "objectId", enquiryObjectId);
                    if (enquiryObject != null) {
                        // A details id passed in wins; otherwise the row is found through its
                        // enquiryId back-link, the link saveDataIntoParseAndDB writes.
                        if (childAdditionalDetailsId != null) {
                            childAdditionalDetails = ParseUtil.getParseObject("ChildAdditionalDetails", "objectId", childAdditionalDetailsId);
                        } else {
                            childAdditionalDetails = ParseUtil.getParseObject("ChildAdditionalDetails", "enquiryId", enquiryObject.getObjectId());
                        }
                        String familyId = enquiryObject.getString("familyId");
                        // Queried only when the caller passed no parents and the enquiry has a
                        // family id.
                        if (parents == null && familyId != null && familyId.length() > 0) {
                            parents = ParseUtil.getParseObjects("Parent", "FamilyID", familyId);
                        }
                        if (parents != null) {
                            for (ParseObject parent : parents) {
                                // Relation is compared ignoring case; rows with any other relation
                                // are skipped, and a later match replaces an earlier one.
                                if ("Father".equalsIgnoreCase(parent.getString("Relation"))) {
                                    father = parent;
                                } else if ("Mother".equalsIgnoreCase(parent.getString("Relation"))) {
                                    mother = parent;
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A failure after the Enquiry was found leaves the other objects null; the
                    // form still opens and their answers show empty.
                    e.printStackTrace();
                }
                // Back on the UI thread, because the rows and the adapter are changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // enquiryObject stays null after a failed query or an unknown id, and the
                        // screen then closes.
                        if (enquiryObject == null) {
                            Toast.makeText(getApplicationContext(), "Could not load the enquiry", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        for (CustomEnquiryObject object : customEnquiryObjectList) {
                            ParseObject target = getTarget(object.enquiryQuestions);
                            String field = object.enquiryQuestions.getDatabaseFieldName();
                            // A field that is missing or null in Parse leaves the row as buildForm
                            // made it.
                            if (target != null && field != null && target.get(field) != null) {
                                if (!setAnswer(object, target.get(field))) {
                                    // A stored value the form cannot show is kept unless answered.
                                    object.objectState = 1;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Puts a stored Parse value into the form's answer fields; false when the form cannot show it.
     */
    private boolean setAnswer(CustomEnquiryObject object, Object value) {
        // Checked by value type in order: Long, Double or Integer fall into the Number branch, and
        // text into the String branch.
        if (value instanceof Boolean) {
            if (object.choices.size() < 2) {
                return false;
            }
            object.answerChoices = new ArrayList<>();
            // true selects the first choice and false the second, the reverse of getAnswerValue's
            // BOOLEAN case.
            object.answerChoices.add(object.choices.get((Boolean) value ? 0 : 1));
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Whole numbers lose their decimal part: 12.0 shows as 12, while 12.5 stays 12.5.
            object.answerText = number == Math.floor(number) ? String.valueOf(((Number) value).longValue()) : String.valueOf(number);
        } else if (value instanceof Date) {
            if (object.questionType == Constants.QUESTION_RANGE_TIME) {
                // A single stored date is taken as the start of the range, with no end.
                object.fromDate = (Date) value;
            } else {
                object.answerDate = (Date) value;
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (object.questionType == Constants.QUESTION_RANGE_TIME) {
                // Only a list whose first element is a string can be parsed as times; for example
                // ["09:00 AM", "05:30 PM"] sets both ends, and a one-element list only the start.
                if (list.size() == 0 || !(list.get(0) instanceof String)) {
                    return false;
                }
                try {
                    object.fromDate = timeFormat.parse((String) list.get(0));
                    if (list.size() > 1) {
                        object.toDate = timeFormat.parse((String) list.get(1));
                    }
                } catch (java.text.ParseException e) {
                    return false;
                }
            } else if (isChoiceType(object.questionType)) {
                // Elements are copied as they are, without checking them against the question's
                // choices.
                object.answerChoices = new ArrayList<Object>(list);
            } else {
                // A list on a text question is shown joined, so [a, b] becomes "a, b".
                object.answerText = TextUtils.join(", ", list);
            }
        } else if (value instanceof ParseFile) {
            // A stored file counts as already uploaded: fileState is true and parseFile is set, so
            // saveEnquiry does not wait on it, and the row shows the file's URL as its path.
            object.parseFile = (ParseFile) value;
            object.fileState = true;
            object.fileName = object.parseFile.getName();
            object.fileLocalPath = object.parseFile.getUrl();
            object.fileUploadProgress = 100;
        } else if (value instanceof String) {
            String text = (String) value;
            // A string equal to one of the choices selects it before any of the type-specific
            // formats below are tried.
            if (isChoiceType(object.questionType) && object.choices.contains(text)) {
                object.answerChoices = new ArrayList<>();
                object.answerChoices.add(text);
            } else if (object.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT) {
                // "choice, comment", as getAnswerValue writes it.
                String[] parts = text.split(", ", 2);
                // A string without a comma-space that equals a choice was already taken above, so
                // reaching here with one part means it is not a choice and returns false; parts[1]
                // is read only when there are two parts.
                if (!object.choices.contains(parts[0])) {
                    return false;
                }
                object.answerChoices = new ArrayList<>();
                object.answerChoices.add(parts[0]);
                // For example "Yes, since birth" selects Yes with the comment "since birth".
                object.answerText = parts[1];
            } else if (object.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES || object.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
                // As LeadProfileActivity reads it: the text is the comment on the first choice for
                // type 10 and on the second for type 11; empty, it stands for the other choice.
                boolean first = (object.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES) == (text.length() > 0);
                object.answerChoices = new ArrayList<>();
                // For example, type 10 with "asthma" makes first true and selects the first
                // choice, while type 10 with an empty string selects the second.
                object.answerChoices.add(object.choices.get(first ? 0 : 1));
                object.answerText = text;
            } else if (object.questionType == Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST
                    || object.questionType == Constants.QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST) {
                object.answerChoices = new ArrayList<>();
                // Parts that are not choices are dropped, so "A, Z" with choices A and B selects
                // only A.
                for (String part : text.split(", ")) {
                    if (object.choices.contains(part)) {
                        object.answerChoices.add(part);
                    }
                }
            } else if (object.questionType == Constants.QUESTION_DATE) {
                try {
                    // Uses the same dd-MMM-yyyy pattern getAnswerValue writes for a STRING date
                    // field.
                    object.answerDate = dateFormat.parse(text);
                } catch (java.text.ParseException e) {
                    return false;
                }
            } else if (object.questionType == Constants.QUESTION_RANGE_TIME) {
                // A time range stored as plain text cannot be split back into times, so the row
                // keeps its stored value instead.
                return false;
            } else {
                object.answerText = text;
            }
        } else {
            // Any other value type leaves the row empty; loadEnquiry then marks it so the stored
            // value is kept.
            return false;
        }
        return true;
    }

    /**
     * The answer as the question's dataType stores it, or null when unanswered. Phone numbers
     * lose their spaces, as in EnquiryFormActivity.
     */
    private Object getAnswerValue(CustomEnquiryObject object) {
        // dataType is compared upper-cased, so "Boolean" matches; a missing one falls to the
        // default text handling.
        String dataType = object.enquiryQuestions.getDataType() != null ? object.enquiryQuestions.getDataType().toUpperCase() : "";
        String text = object.answerText != null ? object.answerText.trim() : "";
        if (object.questionType == Constants.QUESTION_PHONE_NUMBER) {
            // For example "12 34" becomes "1234".
            text = text.replace(" ", "");
        }
        List<Object> answerChoices = object.answerChoices != null ? object.answerChoices : new ArrayList<>();
        // File, date and time types return here whatever their dataType; the dataType switch below
        // handles every other type.
        switch (object.questionType) {
            case Constants.QUESTION_UPLOAD_IMAGE:
            case Constants.QUESTION_UPLOAD_DOCUMENT:
                // Null until the upload finishes, so a file row counts as unanswered while its
                // upload runs.
                return object.parseFile;
            case Constants.QUESTION_DATE:
                if (object.answerDate == null) {
                    return null;
                }
                // A STRING field gets the formatted text; any other dataType gets the Date itself.
                return dataType.equals("STRING") ? dateFormat.format(object.answerDate) : object.answerDate;
            case Constants.QUESTION_RANGE_TIME:
                if (object.fromDate == null) {
                    return null;
                }
                if (dataType.equals("ARRAY")) {
                    // As strings, which LeadProfileActivity.getValue reads an ARRAY answer as.
                    List<Object> range = new ArrayList<>();
                    range.add(timeFormat.format(object.fromDate));
                    if (object.toDate != null) {
                        range.add(timeFormat.format(object.toDate));
                    }
                    return range;
                } else if (dataType.equals("STRING")) {
                    return timeFormat.format(object.fromDate) + (object.toDate != null ? " - " + timeFormat.format(object.toDate) : "");
                }
                // Any other dataType stores only the start time as a Date, dropping the end.
                return object.fromDate;
        }
        switch (dataType) {
            case "BOOLEAN":
            case "BOOL":
                if (answerChoices.size() == 0) {
                    return null;
                }
                // True when the selected answer is the first choice; equals compares the stored
                // object with the choice string.
                return answerChoices.get(0).equals(object.choices.get(0));
            case "NUMBER":
                if (text.length() == 0) {
                    return null;
                }
                try {
                    // Long is tried first so "12" stays whole; "12.5" fails it and becomes a
                    // Double, and "12a" gives null, so a mandatory number with bad text counts as
                    // unanswered.
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    try {
                        return Double.parseDouble(text);
                    } catch (NumberFormatException e1) {
                        return null;
                    }
                }
            case "ARRAY":
                if (answerChoices.size() > 0) {
                    // Choices win over text when both are set.
                    return new ArrayList<>(answerChoices);
                }
                if (text.length() > 0) {
                    List<Object> list = new ArrayList<>();
                    list.add(text);
                    return list;
                }
                return null;
            default:
                if (object.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT && text.length() > 0 && answerChoices.size() > 0) {
                    // Type 12 keeps both its choice and its comment.
                    return answerChoices.get(0) + ", " + text;
                }
                // Otherwise text wins over a choice, so types 10 and 11 store only the comment,
                // and setAnswer infers the choice from whether it is empty.
                if (text.length() > 0) {
                    return text;
                }
                if (answerChoices.size() > 0) {
                    // Several choices become one string, so [A, B] is stored as "A, B", which
                    // setAnswer splits back on ", ".
                    return TextUtils.join(", ", answerChoices);
                }
                return null;
        }
    }

    /**
     * Geo point and checkbox questions have no field in the form, so they never block a save.
     */
    private boolean isAnswered(CustomEnquiryObject object) {
        // These types have no form input, so they pass the mandatory check without an answer.
        if (object.questionType == Constants.QUESTION_GEO_POINT || object.questionType == Constants.QUESTION_CHECKBOX) {
            return true;
        }
        return getAnswerValue(object) != null;
    }

    public void saveEnquiry(View view) {
        // Rows are checked in list order and the first problem stops the save and scrolls to that
        // row.
        for (CustomEnquiryObject object : customEnquiryObjectList) {
            // fileState true with no parseFile means the upload has not finished, and saving now
            // would store nothing for that question.
            if (object.fileState && object.parseFile == null) {
                Toast.makeText(getApplicationContext(), object.question + ": upload still running", Toast.LENGTH_SHORT).show();
                listView.setSelection(object.questionNumber);
                return;
            }
            if (object.isMandatory && !isAnswered(object)) {
                Toast.makeText(getApplicationContext(), object.question + " is missing", Toast.LENGTH_SHORT).show();
                listView.setSelection(object.questionNumber);
                return;
            }
        }
        // Disabled so a second tap cannot start another save of the same objects; it is enabled
        // again on failure or after the saved dialog.
        saveButton.setEnabled(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Parse saves block, so they run off the UI thread; only the result comes back
                // through runOnUiThread.
                final boolean saved = saveDataIntoParseAndDB();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            dataSavedDialog();
                        } else {
                            progressDialog.dismiss();
                            saveButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Error while Saving Enquiry", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs off the UI thread. A new enquiry gets the same fields, ACLs and family link as
     * EnquiryFormActivity's; the Parent rows are saved first, then the Enquiry, then its
     * ChildAdditionalDetails, and the local entry is refreshed from the saved Enquiry.
     */
    private boolean saveDataIntoParseAndDB() {
        try {
            String familyID;
            if (isEdit) {
                // An edit reuses the loaded objects; an enquiry with no familyId gets a new one so
                // any new Parent rows can be linked to it.
                familyID = enquiryObject.getString("familyId");
                if (familyID == null || familyID.length() == 0) {
                    familyID = UUID.randomUUID().toString();
                    enquiryObject.put("familyId", familyID);
                }
            } else {
                // A new save starts from fresh objects, so nothing from a previous enquiry carries
                // into the next.
                enquiryObject = new ParseObject("Enquiry");
                enquiryObject.put("schoolId", schoolId);
                enquiryObject.put("status", 0);
                enquiryObject.put("createdBy", enquiryPreferences.getUserID());
                familyID = UUID.randomUUID().toString();
                enquiryObject.put("familyId", familyID);
                ParseACL enquiryAcl = new ParseACL();
                // Role names are the school id plus a suffix, so school abc gives the role
                // abc_Admin.
                enquiryAcl.setRoleWriteAccess(schoolId + "_Admin", true);
                enquiryAcl.setRoleReadAccess(schoolId + "_Admin", true);
                enquiryObject.setACL(enquiryAcl);
                childAdditionalDetails = null;
                father = null;
                mother = null;
            }
            // Admins read and write, teachers only read, and the family's own role reads and
            // writes; this one ACL goes to new parents and to a new details row.
            ParseACL familyAcl = new ParseACL();
            familyAcl.setRoleWriteAccess(schoolId + "_Admin", true);
            familyAcl.setRoleReadAccess(schoolId + "_Admin", true);
            familyAcl.setRoleWriteAccess(schoolId + "_Teacher", false);
            familyAcl.setRoleReadAccess(schoolId + "_Teacher", true);
            familyAcl.setRoleWriteAccess(familyID + "_Role", true);
            familyAcl.setRoleReadAccess(familyID + "_Role", true);
            // In an edit, a parent missing from the family is created here and linked by familyID.
            if (father == null) {
                father = newParent("Father", familyID, familyAcl);
            }
            if (mother == null) {
                mother = newParent("Mother", familyID, familyAcl);
            }
            if (childAdditionalDetails == null) {
                childAdditionalDetails = new ParseObject("ChildAdditionalDetails");
                childAdditionalDetails.setACL(familyAcl);
            }

            // All answers are put into the objects first; the network saves follow.
            for (CustomEnquiryObject object : customEnquiryObjectList) {
                putAnswer(object);
            }
            // If the question was cleared, putValue removed the field, and this puts today's date
            // back; a form without an enquiryDate question also gets today.
            if (enquiryObject.get("enquiryDate") == null) {
                enquiryObject.put("enquiryDate", new Date());
            }

            List<ParseObject> family = new ArrayList<>();
            family.add(mother);
            family.add(father);
            // Parents are saved first, then the Enquiry, then the details row, which needs the
            // Enquiry's objectId; a new Enquiry has no objectId until its save returns.
            ParseObject.saveAll(family);
            enquiryObject.save();
            childAdditionalDetails.put("enquiryId", enquiryObject.getObjectId());
            childAdditionalDetails.save();
            // The local entry is built from the saved Enquiry, so it carries the server's
            // objectId.
            DBUtil.createEnquiryEntryFromParse(enquiryObject);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            // Any failed save ends here, and the UI thread then shows the error and enables save
            // again.
            return false;
        }
    }

    private ParseObject newParent(String relation, String familyID, ParseACL familyAcl) {
        ParseObject parent = new ParseObject("Parent");
        parent.put("Relation", relation);
        parent.put("FamilyID", familyID);
        parent.put("NotificationChoice", 16127);
        parent.setACL(familyAcl);
        return parent;
    }

    /**
     * Writes one answer into its table and field. A Parent's Name, PhoneNumber and EMail are also
     * copied to the Enquiry's father/mother fields, and enquiryFor to kidClassName, the fields the
     * register and the local entry read.
     */
    private void putAnswer(CustomEnquiryObject object) {
        EnquiryQuestions question = object.enquiryQuestions;
        String field = question.getDatabaseFieldName();
        ParseObject target = getTarget(question);
        // Rows with no table, no field or no form input write nothing.
        if (target == null || field == null || field.length() == 0
                || object.questionType == Constants.QUESTION_GEO_POINT || object.questionType == Constants.QUESTION_CHECKBOX) {
            return;
        }
        Object value = getAnswerValue(object);
        // A stored value the form could not show (objectState 1) is kept while the row stays
        // empty; answering the row overwrites it.
        if (value == null && object.objectState == 1) {
            return;
        }
        putValue(target, field, value);
        // Compared by identity, since the target is the father or mother object itself.
        if (target == father || target == mother) {
            String prefix = target == father ? "father" : "mother";
            if (field.equals("Name")) {
                putValue(enquiryObject, prefix + "Name", value);
            } else if (field.equals("PhoneNumber")) {
                putValue(enquiryObject, prefix + "Mobile", value);
            } else if (field.equals("EMail")) {
                putValue(enquiryObject, prefix + "Email", value);
            }
        } else if (target == enquiryObject && field.equals("enquiryFor")) {
            // A multi-choice class answer is joined, so [A, B] becomes "A, B".
            putValue(enquiryObject, "kidClassName", value instanceof List ? TextUtils.join(", ", (List) value) : value);
        }
    }

    /**
     * An empty answer removes a stored value, so clearing a field in edit clears it on Parse.
     */
    private void putValue(ParseObject target, String field, Object value) {
        if (value != null) {
            target.put(field, value);
        } else if (target.has(field)) {
            target.remove(field);
        }
    }

    /**
     * A new enquiry clears the form for the next one; an edit finishes on OK.
     */
    private void dataSavedDialog() {
        progressDialog.dismiss();
        // A new form rebuilds its rows into the same list the adapter holds, giving an empty form
        // with today's enquiry date again.
        if (!isEdit) {
            customEnquiryObjectList.clear();
            customEnquiryObjectList.addAll(buildForm());
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        }
        new AlertDialog.Builder(NewEnquiryFormActivity.this).setTitle("Enquiry")
                .setMessage(isEdit ? "Enquiry updated" : "Enquiry saved")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Save is enabled again only here, so no other enquiry can be saved while the
                // dialog shows.
                saveButton.setEnabled(true);
                dialog.dismiss();
                if (isEdit) {
                    finish();
                }
            }
        }).show();
    }

    /**
     * Date rows (click_tv); the row's question is the view's tag, set by the adapter.
     */
    public void onClickDate(View view) {
        // The tag must be the row's CustomEnquiryObject, or this cast fails.
        final CustomEnquiryObject object = (CustomEnquiryObject) view.getTag();
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the stored answer, or on today when there is none.
        if (object.answerDate != null) {
            calendar.setTime(object.answerDate);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes the time of day, so the answer is midnight at the start of the
                // picked day.
                picked.clear();
                picked.set(year, monthOfYear, dayOfMonth);
                object.answerDate = picked.getTime();
                adapter.notifyDataSetChanged();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void onClickFromTime(View view) {
        pickTime((CustomEnquiryObject) view.getTag(), true);
    }

    public void onClickToTime(View view) {
        pickTime((CustomEnquiryObject) view.getTag(), false);
    }

    private void pickTime(final CustomEnquiryObject object, final boolean from) {
        Calendar calendar = Calendar.getInstance();
        // Each end of the range opens on its own stored time, or on the current time.
        Date current = from ? object.fromDate : object.toDate;
        if (current != null) {
            calendar.setTime(current);
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                Calendar picked = Calendar.getInstance();
                // Only the time part is used: the date stays today's, and getAnswerValue formats
                // it with hh:mm a, so hour 14 and minute 5 give 02:05 PM.
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                picked.set(Calendar.SECOND, 0);
                picked.set(Calendar.MILLISECOND, 0);
                if (from) {
                    object.fromDate = picked.getTime();
                } else {
                    object.toDate = picked.getTime();
                }
                adapter.notifyDataSetChanged();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    /**
     * Upload rows: picks an image (type 16) or any document (type 17); onActivityResult uploads it.
     */
    public void onClickUploadFile(View view) {
        CustomEnquiryObject object = (CustomEnquiryObject) view.getTag();
        // Remembered because the picker result reaches onActivityResult without the row; the index
        // finds the row again in the list.
        fileQuestionNumber = object.questionNumber;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Type 16 limits the picker to images; any other type, such as 17, allows every file type.
        intent.setType(object.questionType == Constants.QUESTION_UPLOAD_IMAGE ? "image/*" : "*/*");
        try {
            startActivityForResult(intent, REQUEST_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No app to pick a file", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickRemoveFile(View view) {
        CustomEnquiryObject object = (CustomEnquiryObject) view.getTag();
        // Every file field and objectState are reset, so on save the answer is null and putValue
        // removes any stored file from Parse.
        object.parseFile = null;
        object.fileState = false;
        object.fileUri = null;
        object.localFile = null;
        object.fileLocalPath = null;
        object.fileName = null;
        object.fileUploadProgress = 0;
        object.objectState = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing URI or an index outside the current list leaves every row
        // unchanged.
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null
                && fileQuestionNumber >= 0 && fileQuestionNumber < customEnquiryObjectList.size()) {
            uploadFile(customEnquiryObjectList.get(fileQuestionNumber), data.getData());
        }
    }

    /**
     * Copies the picked file, shows it in its row and uploads it as a ParseFile; the row's
     * parseFile is set only once the upload is done.
     */
    private void uploadFile(final CustomEnquiryObject object, Uri uri) {
        final File file;
        try {
            file = FileUtil.from(this, uri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Could not read the file", Toast.LENGTH_SHORT).show();
            return;
        }
        // The row is marked as uploading before the upload starts, so saveEnquiry blocks until the
        // callback sets parseFile.
        object.fileUri = uri;
        object.localFile = file;
        object.fileLocalPath = file.getPath();
        object.fileName = file.getName();
        object.fileState = true;
        object.parseFile = null;
        object.fileUploadProgress = 0;
        adapter.notifyDataSetChanged();
        final ParseFile parseFile = new ParseFile(file);
        parseFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A file removed or replaced meanwhile is dropped.
                if (object.localFile != file) {
                    // The row now holds another file or none, so this result must not touch it.
                    return;
                }
                if (e == null) {
                    object.parseFile = parseFile;
                    object.fileUploadProgress = 100;
                } else {
                    e.printStackTrace();
                    // A failed upload empties the row so saveEnquiry no longer waits on it; the
                    // user must pick the file again.
                    object.fileState = false;
                    object.localFile = null;
                    object.fileLocalPath = null;
                    Toast.makeText(getApplicationContext(), "Upload failed", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                // Progress from an upload the row no longer holds is ignored, the same check as in
                // done.
                if (object.localFile == file) {
                    object.fileUploadProgress = percentDone;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
