/*
 * Renders an enquiry form as a RecyclerView list in which each CustomEnquiryObject is either a
 * header row that shows its question as a title, or a question row whose answer widgets depend on
 * questionType. getItemViewType reads isHeader to pick the view type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it in. For question rows the bind step installs
 * a radio listener and then calls setAnswerType, which resets the recycled widgets and shows only
 * what the type needs. The listener and setAnswerType share the row's object through the radio
 * group's tag, so that tag must be set before any check change can fire.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.tagview.TagView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewEnquiryFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than TYPE_HEADER gets a question row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Holds the list reference passed to the constructor, so the initial empty list is replaced
     * there and entries the caller adds to that list are the ones bound here.
     */
    List<CustomEnquiryObject> list = new ArrayList<>();


    public NewEnquiryFormAdapter(Context context, LayoutInflater layoutInflater, List<CustomEnquiryObject> list) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.list = list;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context rather than the stored inflater, with attachToRoot
        // false so the RecyclerView adds the view itself.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_enquiry_hader_item, parent, false);
            return new ViewHolderHeader(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_enquiry_form_item, parent, false);
            return new  ItemViewHolder (view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers and questions share one list, so each adapter position maps directly to one
        // entry at the same index.
        final CustomEnquiryObject object = list.get(position);
        if (holder instanceof ViewHolderHeader) {
            (((ViewHolderHeader) holder).txtTitle).setText(object.question);
            return;
        } else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.questionTv.setText(object.question);

            itemViewHolder.answerTv.setTag(object);
            // A new listener replaces the previous one on every bind and captures this holder, so
            // it acts on the row currently shown. It reads the question from the group's tag
            // rather than from object, so it follows whatever setAnswerType last stored there.
            itemViewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    CustomEnquiryObject questionObject = (CustomEnquiryObject) radioGroup.getTag();
                    // Only the three conditional yes/no types react to a check change; for any
                    // other type the listener does nothing. Comment-on-yes shows the text box only
                    // while the first button is checked, and comment-on-no only while the second
                    // is.
                    if (questionObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES) {
                        itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (itemViewHolder.radioButton1.isChecked()) {
                            itemViewHolder.editText.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.editText.setVisibility(View.GONE);
                        }
                    } else if (questionObject.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
                        itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (itemViewHolder.radioButton2.isChecked()) {
                            itemViewHolder.editText.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.editText.setVisibility(View.GONE);
                        }
                    } else if (questionObject.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT) {
                        itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
                        if (itemViewHolder.radioButton1.isChecked()) {
                            itemViewHolder.editText.setVisibility(View.VISIBLE);
                        } else if (itemViewHolder.radioButton2.isChecked()) {
                            itemViewHolder.editText.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // Runs after the listener is installed, because its clearCheck can fire that listener,
            // which then reads the tag set just before it.
            setAnswerType(itemViewHolder, object);
        }
    }

    /**
     * Holders are reused across rows, so every answer widget is hidden first, the radio buttons
     * unchecked and the text box given back its plain-text keyboard. Only what the question type
     * needs is shown again. The radio labels are also reset to Yes/No, because type 4 overwrites
     * them.
     */
    public void setAnswerType(ItemViewHolder itemViewHolder, CustomEnquiryObject object) {
        // remove some content at first
        itemViewHolder.answerTv.setVisibility(View.GONE);
        itemViewHolder.radioGroup.setVisibility(View.GONE);
        itemViewHolder.editText.setVisibility(View.GONE);
        itemViewHolder.tagView.setVisibility(View.GONE);
        // Set before clearCheck because clearCheck can call the check listener, which casts this
        // tag to the row's question; with the old tag it would act on the previous row's type.
        itemViewHolder.radioGroup.setTag(object);
        itemViewHolder.radioGroup.clearCheck();
        // Restores the text keyboard that the number type replaces, so a recycled row never keeps
        // a numeric keypad for a text question.
        itemViewHolder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        itemViewHolder.radioButton1.setText("Yes");
        itemViewHolder.radioButton2.setText("No");

        // Free Text
        if (object.questionType == Constants.QUESTION_TEXT_SINGLE_LINE) {
            itemViewHolder.editText.setVisibility(View.VISIBLE);
        }

        //Address
        else if (object.questionType == Constants.QUESTION_TEXT_MULTI_LINE) {
            itemViewHolder.editText.setVisibility(View.VISIBLE);
        }

        // Phone Number
        else if (object.questionType == Constants.QUESTION_NUMBER) {
            itemViewHolder.editText.setVisibility(View.VISIBLE);
            // Replaces the text-and-multiline input type with a digits-only keyboard; the reset
            // above undoes this on the next bind.
            itemViewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        //Radio - Select
        else if (object.questionType == Constants.QUESTION_YES_NO_NO_COMMENTS) {
            itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
            // Relabels the buttons from choices. One choice changes only the first label, so the
            // second stays No, and choices beyond the second are ignored. Each choice is cast to
            // String, so a non-string entry throws ClassCastException.
            if (object.choices != null && object.choices.size() > 0) {
                itemViewHolder.radioButton1.setText((String) object.choices.get(0));
                if (object.choices.size() > 1) {
                    itemViewHolder.radioButton2.setText((String) object.choices.get(1));
                }
            }
        }

        //Check Boxes
        else if (object.questionType == Constants.QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST) {
            itemViewHolder.answerTv.setVisibility(View.VISIBLE);
            itemViewHolder.tagView.setVisibility(View.VISIBLE);
            itemViewHolder.answerTv.setText("");
            if (object.answerChoices != null && object.answerChoices.size() > 0) {
                // Joins the picked answers with commas and no spaces, so answers A and B give A,B.
                // A comma goes before each item except while the text is still empty.
                for (Object item : object.answerChoices) {
                    if (itemViewHolder.answerTv.getText().length() > 0) {
                        itemViewHolder.answerTv.append(",");
                    }
                    itemViewHolder.answerTv.append((String) item );
                }
            }
        }

        // Multi Check boxes
        else if (object.questionType == Constants.QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST) {
            itemViewHolder.answerTv.setVisibility(View.VISIBLE);
            itemViewHolder.tagView.setVisibility(View.VISIBLE);
            itemViewHolder.answerTv.setText("");
            if (object.answerChoices != null && object.answerChoices.size() > 0) {
                // Uses the same comma join as the single-selection branch, so picks X, Y and Z
                // become X,Y,Z.
                for (Object item : object.answerChoices) {
                    if (itemViewHolder.answerTv.getText().length() > 0) {
                        itemViewHolder.answerTv.append(",");
                    }
                    itemViewHolder.answerTv.append((String) item );
                }
            }
        }

        //Date
        else if (object.questionType == Constants.QUESTION_DATE) {
            itemViewHolder.answerTv.setVisibility(View.VISIBLE);
            // The pattern gives a two-digit day, the short month name and a four-digit year joined
            // by hyphens; the month name follows the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
            if (object.answerDate != null) {
                itemViewHolder.answerTv.setText(format.format(object.answerDate));
            }
        }
        //Date Range
        else if (object.questionType == 8) {

        }

        //Time Range
        else if (object.questionType == 9) {

        }

        // Conditional Free Text for a Yes option
        else if (object.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_YES) {
            itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
            // clearCheck has already run in this bind, so neither button is checked here and the
            // box ends up hidden. After that the listener shows the box when the first button is
            // picked.
            if (itemViewHolder.radioButton1.isChecked()) {
                itemViewHolder.editText.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.editText.setVisibility(View.GONE);
            }
        }

        // Conditional  Free Text for a No option
        else if (object.questionType == Constants.QUESTION_YES_NO_COMMENT_ON_NO) {
            itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
            // As in the Yes case, the reset leaves both buttons unchecked, so the box starts
            // hidden and the listener shows it once the second button is picked.
            if (itemViewHolder.radioButton2.isChecked()) {
                itemViewHolder.editText.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.editText.setVisibility(View.GONE);
            }
        }

        // Conditional Free Text for both Yes and No options
        else if (object.questionType == Constants.QUESTION_YES_NO_WITH_COMMENT) {
            itemViewHolder.radioGroup.setVisibility(View.VISIBLE);
            // With both buttons unchecked after the reset, neither branch runs and the box stays
            // hidden by the reset at the top.
            if (itemViewHolder.radioButton1.isChecked()) {
                itemViewHolder.editText.setVisibility(View.VISIBLE);
            } else if (itemViewHolder.radioButton2.isChecked()) {
                itemViewHolder.editText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        // Header status comes from each entry's isHeader flag, not from fixed positions.
        return list.get(position).isHeader;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView txtTitle;
        public ViewHolderHeader(View view) {
            super(view);
            txtTitle = (TextView) view.findViewById(R.id.hader_text);
        }
    }

    /**
     * Looks up every answer widget once per inflated row; setAnswerType then decides on each bind
     * which of them are visible.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView questionTv;
        private EditText editText;
        private TagView tagView;
        private TextView answerTv;
        private RadioGroup radioGroup;
        private RadioButton radioButton1;
        private RadioButton radioButton2;

        public ItemViewHolder(View itemView) {
            super(itemView);
            questionTv = (TextView) itemView.findViewById(R.id.question_tv);
            editText = (EditText) itemView.findViewById(R.id.text);
            radioGroup = (RadioGroup) itemView.findViewById(R.id.radioGroup);
            tagView = (TagView) itemView.findViewById(R.id.tag_view);
            answerTv = (TextView) itemView.findViewById(R.id.click_tv);
            radioButton1 = (RadioButton) itemView.findViewById(R.id.radioButton1);
            radioButton2 = (RadioButton) itemView.findViewById(R.id.radioButton2);
        }
    }
}
