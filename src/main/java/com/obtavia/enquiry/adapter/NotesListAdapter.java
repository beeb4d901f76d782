/*
 * Shows EnquiryNotes in a ListView, one note_item row per note with its title, message and a short
 * created date. getView reuses recycled rows through a ViewHolder stored in the row's tag, and
 * formats the date through displayDate.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryNotes;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotesListAdapter extends ArrayAdapter<EnquiryNotes> {


    private final LayoutInflater layoutInflater;
    private Context context;
    private List<EnquiryNotes> list;
    static class ViewHolder {
        private TextView title;
        private TextView message;
        private TextView createdDate;
    }
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private final String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };

    public NotesListAdapter(Context context, LayoutInflater layoutInflater, List<EnquiryNotes> list) {
        super(context, R.layout.note_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<EnquiryNotes> getList() {
        return list;
    }
    /**
     * Replaces only this field; getCount, getItem and getView all read it, while the list given to
     * the ArrayAdapter constructor stays as it was.
     */
    public void setList(List<EnquiryNotes> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EnquiryNotes getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are looked up only when a row is inflated; a recycled row brings its holder back
        // through getTag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.note_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.message= (TextView) convertView.findViewById(R.id.list_message);
            viewHolder.title = (TextView) convertView.findViewById(R.id.profile_name);
            viewHolder.createdDate = (TextView) convertView.findViewById(R.id.created_date);

            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        EnquiryNotes enquiryNotes = list.get(position);

        displayDate(enquiryNotes.getEnquiryNotesCreatedAt(),viewHolder);
        viewHolder.message.setText(enquiryNotes.getEnquiryNotesMessage());
        // Titles get two leading spaces, and a null or empty title falls back to NOTE.
        if (enquiryNotes.getEnquiryNotesTitle() != null && enquiryNotes.getEnquiryNotesTitle().length() > 0 ) {
            viewHolder.title.setText("  " + enquiryNotes.getEnquiryNotesTitle());
        } else {
            viewHolder.title.setText("  NOTE");
        }
        return convertView;
    }
    /**
     * Writes the month abbreviation and day of month in the default time zone. For example, a date
     * with month index 2 on day 5 gives Dated: Mar 5. A null date makes Calendar.setTime throw.
     */
    private void displayDate(Date date, ViewHolder viewHolder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        viewHolder.createdDate.setText("Dated: " + months[month] + " " + day );
    }
}
