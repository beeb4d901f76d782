/*
 * Lists the enquiry questions as a chat. Each row always shows its question, and the answer bubble
 * appears or is hidden depending on the item's objectState. Rows are recycled through a ViewHolder
 * stored in each view's tag, and each row's text and visibility are reset from its item on every
 * bind.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.obtavia.enquiry.ui.CircularImageView;

import java.util.List;

public class EnquiryChatAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<CustomEnquiryObject> customEnquiryObjectList;

    public EnquiryChatAdapter(Context context, LayoutInflater layoutInflater, List<CustomEnquiryObject> customEnquiryObjectList) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.customEnquiryObjectList = customEnquiryObjectList;
    }

    @Override
    public int getCount() {
        return customEnquiryObjectList.size();
    }

    @Override
    public Object getItem(int position) {
        return customEnquiryObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's position doubles as its ID, so IDs are not stable when the list changes.
        return position;
    }


    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder holder;

        // A view is inflated only when there is none to recycle. Otherwise the holder saved in its
        // tag is reused, which skips the findViewById calls.
        if (v == null) {
            v = layoutInflater.inflate(R.layout.chat_item, parent, false);
            holder = new ViewHolder();
            holder.questionLayout = v.findViewById(R.id.question_layout);
            holder.answerLayout = v.findViewById(R.id.answer_layout);
            holder.questionTv = v.findViewById(R.id.question_tv);
            holder.answerTv = v.findViewById(R.id.answer_tv);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        CustomEnquiryObject customEnquiryObject = customEnquiryObjectList.get(position);
        holder.questionTv.setText(customEnquiryObject.question);
        // objectState 0 hides the answer, 1 shows answerText, and 2 shows "Skip". Any other value
        // leaves the answer's visibility and text as the recycled row last had them.
        if(customEnquiryObject.objectState==0){
            holder.answerLayout.setVisibility(View.GONE);
        }else if(customEnquiryObject.objectState==1){
            holder.answerLayout.setVisibility(View.VISIBLE);
            holder.answerTv.setText(customEnquiryObject.answerText);
        }else if(customEnquiryObject.objectState==2){
            holder.answerLayout.setVisibility(View.VISIBLE);
            holder.answerTv.setText("Skip");
        }



        return v;
    }

    /**
     * Only questionLayout, answerLayout, questionTv and answerTv are filled in by this adapter;
     * the other fields stay null here.
     */
    static class ViewHolder {
        protected RelativeLayout layout;
        protected TextView questionTv;
        protected TextView answerTv;
        protected ImageButton arrow;
        protected TextView status;
        protected ConstraintLayout questionLayout;
        protected ConstraintLayout answerLayout;
        protected CircularImageView circularImageView;
    }

}
