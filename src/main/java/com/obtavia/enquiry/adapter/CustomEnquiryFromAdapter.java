/*
 * Renders a list of enquiry form rows, one per CustomEnquiryObject, and writes the user's answers
 * back into those same objects. getView inflates a row and attaches radio, tag and text listeners
 * once per row view; setAnswerType then binds each reuse of that row by hiding every answer widget
 * and showing only the group that matches questionType. The listeners read the row's current
 * object from ViewHolder.customEnquiryObject, so setAnswerType must assign that field before it
 * calls setText, clearCheck or setChecked. Section headers are chosen from fixed row positions in
 * getHeaderView, and the section tables are computed once in the constructor.
 */
package com.obtavia.enquiry.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.stickylistview.StickyListHeadersAdapter;
import com.obtavia.enquiry.tagview.OnTagClickListener;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.ui.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Doubles as the row source for the sticky-header list and as the store of the form's answers. The
 * list passed to the constructor is both the adapter's data and the object that every listener
 * writes into.
 */
public class CustomEnquiryFromAdapter extends ArrayAdapter<CustomEnquiryObject> implements StickyListHeadersAdapter, SectionIndexer {

    Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Backing list whose entries receive answers; several writes index it by questionNumber, so an
     * entry's questionNumber must equal its position in this list.
     */
    private List<CustomEnquiryObject> customEnquiryObjectList;
    /**
     * Only its size matters here: it decides whether the extra questions section and its title
     * exist.
     */
    private List<EnquiryQuestions> enquiryQuestionsList;
    private Context context;
    /**
     * Start position of each section after the first; it holds one entry when there are questions
     * and none otherwise.
     */
    private int[] mSectionIndices;
    private String[] mSectionTitles;

    /**
     * Pattern gives the day, the abbreviated month name and a four-digit year, used for date
     * answers.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Twelve-hour time with an AM/PM marker, used for the from and to labels of time ranges.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Starts empty and is replaced only through setMandatoryParams.
     */
    List<Integer> mandatoryParams = new ArrayList<>();

    public CustomEnquiryFromAdapter(Activity activity, Context context, LayoutInflater layoutInflater, List<CustomEnquiryObject> customEnquiryObjectList, List<EnquiryQuestions> enquiryQuestionsList) {
        super(context, R.layout.custom_enquiry_form_item, customEnquiryObjectList);
        this.activity = activity;
        this.layoutInflater = layoutInflater;
        this.customEnquiryObjectList = customEnquiryObjectList;
        this.enquiryQuestionsList = enquiryQuestionsList;
        this.context = context;
        // Both section tables are computed once here, so later changes to enquiryQuestionsList do
        // not alter them.
        mSectionIndices = getSectionIndices();
        mSectionTitles = getSectionTitles();
    }

    /**
     * With N extra questions this yields the single entry N + 9; for example, 4 questions give
     * [13]. With a null or empty questions list it returns an empty array.
     */
    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<>();
        if (enquiryQuestionsList != null && enquiryQuestionsList.size() > 0) {
            sectionIndices.add(enquiryQuestionsList.size() + 9);
        }

