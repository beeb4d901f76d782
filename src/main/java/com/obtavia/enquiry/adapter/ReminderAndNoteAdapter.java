/*
 * Shows a mixed ListView of reminders and notes. Each ReminderNoteObject renders as a reminder
 * when enquiryReminder is set, or otherwise as a note when enquiryNotes is set. Reminder rows show
 * the title, body, created date, reminder date and time, and an assigned-to line naming either the
 * current user or a teacher looked up in the local database by objectId. Note rows hide the
 * reminder parts, and notes flagged as system logs collapse into one styled line naming who moved
 * the enquiry, plus the enquiry's lost reasons when the message contains Lost. Recycled rows
 * return through a ViewHolder in the row tag, so getView first restores the views that a
 * system-log row hides.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.ReminderNoteObject;
import com.obtavia.enquiry.model.Teacher;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderAndNoteAdapter extends ArrayAdapter<ReminderNoteObject> {

    private final LayoutInflater layoutInflater;
    private Context context;

    private List<ReminderNoteObject> list;
    private EnquiryPreferences enquiryPreferences;
    static class ViewHolder {
        private TextView title;
        private TextView message;
        private TextView createdDate;
        private TextView reminderTime;
        private TextView assignTv;
        private RelativeLayout assignLayout;
        private TextView assigning;
        private ImageView infoimage;
    }
    /**
     * Indexed by Calendar.MONTH, so index 0 is Jan and index 11 is Dec.
     */
    private final String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };

    public ReminderAndNoteAdapter(Context context, LayoutInflater layoutInflater, List<ReminderNoteObject> list, EnquiryPreferences enquiryPreferences) {
        super(context, R.layout.reminder_note_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
        this.enquiryPreferences = enquiryPreferences;
    }

    public List<ReminderNoteObject> getList() {
        return list;
    }
    /**
     * Replaces only this field; getCount, getItem and getView read it, while the list given to the
     * ArrayAdapter constructor is left as it was.
     */
    public void setList(List<ReminderNoteObject> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ReminderNoteObject getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are found once per inflated row and kept in the holder; recycled rows recover the
        // holder from the tag below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.reminder_note_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.infoimage = (ImageView) convertView.findViewById(R.id.profile_pic);
            viewHolder.message= (TextView) convertView.findViewById(R.id.reminderMessage);
            viewHolder.title = (TextView) convertView.findViewById(R.id.reminderTitle);
            viewHolder.reminderTime = (TextView) convertView.findViewById(R.id.reminderTime);
            viewHolder.createdDate = (TextView) convertView.findViewById(R.id.reminderCreatedDate);
            viewHolder.assignLayout = (RelativeLayout) convertView.findViewById(R.id.assignLayout);
            viewHolder.assignTv = (TextView) convertView.findViewById(R.id.assigned);
            viewHolder.assigning = (TextView) convertView.findViewById(R.id.assign_button);
            convertView.setTag(viewHolder);
        }

        // Both formats follow the device's locale and its 12- or 24-hour setting, and they are
        // rebuilt on every call.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        viewHolder = (ViewHolder) convertView.getTag();
        ReminderNoteObject object = list.get(position);
        // A recycled row may come from a system-log note that hid these four views, so they are
        // made visible again before binding.
        viewHolder.infoimage.setVisibility(View.VISIBLE);
        viewHolder.title.setVisibility(View.VISIBLE);
        viewHolder.createdDate.setVisibility(View.VISIBLE);
        viewHolder.reminderTime.setVisibility(View.VISIBLE);
        if (object.enquiryReminder != null) {
            viewHolder.assigning.setTag(object.enquiryReminder);
            viewHolder.infoimage.setBackground(context.getResources().getDrawable(R.drawable.reminder_icon));
            viewHolder.message.setText(object.enquiryReminder.getEnquiryReminderBody());
            viewHolder.title.setText(object.enquiryReminder.getEnquiryReminderTitle());
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.reminder_blue));
            viewHolder.createdDate.setText("Dated: " + displayDate(object.enquiryReminder.getRemainderCreatedAt()) );
            // The same reminder instant is printed twice, once as a date and once as a time,
            // joined by " , ".
            viewHolder.reminderTime.setText("Remainder time: " + dateFormat.format(object.enquiryReminder.getReminderDateTime())+ " , " +timeFormat.format(object.enquiryReminder.getReminderDateTime()));

            // Note rows hide the assign layout, so a reminder row turns it back on.
            viewHolder.assignLayout.setVisibility(View.VISIBLE);
            viewHolder.assigning.setVisibility(View.VISIBLE);

            // An assignee equal to the signed-in user ID reads "you self". Any other assignee is
            // looked up as a teacher, and a missing or empty name leaves only the label.
            if (object.enquiryReminder.getAssignedTo() != null && object.enquiryReminder.getAssignedTo() .length() >0) {
                if (object.enquiryReminder.getAssignedTo().equals(enquiryPreferences.getUserID())) {
                    viewHolder.assignTv.setText("Assigned To : you self");
                } else {
                    Teacher teacher = null;
                    try {
                        teacher = DBUtil.getTeacherFromDB("objectId",object.enquiryReminder.getAssignedTo());
                        if (teacher != null && teacher.getName() != null && teacher.getName().length() > 0){
                            viewHolder.assignTv.setText("Assigned To : " + teacher.getName());
                        } else {
                            viewHolder.assignTv.setText("Assigned To :");
                        }
                    } catch (SQLException e) {
                        // A database error is printed and binding carries on without setting the
                        // assigned line.
                        e.printStackTrace();
                    }
                }
            } else {
                // With no assignee, the creator is treated as the assignee, using the same self
                // test and teacher lookup.
                if (object.enquiryReminder.getEnquiryReminderCreatedBy().equals(enquiryPreferences.getUserID()) ) {
                    viewHolder.assignTv.setText("Assigned To : you self");

                } else {
                    // get the Assigned name it is not your self
                    Teacher teacher = null;
                    try {
                        teacher = DBUtil.getTeacherFromDB("objectId",object.enquiryReminder.getEnquiryReminderCreatedBy());
                        if (teacher != null && teacher.getName() != null && teacher.getName().length() > 0){
                            viewHolder.assignTv.setText("Assigned To : " + teacher.getName());
                        } else {
                            viewHolder.assignTv.setText("Assigned To :");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (object.enquiryNotes != null) {
            // Notes have no assignee or reminder time, so those parts are hidden.
            viewHolder.assignLayout.setVisibility(View.GONE);
            viewHolder.infoimage.setBackground(context.getResources().getDrawable(R.drawable.notice_icon));
            viewHolder.createdDate.setText("Dated: " + displayDate(object.enquiryNotes.getEnquiryNotesCreatedAt()));
            viewHolder.message.setText(object.enquiryNotes.getEnquiryNotesMessage());
            if (object.enquiryNotes.getEnquiryNotesTitle() != null && object.enquiryNotes.getEnquiryNotesTitle().length() > 0) {
                viewHolder.title.setText(object.enquiryNotes.getEnquiryNotesTitle());
            } else {
                viewHolder.title.setText("Note");
            }
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.notice_brown));
            viewHolder.reminderTime.setVisibility(View.GONE);

            // System-log notes drop the icon, title and date, and the built line below replaces
            // the message set above.
            if (object.enquiryNotes.getEnquiryNotesSystemLog()) {
                viewHolder.infoimage.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.GONE);
                viewHolder.createdDate.setVisibility(View.GONE);

                SpannableStringBuilder builder = new SpannableStringBuilder();
                // Holds a single space unless a teacher name is found; its length sets where the
                // coloured span ends.
                String text = " ";
                if (object.enquiryNotes.getEnquiryNotesCreatedBy() != null && object.enquiryNotes.getEnquiryNotesCreatedBy().length() > 0) {

                    Teacher teacher = null;
                    try {
                        teacher = DBUtil.getTeacherFromDB("objectId",object.enquiryNotes.getEnquiryNotesCreatedBy());
                        if (teacher != null && teacher.getName() != null && teacher.getName().length() > 0){
                            text = teacher.getName();
                            // The space after the name makes the line read on, so a name N gives
                            // "N Moved from ...".
                            builder.append(text);
                            builder.append( " ");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // For example, message Open created with month index 2 on day 5 gives "Moved from
                // Open (Mar 5 <year> , <time>)", with the time in the device's time format.
                builder.append( "Moved from " + object.enquiryNotes.getEnquiryNotesMessage()+ " ("+ displayDate(object.enquiryNotes.getEnquiryNotesCreatedAt()) + " , "+ timeFormat.format(object.enquiryNotes.getEnquiryNotesCreatedAt()) +")");
                int start = 0;
                int end = text.length();
                // Colours characters 0 up to text.length(); when a name was found, these are
                // exactly the name at the start of the builder.
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                try {
                    // Only messages containing Lost fetch the enquiry entry, found by the note's
                    // enquiry ID, to list its lost reasons.
                    if (object.enquiryNotes.getEnquiryNotesSystemLog() && object.enquiryNotes.getEnquiryNotesMessage().contains("Lost")) {
                        EnquiryEntry enquiryEntry = DBUtil.getEnquiryEntryFromDB("objectId",object.enquiryNotes.getEnquiryNotesEnquiryId());
                        if (enquiryEntry != null && enquiryEntry.getLostReasons() != null && enquiryEntry.getLostReasons().size() > 0) {
                            builder.append("\n");
                            // Reasons go on a new line, joined by commas with no trailing comma,
                            // so reasons Fees and Distance give a second line Fees,Distance.
                            for (int x = 0; x < enquiryEntry.getLostReasons().size() ; x++) {
                                builder.append(enquiryEntry.getLostReasons().get(x));
                                if (x != enquiryEntry.getLostReasons().size() -1 ) {
                                    builder.append(",");
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                viewHolder.message.setText(builder);
            }
        }
        return convertView;
    }
    /**
     * Formats month abbreviation, day and year in the default time zone, so month index 11 on day
     * 1 gives "Dec 1 " followed by the year. A null date throws in setTime.
     */
    private String displayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        return months[month] + " " + day + " " +year;
    }
}
