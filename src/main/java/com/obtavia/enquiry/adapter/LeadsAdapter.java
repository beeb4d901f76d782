/*
 * Shows enquiry entries as list rows with an optional tap-to-select mark, a status label and a
 * text search. The rows come from list, the reference passed to ArrayAdapter. filter clears list
 * and refills it from secondaryList, a copy taken at construction or in setList. selectedKidsIds
 * holds the object ids of marked entries: addOrRemoveKid toggles membership, selectALl rebuilds
 * it, and getView reads it to choose the checked or unchecked image. Each mark tap also reports
 * the id to the LeadsObject listener, which has to be set before the first tap.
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
import com.obtavia.enquiry.model.EnquiryEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for enquiry rows with optional selection marks. The count and rows come from list, which
 * filter changes in place. secondaryList is the snapshot that filtering draws from.
 */
public class LeadsAdapter extends ArrayAdapter<EnquiryEntry> {

    private final LayoutInflater layoutInflater;
    private List<EnquiryEntry> list;
    private List<EnquiryEntry> secondaryList;
    private Context context;
    /**
     * When false, every row hides its mark layout, so nothing can be selected from the list.
     */
    boolean selection;
    LeadsObject onItemClickListener;
    /**
     * Object ids of marked entries in marking order. It stays null under the first constructor
     * until the first toggle or selectALl call.
     */
    List<String> selectedKidsIds;
    /**
     * When true, rows with a status above 0 lose their mark, and selectALl marks only status-0
     * entries.
     */
    boolean isDeleted;
    boolean selectAll = false;

    public LeadsAdapter(Context context, LayoutInflater layoutInflater, List<EnquiryEntry> list, boolean selection) {
        super(context, R.layout.enquiry_item, list);
        isDeleted = false;
        this.layoutInflater = layoutInflater;
        this.list = list;
        secondaryList = new ArrayList<>();
        // A separate copy, so clearing list in filter does not empty the source it refills from.
        secondaryList.addAll(list);
        this.context = context;
        this.selection = selection;
    }

    public LeadsAdapter(Context context, LayoutInflater layoutInflater, List<EnquiryEntry> list, boolean selectAll, boolean selection) {
        super(context, R.layout.enquiry_item, list);
        isDeleted = false;
        this.layoutInflater = layoutInflater;
        this.list = list;
        secondaryList = new ArrayList<>();
        secondaryList.addAll(list);
        this.context = context;
        this.selection = selection;
        this.selectAll = selectAll;
        // isDeleted is still false here, so selecting all from this constructor marks every entry
        // whatever its status.
        selectALl();
    }

    public void setDeleted(boolean isDeleted) {
        // Only triggers a redraw. Ids already in selectedKidsIds stay there, and the status-0
        // restriction shapes only later selectALl calls.
        this.isDeleted = isDeleted;
        notifyDataSetChanged();
    }

