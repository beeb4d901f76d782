/*
 * Shows follow-up log entries: an SMS (type 1), a call to the parent (type 2) or a call to the
 * school (type 3). Each entry gets its own icon, title colour and detail text, followed by a
 * "Dated:" line. The SMS text is looked up in the local database by its request ID. Call durations
 * in seconds are turned into minutes and seconds by getTime. Rows are recycled through a
 * ViewHolder kept in the view's tag, which is why each bind resets the fields it uses.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryFollowupLog;
import com.obtavia.enquiry.model.SMSMessages;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EnquiryLogListAdapter extends ArrayAdapter<EnquiryFollowupLog> {

    private final LayoutInflater layoutInflater;
    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * context passed in here.
     */
    java.text.DateFormat dateFormat = DateFormat.getDateFormat(getContext());
    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
    /**
     * Indexed by Calendar.MONTH, which is zero-based: 0 gives "Jan" and 8 gives "Sept".
     */
    private final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"
    };
    /**
     * Count and items come from this field, not from the list given to ArrayAdapter, so setList
     * changes what the adapter reports.
     */
    private List<EnquiryFollowupLog> list;
    private Context context;

    public EnquiryLogListAdapter(Context context, LayoutInflater layoutInflater, List<EnquiryFollowupLog> list) {
        super(context, R.layout.reminder_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<EnquiryFollowupLog> getList() {
        return list;
    }

    public void setList(List<EnquiryFollowupLog> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EnquiryFollowupLog getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowview;

        // A view is inflated and its holder tagged only when there is none to recycle. A recycled
        // view already carries its holder.
        if (view == null) {
            rowview = layoutInflater.inflate(R.layout.reminder_item, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.infoimage = (ImageView) rowview
                    .findViewById(R.id.profile_pic);
            viewHolder.message = (TextView) rowview
                    .findViewById(R.id.list_message);
            viewHolder.title = (TextView) rowview
                    .findViewById(R.id.profile_name);
            viewHolder.reminderTime = (TextView) rowview
                    .findViewById(R.id.reminderTime);
            viewHolder.createdDate = (TextView) rowview
                    .findViewById(R.id.created_date);
            rowview.setTag(viewHolder);
        } else {
            rowview = view;
        }

            ViewHolder holder = (ViewHolder) rowview.getTag();

            EnquiryFollowupLog enquiryFollowupLog = list.get(position);

            // Hidden first so a recycled row never shows a status line; only the SMS branch shows
            // it again.
            holder.reminderTime.setVisibility(View.GONE);
            if (enquiryFollowupLog.getFollowupType() == 1) {
                holder.title.setText("Followup SMS");
                holder.infoimage.setBackground(context.getResources().getDrawable(R.drawable.send_message));
                holder.title.setTextColor(context.getResources().getColor(R.color.sms_green));

                // The SMS text is read from the local database by its request ID. Without one, or on
                // a database error (which is printed), the text stays empty.
                holder.message.setText("");
                if (enquiryFollowupLog.getSmsRequestId() != null) {
                    try {
                        SMSMessages smsMessages = DBUtil.getSMSMessagesFromDB("requestId", enquiryFollowupLog.getSmsRequestId());
                        if(smsMessages!=null){
                            holder.message.setText(smsMessages.getSMSMessage());
                        }
                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }

                }

                holder.reminderTime.setVisibility(View.VISIBLE);
                // Status 1 means delivered, 10 means read, and any other value is shown as sent.
                // Status 10 with contact C gives "SMS Status: Read  to C", with two spaces because
                // both strings supply one.
                if(enquiryFollowupLog.getStatus()==1){
                    holder.reminderTime.setText("SMS Status: Delivered ");
                }else if(enquiryFollowupLog.getStatus()==10){
                    holder.reminderTime.setText("SMS Status: Read ");
                }else{
                    holder.reminderTime.setText("SMS Status: Sent ");
                }
                holder.reminderTime.append(" to "+enquiryFollowupLog.getContact());

            }  else if (enquiryFollowupLog.getFollowupType() == 2) {

                holder.infoimage.setBackground(context.getResources().getDrawable(R.drawable.phone_symbol));
                holder.title.setTextColor(context.getResources().getColor(R.color.call_green));

                holder.title.setText("Followup Call");
                holder.message.setText("Contact info: ");
                holder.message.append(enquiryFollowupLog.getContact());

                // A duration of zero counts as missed. Otherwise getTime formats it, so 125
                // seconds gives "2 min:5 sec".
                if(enquiryFollowupLog.getDuration()==0){
                    holder.message.append("\n");
                    holder.message.append("Call status: Missed by parent ");
                }else{
                    holder.message.append("\n");
                    holder.message.append("Call status: Answered by parent ");
                    holder.message.append("\n");
                    holder.message.append("Call duration: ");
                    holder.message.append(getTime(enquiryFollowupLog.getDuration()));
                }

            } else if (enquiryFollowupLog.getFollowupType() == 3) {

                holder.infoimage.setBackground(context.getResources().getDrawable(R.drawable.phone_symbol));
                holder.title.setTextColor(context.getResources().getColor(R.color.call_green));

                holder.title.setText("Followup Call");
                holder.message.setText("Contact info: ");
                holder.message.append(enquiryFollowupLog.getContact());

                if(enquiryFollowupLog.getDuration()==0){
                    holder.message.append("\n");
                    holder.message.append("Call status: Missed by school ");
                }else{
                    holder.message.append("\n");
                    holder.message.append("Call status: Answered by school ");
                    holder.message.append("\n");
                    holder.message.append("Call duration: ");
                    holder.message.append(getTime(enquiryFollowupLog.getDuration()));
                }

            }


        // A follow-up type other than 1, 2 or 3 keeps the title, icon and message of the recycled
        // row; only the date is refreshed.
        displayDate(enquiryFollowupLog.getCreatedAt(), holder);

        return rowview;
    }

    /**
     * Shown as the month abbreviation, day and year, then the locale's time format.
     */
    private void displayDate(Date date, ViewHolder viewHolder) {
        // The month name comes from the fixed table, not the locale. The time part uses the
        // locale's time format, so month index 2, day 7 gives "Dated: Mar 7 <year> at <time>".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mMonth = calendar.get(Calendar.MONTH);
        int mYear = calendar.get(Calendar.YEAR);

        viewHolder.createdDate.setText("Dated: "+months[mMonth]+" "+mDay+" "+mYear+" at "+timeFormat.format(date));
    }

    static class ViewHolder {
        private ImageView infoimage;
        private TextView message;
        private TextView title;
        private TextView reminderTime;
        private TextView createdDate;
    }

    /**
     * Integer division and remainder split the seconds, and the parts are not zero-padded: 59
     * gives "0 min:59 sec" and 60 gives "1 min:0 sec".
     */
    public String getTime(int timeInSeconds){

        int min, sec;
        min = timeInSeconds / 60;
        sec = timeInSeconds % 60;

        return min+" min:"+sec+" sec";

    }
}