        int[] indices = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            indices[i] = sectionIndices.get(i);
        }
        return indices;
    }

    /**
     * Yields four titles when extra questions exist and three otherwise; "Other Details:" is
     * always last, and getHeaderView relies on that order.
     */
    private String[] getSectionTitles() {
        // Build a list of section titles
        ArrayList<String> sections = new ArrayList<>();
        sections.add("Child Details:");
        sections.add("Parent Details:");
        if (enquiryQuestionsList != null && enquiryQuestionsList.size() > 0) {
            sections.add("Additional Details:");
            sections.add("Other Details:");
        } else {
            sections.add("Other Details:");
        }

        String[] sectionTitles = new String[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            sectionTitles[i] = sections.get(i);
        }
        return sectionTitles;
    }

    /**
     * Returns the titles array itself rather than a copy.
     */
    @Override
    public Object[] getSections() {
        return mSectionTitles;
    }

    /**
     * Returns 0 when there are no indices; otherwise it clamps section into range. For example,
     * with indices [13], section 2 is clamped to 0 and the method returns 13.
     */
    @Override
    public int getPositionForSection(int section) {
        if (mSectionIndices.length == 0) {
            return 0;
        }

        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    /**
     * The loop starts at 1 and compares position with the start of the next section. With zero or
     * one index the loop never runs, so the result is 0 when questions exist and -1 when they
     * don't.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 1; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    /**
     * Picks the title from the row position, not from mSectionIndices. With questions present,
     * position 0 shows the first title, 3 shows the second plus a subtitle, 9 shows the third and
     * any later position shows the fourth. Without questions, position 9 shows "Other Details:"
     * and every other position hides the header.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        //Inflate the layout according to the view type

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = layoutInflater.inflate(R.layout.custom_enquiry_hader_item, parent, false);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.hader_text);
            holder.subTitle = (TextView) convertView.findViewById(R.id.sub_hader_text);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Reset first, because a recycled header may have been hidden by the final else branch.
        holder.headerLayout.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.txtTitle.setText(mSectionTitles[0]);
            holder.subTitle.setVisibility(View.GONE);
        } else if (position == 3) {
            String title = mSectionTitles[1];
            String subtitle = " One parent contact is mandatory";
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(title);
            int start = builder.length();

            builder.append(subtitle);
            int end = builder.length();

            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_black)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtTitle.setText(title);
            holder.subTitle.setText(subtitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else if (position == 9 && enquiryQuestionsList != null && enquiryQuestionsList.size() > 0) {
            holder.txtTitle.setText(mSectionTitles[2]);
            holder.subTitle.setVisibility(View.GONE);
        } else if (position == 9) {
            // Without additional questions "Other Details:" is the last title
            holder.txtTitle.setText(mSectionTitles[mSectionTitles.length - 1]);
            holder.subTitle.setVisibility(View.GONE);
        } else if (position > 9 && enquiryQuestionsList != null && enquiryQuestionsList.size() > 0) {
            holder.txtTitle.setText(mSectionTitles[3]);
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Uses the same rule as getSectionForPosition, so every row gets id 0 when questions exist and
     * -1 when they don't.
     */
    @Override
    public long getHeaderId(int position) {
        for (int i = 1; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    /**
     * Listeners are attached only when a new row view is inflated; a recycled view keeps them and
     * is rebound through setAnswerType.
     */
    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {

        if (view == null) {
            view = layoutInflater.inflate(R.layout.custom_enquiry_form_item, viewGroup, false);

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.questionTv = (TextView) view.findViewById(R.id.question_tv);
            viewHolder.editText = (TextView) view.findViewById(R.id.text);
            viewHolder.radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
            viewHolder.tagView = (TagView) view.findViewById(R.id.tag_view);
            viewHolder.answerTv = (TextView) view.findViewById(R.id.click_tv);
            viewHolder.radioButton1 = (RadioButton) view.findViewById(R.id.radioButton1);
            viewHolder.radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);
            viewHolder.rangeLayout = (LinearLayout) view.findViewById(R.id.range_layout);
            viewHolder.fromTv = (TextView) view.findViewById(R.id.from_date);
            viewHolder.toTv = (TextView) view.findViewById(R.id.to_date);
            viewHolder.fileUploadLayout = (LinearLayout) view.findViewById(R.id.fileUploadLayout);
            viewHolder.fileUploadButton = (Button) view.findViewById(R.id.fileUploadButton);
            viewHolder.imageUploadTv = (TextView) view.findViewById(R.id.imageUploadTv);
            viewHolder.typeFileLayout = (LinearLayout) view.findViewById(R.id.typeFileLayout);
            viewHolder.fileNameTv = (TextView) view.findViewById(R.id.fileNameTv);
            viewHolder.fileCancelButton = (Button) view.findViewById(R.id.fileCancelButton);
            viewHolder.fileProgressBar = (ProgressBar) view.findViewById(R.id.fileProgressBar);
            viewHolder.typeImageLayout = (ConstraintLayout) view.findViewById(R.id.typeImageLayout);
            viewHolder.imageHolder = (CircularImageView) view.findViewById(R.id.imageHolder);
            viewHolder.imageCancelButton = (Button) view.findViewById(R.id.imageCancelButton);
            viewHolder.fileProgressTv = (TextView) view.findViewById(R.id.fileProgressTv);
            view.setTag(viewHolder);

            viewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Runs on user taps and also whenever setAnswerType calls clearCheck or setChecked
                // while binding, so it must tolerate binding-time calls.
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Unchecking (clearCheck as a row is bound) reports too; only a checked button
                    // is an answer.
                    if (!viewHolder.radioButton1.isChecked() && !viewHolder.radioButton2.isChecked()) {
                        return;
                    }
                    // The object is read from the holder at event time rather than captured when
                    // the listener is made, because the row view is reused for other positions.
                    CustomEnquiryObject currentCustomEnquiryObject = viewHolder.customEnquiryObject;
                    List<Object> radioAnswerChoice = new ArrayList<>();
                    if (currentCustomEnquiryObject.questionType == Constants.QUESTION_YES_NO_NO_COMMENTS) {
                        viewHolder.editText.setVisibility(View.GONE);
                        // Accepts either the button's checked state or the reported id, then
                        // stores choices entry 0 or 1, so choices must hold both entries for these
                        // question types.
                        if (viewHolder.radioButton1.isChecked() || R.id.radioButton1 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(0));
                            viewHolder.radioButton1.setChecked(true);
                        } else if (viewHolder.radioButton2.isChecked() || R.id.radioButton2 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(1));
                            viewHolder.radioButton2.setChecked(true);
                        }
                    } else if (currentCustomEnquiryObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES) {
                        // Yes shows the comment field and No hides it; choosing No also clears any
                        // stored comment for this question.
                        viewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (viewHolder.radioButton1.isChecked() || R.id.radioButton1 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(0));
                            viewHolder.radioButton1.setChecked(true);
                            viewHolder.editText.setVisibility(View.VISIBLE);
                        } else if (viewHolder.radioButton2.isChecked() || R.id.radioButton2 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(1));
                            viewHolder.radioButton2.setChecked(true);
                            viewHolder.editText.setVisibility(View.GONE);
                            customEnquiryObjectList.get(viewHolder.customEnquiryObject.questionNumber).answerText = "";
                        }
                    } else if (currentCustomEnquiryObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
                        // Mirror of the case above: No shows the comment field, and Yes hides it
                        // and clears the stored comment.
                        viewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (viewHolder.radioButton1.isChecked() || R.id.radioButton1 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(0));
                            viewHolder.radioButton1.setChecked(true);
                            viewHolder.editText.setVisibility(View.GONE);
                            customEnquiryObjectList.get(viewHolder.customEnquiryObject.questionNumber).answerText = "";
                        } else if (viewHolder.radioButton2.isChecked() || R.id.radioButton2 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(1));
                            viewHolder.radioButton2.setChecked(true);
                            viewHolder.editText.setVisibility(View.VISIBLE);
                        }
                    } else if (currentCustomEnquiryObject.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT) {
                        // Either answer leaves the comment field visible.
                        viewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (viewHolder.radioButton1.isChecked() || R.id.radioButton1 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(0));
                            viewHolder.radioButton1.setChecked(true);
                            viewHolder.editText.setVisibility(View.VISIBLE);
                        } else if (viewHolder.radioButton2.isChecked() || R.id.radioButton2 == checkedId) {
                            radioAnswerChoice.add(currentCustomEnquiryObject.choices.get(1));
                            viewHolder.radioButton2.setChecked(true);
                            viewHolder.editText.setVisibility(View.VISIBLE);
                        }
                    }
                    // A fresh list replaces the stored answers on every change.
                    customEnquiryObjectList.get(viewHolder.customEnquiryObject.questionNumber).answerChoices = radioAnswerChoice;
                }
            });


            viewHolder.tagView.setOnTagClickListener(new OnTagClickListener() {
                // Single selection replaces the answers with the tapped text; tapping B after A
                // gives [B]. Multi selection toggles it: [A] plus a tap on B gives [A, B], and a
                // further tap on A gives [B].
                @Override
                public void onTagClick(int position, Tag tag) {
                    CustomEnquiryObject currentCustomEnquiryObject = viewHolder.customEnquiryObject;
                    if (tag != null) {
                        if (currentCustomEnquiryObject.questionType == Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST) {
                            currentCustomEnquiryObject.answerChoices = new ArrayList<>();
                            currentCustomEnquiryObject.answerChoices.add(tag.text);
                        } else {
                            // A missing answers list is created on the first tap, so toggling
                            // never works on null.
                            if (currentCustomEnquiryObject.answerChoices == null) {
                                currentCustomEnquiryObject.answerChoices = new ArrayList<>();
                            }
                            if (currentCustomEnquiryObject.answerChoices.contains(tag.text)) {
                                currentCustomEnquiryObject.answerChoices.remove(tag.text);
                            } else {
                                currentCustomEnquiryObject.answerChoices.add(tag.text);
                            }
                        }
                        // Redraws every tag so the fill colours match the updated selection.
                        addTags(viewHolder, currentCustomEnquiryObject.choices, currentCustomEnquiryObject.answerChoices);
                    }
                }
            });

            viewHolder.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Also fires when setAnswerType sets the stored text during binding, which is why
                // the holder's object must already point at the new row by then.
                @Override
                public void afterTextChanged(Editable s) {
                    String text = viewHolder.editText.getText().toString();
                    // Writes to the holder's object and to the list entry at questionNumber, so
                    // both stay in step even if they are different instances.
                    viewHolder.customEnquiryObject.answerText = text;
                    customEnquiryObjectList.get(viewHolder.customEnquiryObject.questionNumber).answerText = text;
                }
            });
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The row's object comes from the list by adapter position.
        final CustomEnquiryObject customEnquiryObject = customEnquiryObjectList.get(position);

        viewHolder.questionTv.setText(customEnquiryObject.question);
        // Appends a red asterisk; its span covers only the star. For example, "Name" becomes
        // "Name*" with the span over offsets 4 to 5.
        if (customEnquiryObject.isMandatory) {
            String text = customEnquiryObject.question;
            String symbol = "*";
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(text);
            int start = builder.length();

            builder.append(symbol);
            int end = builder.length();

            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.questionTv.setText(builder);
        } else {
            // Non-mandatory rows keep the plain question text set above and have any compound
            // drawables removed.
            viewHolder.questionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        setAnswerType(viewHolder, customEnquiryObject);

        return view;
    }

    /**
     * Gets the input method service from the stored context and hides the keyboard using the
     * field's window token.
     */
    private void hideInputType(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Asks the input method service to show the keyboard for the given field.
     */
    private void showInputType(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Binds one object to a reused row view. It tags the views, resets all widgets, shows the
     * group for questionType and restores any stored answer, then applies the input type.
     */
    public void setAnswerType(ViewHolder viewHolder, CustomEnquiryObject customEnquiryObject) {
        // Tagging each interactive view with the object lets a handler that only has the view
        // reach the row's data through getTag.
        viewHolder.editText.setTag(customEnquiryObject);
        viewHolder.answerTv.setTag(customEnquiryObject);
        viewHolder.fromTv.setTag(customEnquiryObject);
        viewHolder.toTv.setTag(customEnquiryObject);
        viewHolder.tagView.setTag(customEnquiryObject);
        viewHolder.radioGroup.setTag(customEnquiryObject);
        viewHolder.fileUploadButton.setTag(customEnquiryObject);
        viewHolder.imageCancelButton.setTag(customEnquiryObject);
        viewHolder.fileCancelButton.setTag(customEnquiryObject);

        // Must come before clearCheck and every setText below, so that listener callbacks fired
        // during binding write to this object and not to the row's previous one.
        viewHolder.customEnquiryObject = customEnquiryObject;
        // Default labels are set first so choices can override them. Rows without choices still
        // show Yes and No.
        viewHolder.radioButton1.setText("Yes");
        viewHolder.radioButton2.setText("No");

        // Drops the previous row's selection; the group listener sees both buttons unchecked and
        // returns without storing anything.
        viewHolder.radioGroup.clearCheck();

        // Every answer widget is hidden so that a recycled row shows only the group for the
        // current type.
        viewHolder.answerTv.setVisibility(View.GONE);
        viewHolder.radioGroup.setVisibility(View.GONE);
        viewHolder.editText.setVisibility(View.GONE);
        viewHolder.tagView.setVisibility(View.GONE);
        viewHolder.rangeLayout.setVisibility(View.GONE);
        viewHolder.fileUploadLayout.setVisibility(View.GONE);
        viewHolder.typeFileLayout.setVisibility(View.GONE);
        viewHolder.typeImageLayout.setVisibility(View.GONE);
        viewHolder.imageCancelButton.setVisibility(View.GONE);
        viewHolder.fileCancelButton.setVisibility(View.GONE);

        // A null or empty hint falls back to "Type Here".
        if (customEnquiryObject.questionHint != null && customEnquiryObject.questionHint.length() > 0) {
            viewHolder.editText.setHint(customEnquiryObject.questionHint);
        } else {
            viewHolder.editText.setHint("Type Here");
        }

        if (customEnquiryObject.questionType == Constants.QUESTION_TEXT_SINGLE_LINE) {
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_TEXT_MULTI_LINE) {
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_NUMBER) {
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_YES_NO_NO_COMMENTS) {
            viewHolder.radioGroup.setVisibility(View.VISIBLE);
            // Labels come from the first two choices. When choices are missing or empty, a default
            // Yes/No list is stored in the object and in the list slot at questionNumber, so later
            // lookups of entries 0 and 1 find values.
            if (customEnquiryObject.choices != null && customEnquiryObject.choices.size() > 0) {
                viewHolder.radioButton1.setText((String) customEnquiryObject.choices.get(0));
                if (customEnquiryObject.choices.size() > 1) {
                    viewHolder.radioButton2.setText((String) customEnquiryObject.choices.get(1));
                }
            } else {
                List<Object> radioChoice = new ArrayList<>();
                radioChoice.add("Yes");
                radioChoice.add("No");
                customEnquiryObject.choices = radioChoice;
                customEnquiryObjectList.set(customEnquiryObject.questionNumber, customEnquiryObject);
            }
            // Restores the selection by matching the first stored answer to choice 0 or 1.
            // setChecked here fires the group listener, which stores an equal single-item answer
            // list.
            if (customEnquiryObject.answerChoices != null && customEnquiryObject.answerChoices.size() > 0) {
                if (customEnquiryObject.choices.get(0).equals(customEnquiryObject.answerChoices.get(0))) {
                    viewHolder.radioButton1.setChecked(true);
                    viewHolder.radioButton2.setChecked(false);
                } else if (customEnquiryObject.choices.get(1).equals(customEnquiryObject.answerChoices.get(0))) {
                    viewHolder.radioButton1.setChecked(false);
                    viewHolder.radioButton2.setChecked(true);
                }
            }
        } else if (customEnquiryObject.questionType == Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST) {
            viewHolder.tagView.setVisibility(View.VISIBLE);
            if (customEnquiryObject.choices != null && customEnquiryObject.choices.size() > 0) {
                // Drawn only when choices exist; otherwise the tag view is shown with no tags.
                addTags(viewHolder, customEnquiryObject.choices, customEnquiryObject.answerChoices);
            }
        } else if (customEnquiryObject.questionType == Constants.QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST) {
            viewHolder.tagView.setVisibility(View.VISIBLE);
            if (customEnquiryObject.choices != null && customEnquiryObject.choices.size() > 0) {
                addTags(viewHolder, customEnquiryObject.choices, customEnquiryObject.answerChoices);
            }
        } else if (customEnquiryObject.questionType == Constants.QUESTION_DATE) {
            viewHolder.answerTv.setVisibility(View.VISIBLE);
            // Cleared first so that a recycled row without a date doesn't keep an earlier one.
            viewHolder.answerTv.setText("");
            if (customEnquiryObject.answerDate != null) {
                viewHolder.answerTv.setText(dateFormat.format(customEnquiryObject.answerDate));
            }
        } else if (customEnquiryObject.questionType == Constants.QUESTION_RANGE_TIME) {
            viewHolder.rangeLayout.setVisibility(View.VISIBLE);
            // Plain labels are reset on each bind and are replaced by "From: " or "To: " plus the
            // formatted time when a value is stored.
            viewHolder.fromTv.setText("From");
            viewHolder.toTv.setText("To");
            if (customEnquiryObject.fromDate != null) {
                viewHolder.fromTv.setText("From: " + timeFormat.format(customEnquiryObject.fromDate));
            }
            if (customEnquiryObject.toDate != null) {
                viewHolder.toTv.setText("To: " + timeFormat.format(customEnquiryObject.toDate));
            }
        } else if (customEnquiryObject.questionType == Constants.QUESTION_GEO_POINT) {
            // Type 9 shows no answer field
        } else if (customEnquiryObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES) {
            viewHolder.radioGroup.setVisibility(View.VISIBLE);
            // Uses the same choice labelling and Yes/No defaulting as the no-comment yes/no case.
            if (customEnquiryObject.choices != null && customEnquiryObject.choices.size() > 0) {
                viewHolder.radioButton1.setText((String) customEnquiryObject.choices.get(0));
                if (customEnquiryObject.choices.size() > 1) {
                    viewHolder.radioButton2.setText((String) customEnquiryObject.choices.get(1));
                }
            } else {
                List<Object> radioChoice = new ArrayList<>();
                radioChoice.add("Yes");
                radioChoice.add("No");
                customEnquiryObject.choices = radioChoice;
                customEnquiryObjectList.set(customEnquiryObject.questionNumber, customEnquiryObject);
            }

            viewHolder.editText.setVisibility(View.GONE);
            // && binds tighter than ||, so any non-empty comment selects Yes whatever the stored
            // choice is. For example, answerText "late pickup" with an empty answer list checks
            // Yes and shows the field. answerChoices is read without a null check, so it needs to
            // be non-null whenever answerText is empty.
            if ((customEnquiryObject.answerText != null && customEnquiryObject.answerText.length() > 0) || (customEnquiryObject.answerChoices.size() > 0) && (customEnquiryObject.choices.size() > 0) && customEnquiryObject.answerChoices.get(0).equals(customEnquiryObject.choices.get(0))) {
                viewHolder.radioButton1.setChecked(true);
                viewHolder.editText.setVisibility(View.VISIBLE);
            } else if (customEnquiryObject.answerChoices.size() > 0 && customEnquiryObject.answerChoices.get(0).equals(customEnquiryObject.choices.get(1))) {
                // Checking No here fires the group listener, which clears the stored comment, so
                // the setText below writes an empty string.
                viewHolder.radioButton2.setChecked(true);
            }
            // Set after the radio state so the field shows the comment as it stands once the
            // listener has run.
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
            viewHolder.radioGroup.setVisibility(View.VISIBLE);
            // Labels and Yes/No defaults are handled the same way as in the comment-on-yes case.
            if (customEnquiryObject.choices != null && customEnquiryObject.choices.size() > 0) {
                viewHolder.radioButton1.setText((String) customEnquiryObject.choices.get(0));
                if (customEnquiryObject.choices.size() > 1) {
                    viewHolder.radioButton2.setText((String) customEnquiryObject.choices.get(1));
                }
            } else {
                List<Object> radioChoice = new ArrayList<>();
                radioChoice.add("Yes");
                radioChoice.add("No");
                customEnquiryObject.choices = radioChoice;
                customEnquiryObjectList.set(customEnquiryObject.questionNumber, customEnquiryObject);
            }

            viewHolder.editText.setVisibility(View.GONE);
            // The same precedence applies here: any non-empty comment selects No and shows the
            // field. Otherwise the first stored answer is matched against choice 1, then against
            // choice 0.
            if ((customEnquiryObject.answerText != null && customEnquiryObject.answerText.length() > 0) || (customEnquiryObject.answerChoices.size() > 0) && (customEnquiryObject.choices.size() > 1 && customEnquiryObject.answerChoices.get(0).equals(customEnquiryObject.choices.get(1)))) {
                viewHolder.radioButton2.setChecked(true);
                viewHolder.editText.setVisibility(View.VISIBLE);
            } else if (customEnquiryObject.answerChoices.size() > 0 && customEnquiryObject.answerChoices.get(0).equals(customEnquiryObject.choices.get(0))) {
                viewHolder.radioButton1.setChecked(true);
            }
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT) {
            viewHolder.radioGroup.setVisibility(View.VISIBLE);
            // These checks read the buttons after clearCheck has run earlier in this method.
            if (viewHolder.radioButton1.isChecked()) {
                viewHolder.editText.setVisibility(View.VISIBLE);
            } else if (viewHolder.radioButton2.isChecked()) {
                viewHolder.editText.setVisibility(View.GONE);
            }

            // A stored answer selects the matching button and always reveals the comment field.
            // This case compares against choices entries 0 and 1 without creating defaults.
            if (customEnquiryObject.answerChoices != null && customEnquiryObject.answerChoices.size() > 0) {
                if (customEnquiryObject.choices.get(0).equals(customEnquiryObject.answerChoices.get(0))) {
                    viewHolder.radioButton1.setChecked(true);
                } else if (customEnquiryObject.choices.get(1).equals(customEnquiryObject.answerChoices.get(0))) {
                    viewHolder.radioButton2.setChecked(true);
                }
                viewHolder.editText.setVisibility(View.VISIBLE);
            }
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_EMAIL) {
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_PHONE_NUMBER) {
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.editText.setText(customEnquiryObject.answerText);
        } else if (customEnquiryObject.questionType == Constants.QUESTION_UPLOAD_IMAGE) {
            // With fileState set, the preview replaces the upload button; otherwise only the
            // button is shown.
            viewHolder.fileUploadLayout.setVisibility(View.VISIBLE);
            if (customEnquiryObject.fileState) {
                viewHolder.typeImageLayout.setVisibility(View.VISIBLE);
                viewHolder.fileUploadButton.setVisibility(View.GONE);
                // A path starting with "https" is loaded by Glide as a remote image; otherwise the
                // local file's path is loaded, and nothing is loaded when neither exists.
                if (customEnquiryObject.fileLocalPath != null && customEnquiryObject.fileLocalPath.startsWith("https")) {
                    Glide.with(context).load(customEnquiryObject.fileLocalPath).into(viewHolder.imageHolder);
                } else if (customEnquiryObject.localFile != null) {
                    Glide.with(context).load(customEnquiryObject.localFile.getPath()).into(viewHolder.imageHolder);
                }

                // A non-null parseFile is taken to mean the upload has finished. It shows green
                // "Uploaded" and the cancel button; otherwise yellow progress text is shown, for
                // example 40 gives "Uploading... 40%".
                if (customEnquiryObject.parseFile != null) {
                    viewHolder.imageCancelButton.setVisibility(View.VISIBLE);
                    viewHolder.imageUploadTv.setText("Uploaded");
                    viewHolder.imageUploadTv.setTextColor(context.getResources().getColor(R.color.green));
                } else {
                    viewHolder.imageUploadTv.setTextColor(context.getResources().getColor(R.color.yellow));
                    viewHolder.imageUploadTv.setText("Uploading... " + customEnquiryObject.fileUploadProgress + "%");
                    viewHolder.fileProgressBar.setProgress(customEnquiryObject.fileUploadProgress);
                }
            } else {
                viewHolder.fileUploadButton.setVisibility(View.VISIBLE);
                viewHolder.typeImageLayout.setVisibility(View.GONE);
            }

        } else if (customEnquiryObject.questionType == Constants.QUESTION_UPLOAD_DOCUMENT) {
            viewHolder.fileUploadLayout.setVisibility(View.VISIBLE);
            // Same flow as images, but it shows the file name, and a finished upload pins the bar
            // at 100.
            if (customEnquiryObject.fileState) {
                viewHolder.typeFileLayout.setVisibility(View.VISIBLE);
                viewHolder.fileUploadButton.setVisibility(View.GONE);
                viewHolder.fileNameTv.setText(customEnquiryObject.fileName);

                if (customEnquiryObject.parseFile != null) {
                    viewHolder.fileCancelButton.setVisibility(View.VISIBLE);
                    viewHolder.fileProgressBar.setProgress(100);
                    viewHolder.fileProgressTv.setText("Uploaded");
                    viewHolder.fileProgressTv.setTextColor(context.getResources().getColor(R.color.green));
                } else {
                    viewHolder.fileProgressTv.setTextColor(context.getResources().getColor(R.color.yellow));
                    // Progress text is the bare percentage, for example 75 gives "75%".
                    viewHolder.fileProgressTv.setText(customEnquiryObject.fileUploadProgress + "%");
                    viewHolder.fileProgressBar.setProgress(customEnquiryObject.fileUploadProgress);
                }
            } else {
                viewHolder.fileUploadButton.setVisibility(View.VISIBLE);
                viewHolder.typeFileLayout.setVisibility(View.GONE);
            }
        }

        // Applied on every bind whatever the type, after the text has been set, so each row's
        // field takes the input type stored on its object.
        viewHolder.editText.setInputType(customEnquiryObject.textInputType);
    }

    /**
     * Removes the existing tags first so repeated calls don't add duplicates. source is cast to
     * strings unchecked, so every choice must be a String. Tags whose text is in answerChoice are
     * black with white text and the rest are white with black text; for example, choices [A, B, C]
     * with answers [B] fill only B.
     */
    private void addTags(ViewHolder viewHolder, List<Object> source, List<Object> answerChoice) {
        viewHolder.tagView.removeAllTags();
        for (String tagText : (List<String>) (List) source) {
            Tag tag = new Tag(tagText);
            tag.radius = 10f;
            tag.layoutBorderSize = 1f;
            tag.tagTextSize = 16f;
            tag.layoutBorderColor = context.getResources().getColor(R.color.black);
            if (answerChoice != null && answerChoice.contains(tagText)) {
                tag.layoutColor = context.getResources().getColor(R.color.black);
                tag.tagTextColor = context.getResources().getColor(R.color.white);
            } else {
                tag.layoutColor = context.getResources().getColor(R.color.white);
                tag.tagTextColor = context.getResources().getColor(R.color.black);
            }
            viewHolder.tagView.addTag(tag);
        }
    }

    /**
     * Returns the same list passed to the constructor, which now holds the answers written by the
     * listeners.
     */
    public List<CustomEnquiryObject> getList() {
        return customEnquiryObjectList;
    }

    /**
     * Replaces the stored list and asks the attached list to rebind its visible rows.
     */
    public void setMandatoryParams(List<Integer> mandatoryParams) {
        this.mandatoryParams = mandatoryParams;
        notifyDataSetChanged();
    }

    /**
     * Caches one row's views; static so it holds no reference to the adapter.
     */
    static class ViewHolder {
        private TextView questionTv;
        private TextView editText;
        private RadioGroup radioGroup;
        private TagView tagView;
        private TextView answerTv;
        private RadioButton radioButton1;
        private RadioButton radioButton2;
        private TextView fromTv;
        private TextView toTv;
        private LinearLayout rangeLayout;
        private LinearLayout fileUploadLayout;
        private Button fileUploadButton;
        private TextView imageUploadTv;
        private LinearLayout typeFileLayout;
        private TextView fileNameTv;
        private Button fileCancelButton;
        private ProgressBar fileProgressBar;
        private ConstraintLayout typeImageLayout;
        private CircularImageView imageHolder;
        private Button imageCancelButton;
        private TextView fileProgressTv;

        /**
         * The object currently bound to this row. setAnswerType updates it on every bind, and all
         * three listeners read it.
         */
        private CustomEnquiryObject customEnquiryObject;
    }

    /**
     * Caches the views of one header row for reuse in getHeaderView.
     */
    class HeaderViewHolder {
        TextView txtTitle;
        TextView subTitle;
        LinearLayout headerLayout;
    }
}