    public void selectALl() {
        if (selectAll) {
            // Starts from an empty list so each addOrRemoveKid call adds. If an id appears twice
            // in list, its second occurrence toggles it back off.
            selectedKidsIds = new ArrayList<>();
            // Walks list, not secondaryList, so after a filter only the entries currently shown
            // get marked.
            for(EnquiryEntry enquiryEntry: list) {
                if(isDeleted) {
                    if(enquiryEntry.getEnquiryEntryStatus() == 0) {
                        addOrRemoveKid(enquiryEntry.getEnquiryEntryObjectId());
                    }
                } else {
                    addOrRemoveKid(enquiryEntry.getEnquiryEntryObjectId());
                }
            }
        } else {
            selectedKidsIds = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(LeadsObject onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<EnquiryEntry> getList() {
        return list;
    }

    /**
     * Replaces this class's reference, which the count, getView and filter all read, and takes a
     * new snapshot of it for filter, as the constructor does.
     */
    public void setList(List<EnquiryEntry> list) {
        this.list = list;
        secondaryList = new ArrayList<>(list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EnquiryEntry getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each call makes a new holder and a new inflation and ignores the recycled view, so the
        // tag read back below is always this call's holder.
        final ViewHolder viewHolder = new ViewHolder();
        view = layoutInflater.inflate(R.layout.enquiry_item, viewGroup, false);
        viewHolder.kidName = (TextView) view
                .findViewById(R.id.kidName);
        viewHolder.date = (TextView) view
                .findViewById(R.id.date);
        viewHolder.source = (TextView) view
                .findViewById(R.id.source);
        viewHolder.enquiryFor = (TextView) view
                .findViewById(R.id.enquiryFor);
        viewHolder.year = (TextView) view
                .findViewById(R.id.year);
        viewHolder.status = (TextView) view
                .findViewById(R.id.status);
        viewHolder.nameLayout = (LinearLayout) view
                .findViewById(R.id.nameLayout);
        viewHolder.dateLayout = (LinearLayout) view
                .findViewById(R.id.dateLayout);
        viewHolder.classLayout = (LinearLayout) view
                .findViewById(R.id.classLayout);
        viewHolder.sourceLayout = (LinearLayout) view
                .findViewById(R.id.sourceLayout);
        viewHolder.yearLayout = (LinearLayout) view
                .findViewById(R.id.yearLayout);
        viewHolder.statusLayout = (LinearLayout) view
                .findViewById(R.id.statusLayout);
        viewHolder.statusImage = (ImageView) view
                .findViewById(R.id.statusImage);
        viewHolder.selectImage = (ImageView) view
                .findViewById(R.id.selectImage);
        viewHolder.unselectedImage = (ImageView) view
                .findViewById(R.id.unselectImage);
        viewHolder.markImageLayout = (RelativeLayout) view
                .findViewById(R.id.selectImageLayout);
        // The listener captures this call's holder, so it flips that row's images directly. It
        // takes the entry from the layout tag set further down.
        viewHolder.markImageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EnquiryEntry enquiryEntry = (EnquiryEntry) view.getTag();
                // The id is toggled before the listener hears of it, so the listener already sees
                // the updated selection.
                addOrRemoveKid(enquiryEntry.getEnquiryEntryObjectId());
                onItemClickListener.setLeadObjectId(enquiryEntry.getEnquiryEntryObjectId());
                if (viewHolder.selectImage.getVisibility() == view.VISIBLE) {
                    viewHolder.selectImage.setVisibility(view.GONE);
                    viewHolder.unselectedImage.setVisibility(view.VISIBLE);
                } else {
                    viewHolder.selectImage.setVisibility(view.VISIBLE);
                    viewHolder.unselectedImage.setVisibility(view.GONE);
                }
                // The redraw reruns getView, which sets both images from selectedKidsIds, so the
                // manual flip above lasts only until then.
                notifyDataSetChanged();
            }
        });
        view.setTag(viewHolder);
        // The date format follows the device's locale and date settings.
        DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        final ViewHolder holder = (ViewHolder) view.getTag();
        EnquiryEntry enquiryEntry = list.get(position);

        // Uses the creation time when no enquiry date is set. With neither set, the date view
        // keeps the layout's text.
        Date date = null;
        if (enquiryEntry.getEnquiryEntryDate() != null) {
            date = enquiryEntry.getEnquiryEntryDate();
        } else {
            date = enquiryEntry.getEnquiryEntryCreatedAt();
        }
        if (date != null) {
            holder.date.setText(df.format(date));
        }
        holder.kidName.setText(enquiryEntry.getEnquiryEntryKidName());
        holder.source.setText(enquiryEntry.getEnquiryEntrySource());

        // Joins non-empty class names with commas: {"Nursery", "", null, "Jr.KG"} shows "Nursery,
        // Jr.KG". An array holding only empty or null entries leaves the field blank instead of
        // showing " - ".
        if (enquiryEntry.getEnquiryFor() != null && enquiryEntry.getEnquiryFor().length > 0) {
            String[] enquiryFors = enquiryEntry.getEnquiryFor();
            holder.enquiryFor.setText("");
            for (String enquiryFor : enquiryFors) {
                if (enquiryFor != null && enquiryFor.length() > 0) {
                    if (holder.enquiryFor.getText().toString().length() > 0) {
                        holder.enquiryFor.append(", ");
                    }
                    holder.enquiryFor.append(enquiryFor);
                }
            }
        } else {
            holder.enquiryFor.setText(" - ");
        }

        if (enquiryEntry.getEnquiryEntryAdmissionYear() != null && enquiryEntry.getEnquiryEntryAdmissionYear().length() > 0) {
            holder.year.setText(enquiryEntry.getEnquiryEntryAdmissionYear());
        } else {
            holder.year.setText(" - ");
        }

        // status stays 0 if the getter throws, and 0 renders as Enquiry.
        int status = 0;
        try {
            status = enquiryEntry.getEnquiryEntryStatus();
            holder.statusLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only status 1 is drawn green with the status image. Every other value, including unknown
        // ones, is black with the image hidden.
        if(status == 1) {
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.status.setText(getStatus(status));
            holder.status.setTextColor(context.getResources().getColor(R.color.green));
            holder.statusImage.setVisibility(View.VISIBLE);
        } else {
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.status.setText(getStatus(status));
            holder.status.setTextColor(context.getResources().getColor(R.color.black));
            holder.statusImage.setVisibility(View.GONE);
        }

        // The entry rides on the mark layout's tag for the click listener to read.
        holder.markImageLayout.setTag(enquiryEntry);
        if (selection) {
            holder.markImageLayout.setVisibility(View.VISIBLE);
            // With isDeleted set, only status-0 entries keep a mark, matching what selectALl
            // picks.
            if (isDeleted && enquiryEntry.getEnquiryEntryStatus() > 0) {
                holder.markImageLayout.setVisibility(View.GONE);
            }
        } else {
            holder.markImageLayout.setVisibility(View.GONE);
        }

        // With no selection yet, both images keep the layout's default visibility.
        if (selectedKidsIds != null) {
            if (selectedKidsIds.contains(enquiryEntry.getEnquiryEntryObjectId())) {
                holder.selectImage.setVisibility(view.VISIBLE);
                holder.unselectedImage.setVisibility(view.GONE);
            } else {
                holder.selectImage.setVisibility(view.GONE);
                holder.unselectedImage.setVisibility(view.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Maps codes 1 to 8 to their labels; 0 and any other value give Enquiry.
     */
    public String getStatus(int status) {
        List<String> list = new ArrayList<>();
        if(status == 1) {
            list.add("Admitted");
        } else if(status == 2) {
            list.add("Rejected");
        } else if(status == 3) {
            list.add("Waitlisted");
        } else if(status == 4) {
            list.add("Cold");
        } else if(status == 5) {
            list.add("Warm");
        } else if(status == 6) {
            list.add("Hot");
        } else if(status == 7) {
            list.add("Lost");
        } else if(status == 8) {
            list.add("Drop");
        } else {
            list.add("Enquiry");
        }
        return list.get(0);
    }

    /**
     * Child views of one row. getView builds a new holder on every call.
     */
    static class ViewHolder {
        protected TextView kidName;
        protected TextView date;
        protected TextView year;
        protected TextView source;
        protected TextView enquiryFor;
        protected TextView status;
        protected ImageView selectImage;
        protected ImageView unselectedImage;
        protected RelativeLayout markImageLayout;
        LinearLayout nameLayout;
        LinearLayout dateLayout;
        LinearLayout classLayout;
        LinearLayout sourceLayout;
        LinearLayout yearLayout;
        LinearLayout statusLayout;
        protected ImageView statusImage;
    }

    /**
     * Toggles membership: a present id is removed, otherwise it is appended, and the list is
     * created on first use. remove(Object) drops only the first match.
     */
    private void addOrRemoveKid(String enquiryEntryObjectId) {
        if(selectedKidsIds != null) {
            if(selectedKidsIds.contains(enquiryEntryObjectId)) {
                selectedKidsIds.remove(enquiryEntryObjectId);
            } else {
                selectedKidsIds.add(enquiryEntryObjectId);
            }
        } else {
            selectedKidsIds = new ArrayList<>();
            selectedKidsIds.add(enquiryEntryObjectId);
        }
    }


    /**
     * Rebuilds list from secondaryList; charText must not be null. Empty text restores every
     * entry. Otherwise an entry is kept if any listed field contains the text, ignoring case, or
     * if the text is a substring of its status label. For example, "a" keeps entries with status
     * 1, 3 or 5, because it appears in "admitted", "waitlisted" and "warm", along with any entry
     * whose fields contain "a".
     */
    public void filter(String charText) {


        // Clears list in place. It is the reference passed to the constructor or setList, so the
        // caller's list shrinks too.
        list.clear();
        if(charText.length() > 0) {
            for (EnquiryEntry entry : secondaryList) {
                // The else-if chain adds an entry at most once, even when several fields match.
                if(entry.getEnquiryEntryAdmissionFor() != null && entry.getEnquiryEntryAdmissionFor().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryAdmissionYear() != null && entry.getEnquiryEntryAdmissionYear().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntrySource() != null && entry.getEnquiryEntrySource().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);

                } else if(entry.getEnquiryEntryKidName() != null && entry.getEnquiryEntryKidName().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                }  else if(entry.getEnquiryEntryFatherName() != null && entry.getEnquiryEntryFatherName().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryMotherName() != null && entry.getEnquiryEntryMotherName().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryFatherMobile() != null && entry.getEnquiryEntryFatherMobile().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryMotherMobile() != null && entry.getEnquiryEntryMotherMobile().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryFatherEmail() != null && entry.getEnquiryEntryFatherEmail().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryMotherEmail() != null && entry.getEnquiryEntryMotherEmail().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryGender() != null && entry.getEnquiryEntryGender().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(entry.getEnquiryEntryAdditionalNote() != null && entry.getEnquiryEntryAdditionalNote().toLowerCase().contains(charText.toLowerCase())) {
                    list.add(entry);
                } else if(("Admission taken").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 1) {
                    list.add(entry);
                } else if(("Admitted").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 1) {
                    list.add(entry);
                } else if(("Rejected").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 2) {
                    list.add(entry);
                } else if(("Waitlisted").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 3) {
                    list.add(entry);
                } else if(("Cold").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 4) {
                    list.add(entry);
                } else if(("Warm").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 5) {
                    list.add(entry);
                } else if(("Hot").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 6) {
                    list.add(entry);
                } else if(("Lost").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 7) {
                    list.add(entry);
                } else if(("Enquiry").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 0) {
                    list.add(entry);
                } else if(("Drop").toLowerCase().contains(charText.toLowerCase()) && entry.getEnquiryEntryStatus() == 8) {
                    list.add(entry);
                }
            }
        } else {
            list.addAll(secondaryList);
        }
        // Redraws so getCount and getView read the refilled list.
        notifyDataSetChanged();
    }

}
