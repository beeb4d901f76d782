/*
 * Turns a list of Visitor records into rows built from the enquiry_item layout, relabelling that
 * layout's titles and fields for visitor data. The adapter keeps its own list reference, and
 * getCount, getItem and getView all read it, so setList changes what the rows show. For each
 * position, getView inflates a fresh row, hides the status and selection images, fills the six
 * labels and shows or hides each field's layout depending on whether the Visitor's value is null.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Visitor;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class VisitorListAdapter extends ArrayAdapter<Visitor> {

    /**
     * Starts as the same list handed to ArrayAdapter. setList replaces only this field, and the
     * overridden count, item and view methods read this field rather than the superclass's copy.
     */
    private List<Visitor> list;
    private final LayoutInflater layoutInflater;
    /**
     * Used only to reach the application context, which picks the device's date format for the
     * visit date.
     */
    private Context context;

    public VisitorListAdapter(Context context,
                            LayoutInflater layoutInflater, List<Visitor> list) {
        super(context, R.layout.enquiry_item, list);

        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    public List<Visitor> getList() {
        return list;
    }

    /**
     * The count, the items and getView all read this list, so a list set here is what the rows
     * show.
     */
    public void setList(List<Visitor> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows; a null list set through setList throws here.
        return list.size();
    }

    @Override
    public Visitor getItem(int position) {
        return list.get(position);
    }

    /**
     * Holds one row's views. getView stores it as the row's tag, but it builds a new holder on
     * every call rather than reading one back from a recycled row.
     */
    static class ViewHolder {
        protected TextView name, date, phoneNumber, email,visitorPurpose,note,
                title1, title2, title3, title4,title5,title6;
        LinearLayout nameLayout, dateLayout, phoneLayout, emailLayout,visitorPurposeLayout,noteLayout;
        protected ImageView statusImage,selectImage,unselectedImage;
        protected RelativeLayout markImageLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row. No recycled row can carry
        // another visitor's visibility or text into this position.
        ViewHolder viewHolder = new ViewHolder();
        // attachToRoot is false: the parent only supplies layout params, and the list view adds
        // the returned row itself.
        final View rowView = layoutInflater.inflate(R.layout.enquiry_item,
                parent, false);
        viewHolder.name = (TextView) rowView.findViewById(R.id.kidName);
        viewHolder.date = (TextView) rowView.findViewById(R.id.date);
        // The layout's ids are reused for other data: source holds the phone number, enquiryFor
        // the email, year the visit purpose and status the note.
        viewHolder.phoneNumber = (TextView) rowView.findViewById(R.id.source);
        viewHolder.email = (TextView) rowView.findViewById(R.id.enquiryFor);
        viewHolder.visitorPurpose = (TextView) rowView
                .findViewById(R.id.year);
        viewHolder.note = (TextView) rowView
                .findViewById(R.id.status);
        viewHolder.title1 = (TextView) rowView.findViewById(R.id.title1);
        viewHolder.title2 = (TextView) rowView.findViewById(R.id.title2);
        viewHolder.title3 = (TextView) rowView.findViewById(R.id.title3);
        viewHolder.title4 = (TextView) rowView.findViewById(R.id.title4);
        viewHolder.title5 = (TextView) rowView.findViewById(R.id.title5);
        viewHolder.title6 = (TextView) rowView.findViewById(R.id.title6);
        viewHolder.nameLayout = (LinearLayout) rowView.findViewById(R.id.nameLayout);
        viewHolder.dateLayout = (LinearLayout) rowView
                .findViewById(R.id.dateLayout);
        viewHolder.phoneLayout = (LinearLayout) rowView
                .findViewById(R.id.sourceLayout);
        viewHolder.emailLayout = (LinearLayout) rowView
                .findViewById(R.id.classLayout);
        viewHolder.visitorPurposeLayout = (LinearLayout) rowView
                .findViewById(R.id.yearLayout);
        viewHolder.noteLayout = (LinearLayout) rowView
                .findViewById(R.id.statusLayout);
        viewHolder.statusImage = (ImageView) rowView.findViewById(R.id.statusImage);
        viewHolder.selectImage = (ImageView) rowView.findViewById(R.id.selectImage);
        viewHolder.unselectedImage = (ImageView) rowView.findViewById(R.id.unselectImage);
        viewHolder.markImageLayout = (RelativeLayout) rowView.findViewById(R.id.selectImageLayout);

        // These marks have no use in a visitor row, so they are hidden on every row.
        viewHolder.statusImage.setVisibility(View.GONE);
        viewHolder.selectImage.setVisibility(View.GONE);
        viewHolder.unselectedImage.setVisibility(View.GONE);
        viewHolder.markImageLayout.setVisibility(View.GONE);

        // title1 to title6 label the name, date, phone, email, purpose and note fields in that
        // order.
        viewHolder.title1.setText("Visitor Name:");
        viewHolder.title2.setText("Visit Date:");
        viewHolder.title3.setText("Phone Number:");
        viewHolder.title4.setText("Email:");
        viewHolder.title5.setText("Visit Purpose:");
        viewHolder.title6.setText("Note:");
        rowView.setTag(viewHolder);
        // The short date format follows the device's locale and date settings.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        // This is the holder set as the tag just above.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        Visitor visitor = list.get(position);

        Date date = visitor.getCreatedAt();
        // The name's layout is never hidden; a null name just leaves the text empty.
        holder.name.setText(visitor.getName());
        // Each optional field below follows one rule: a non-null value shows its layout and text,
        // and null hides the whole layout, label included.
        if(date!=null){
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.date.setText(dateFormat.format(date));
        } else {
            holder.dateLayout.setVisibility(View.GONE);
        }
        // Only null hides a field; an empty string still shows the layout with a blank value.
        if(visitor.getPhoneNumber()!=null){
            holder.phoneLayout.setVisibility(View.VISIBLE);
            holder.phoneNumber.setText(visitor.getPhoneNumber());
        } else {
            holder.phoneLayout.setVisibility(View.GONE);
        }
        if(visitor.getEmail()!=null){
            holder.emailLayout.setVisibility(View.VISIBLE);
            holder.email.setText(visitor.getEmail());
        } else {
            holder.emailLayout.setVisibility(View.GONE);
        }

        if(visitor.getNote()!=null) {
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.note.setText(visitor.getNote());
        } else {
            holder.noteLayout.setVisibility(View.GONE);
        }

        // Purposes are joined with ", ", with no separator after the last one. For example
        // {"Meeting", "Delivery"} gives "Meeting, Delivery". An empty array still shows the
        // layout, with empty text.
        if(visitor.getVisitingPurpose()!=null) {
            StringBuilder purposeBuilder = new StringBuilder("");
            String[] visitPurpose=visitor.getVisitingPurpose();
            if(visitPurpose!=null) {
                for (int i = 0; i < visitPurpose.length; i++) {
                    purposeBuilder.append(visitPurpose[i]);
                    if (i < visitPurpose.length - 1) {
                        purposeBuilder.append(", ");
                    }
                }
                holder.visitorPurposeLayout.setVisibility(View.VISIBLE);
                holder.visitorPurpose.setText(purposeBuilder);
            }
        }
        else {
            holder.visitorPurposeLayout.setVisibility(View.GONE);
        }

        return rowView;
    }

}
