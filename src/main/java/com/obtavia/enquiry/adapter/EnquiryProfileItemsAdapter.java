/*
 * Shows each enquiry question with a colon, followed by its answer. Document and image answers
 * switch to a separate file view when a file is attached, or otherwise show "No Document" or "No
 * Photo". Date answers are formatted as dd-MMM-yyyy, and answerText is used when there is no date.
 * Rows are recycled through a ViewHolder in the view's tag.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.CustomEnquiryObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EnquiryProfileItemsAdapter extends ArrayAdapter<CustomEnquiryObject> {

    private final LayoutInflater layoutInflater;
    private List<CustomEnquiryObject> list;
    private Context context;
    /**
     * Month names follow the default locale, and the day is always two digits.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    public EnquiryProfileItemsAdapter(Context context, LayoutInflater layoutInflater, List<CustomEnquiryObject> list) {
        super(context, R.layout.note_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<CustomEnquiryObject> getList() {
        return list;
    }

    /**
     * Count and items are read from this field, so replacing it changes what the adapter reports
     * without touching ArrayAdapter's own list.
     */
    public void setList(List<CustomEnquiryObject> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CustomEnquiryObject getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowview;

        if (view == null) {
            // Rows are inflated from profile_item here, not from the layout passed to the super
            // constructor.
            rowview = layoutInflater.inflate(R.layout.profile_item, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.questionTv = (TextView) rowview
                    .findViewById(R.id.question_tv);
            viewHolder.answerTv = (TextView) rowview
                    .findViewById(R.id.answet_tv);
            viewHolder.answerFile = (TextView) rowview
                    .findViewById(R.id.answer_File);
            rowview.setTag(viewHolder);
        } else {
            rowview = view;
        }

        ViewHolder holder = (ViewHolder) rowview.getTag();



        CustomEnquiryObject item = list.get(position);

        holder.questionTv.setText(item.question+":");
        // Text and visibility are reset on every bind, since a recycled row may still show the
        // last item's file view or answer.
        holder.answerTv.setText("");
        holder.answerTv.setVisibility(View.VISIBLE);
        holder.answerFile.setVisibility(View.GONE);
        // The file view carries its item as a tag, so a click handler can find which answer's file
        // to open.
        holder.answerFile.setTag(item);

        if (item.questionType == Constants.QUESTION_UPLOAD_DOCUMENT) {
            // When a file is attached, the text is hidden and the file view is shown. When it is
            // not, the text view explains that nothing was uploaded.
            if (item.parseFile != null) {
                holder.answerTv.setVisibility(View.GONE);
                holder.answerFile.setVisibility(View.VISIBLE);
            } else {
                holder.answerTv.setText("No Document");
            }
        } else if (item.questionType == Constants.QUESTION_UPLOAD_IMAGE) {
            if (item.parseFile != null) {
                holder.answerTv.setVisibility(View.GONE);
                holder.answerFile.setVisibility(View.VISIBLE);
            } else {
                holder.answerTv.setText("No Photo");
            }
        } else if(item.questionType == Constants.QUESTION_DATE){
            // A date question with no answerDate falls back to answerText. If both are null, the
            // answer stays empty.
            if(item.answerDate!=null){
                displayDate(item.answerDate,holder);
            }else{
                if (item.answerText != null) {
                    holder.answerTv.setText(item.answerText);
                }
            }
        } else {
            // Any other question type shows answerText, or stays empty when it is null; for
            // example, question "Name" becomes "Name:".
            if (item.answerText != null) {
                holder.answerTv.setText(item.answerText);
            }
        }

        return rowview;
    }

    private void displayDate(Date date, ViewHolder viewHolder) {
        viewHolder.answerTv.setText(dateFormat.format(date));
    }

    static class ViewHolder {
        private TextView questionTv;
        private TextView answerTv;
        private TextView answerFile;
    }

}
