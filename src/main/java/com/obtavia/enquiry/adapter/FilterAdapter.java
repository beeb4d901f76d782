/*
 * Builds the rows of a filter list and draws them through a recycled ViewHolder. createList fills
 * commonList with fixed rows and three group headers. Under whichever header matches selectedTag,
 * it adds the tag rows returned by getTagsList. getView styles each row from its type and value.
 * Tapping a header's arrow sets or clears selectedTag and rebuilds the whole list, so at most one
 * group is open at a time. getTagsList reads a school's question choices through DBUtil and falls
 * back to built-in arrays when no question is found.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * Every row, headers and tag rows alike, as FilterObject. It is rebuilt from scratch on each
     * toggle, so positions shift whenever a group opens or closes.
     */
    private List<Object> commonList;
    /**
     * Key for the question lookup in getTagsList; set once in the constructor.
     */
    private String schoolId;
    private Context context;
    /**
     * valueTag of the open group header, or null when every group is closed. Only the arrow
     * listener in getView changes it.
     */
    private String selectedTag;

    public FilterAdapter(Context context, LayoutInflater layoutInflater, String schoolId) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.schoolId = schoolId;
        // selectedTag is still null here, so the first build holds just the 14 fixed and header
        // rows.
        createList();
    }

    private void createList() {
        // Starts from a new list so that a rebuild drops the tag rows of a group that has just
        // been closed.
        commonList = new ArrayList<>();
        commonList.add(new FilterObject("ALL", 3, 101, "@all"));
        commonList.add(new FilterObject("Admissions", 1, 1, "@Admissions"));
        commonList.add(new FilterObject("Not Admitted", 3, 1, "@NotAdmitted"));
        commonList.add(new FilterObject("Rejected", 1, 2, "@Rejected"));
        commonList.add(new FilterObject("Waitlisted", 1, 3, "@Waitlisted"));
        commonList.add(new FilterObject("Cold", 1, 4, "@Cold"));
        commonList.add(new FilterObject("Warm", 1, 5, "@Warm"));
        commonList.add(new FilterObject("Hot", 1, 6, "@Hot"));
        commonList.add(new FilterObject("Lost", 1, 7, "@Lost"));
        commonList.add(new FilterObject("obtaVia Reference", 3, 111, "@obtaVia"));
        commonList.add(new FilterObject("Enquiry Tags", 0, 112, "@enqTags"));
        // classes is Tag
        commonList.add(new FilterObject("By Class", 2, 0, "enquiryfor"));
        // Tag rows go directly after their header. For example, opening By Class with the nine
        // fallback class names pushes By Year from index 12 to index 21.
        if (selectedTag != null && "enquiryfor".equals(selectedTag)) {
            List<Tags> list = getTagsList("enquiryfor");
            if (list != null && list.size() > 0) {
                for (Tags tag : list) {
                    // A type 4 child row: its tag name serves as both label and valueTag, and the
                    // Tags object is carried on the row.
                    commonList.add(new FilterObject(tag.getTagListsTagName(), 4, 100, tag.getTagListsTagName(), tag));
                }
            }
        }
        // year is Tag
        commonList.add(new FilterObject("By Year", 2, 0, "year"));
        // Same expansion as the class group, keyed by year; the fallback array gives four rows.
        if (selectedTag != null && "year".equals(selectedTag)) {
            List<Tags> list = getTagsList("year");
            if (list != null && list.size() > 0) {
                for (Tags tag : list) {
                    commonList.add(new FilterObject(tag.getTagListsTagName(), 4, 100, tag.getTagListsTagName(), tag));
                }
            }
        }
        // source is Tag
        commonList.add(new FilterObject("By Source", 2, 0, "source"));
        // Same expansion keyed by source; the fallback array gives fourteen rows.
        if (selectedTag != null && "source".equals(selectedTag)) {
            List<Tags> list = getTagsList("source");
            if (list != null && list.size() > 0) {
                for (Tags tag : list) {
                    commonList.add(new FilterObject(tag.getTagListsTagName(), 4, 100, tag.getTagListsTagName(), tag));
                }
            }
        }
    }

    /**
     * Called from the arrow click. It rebuilds the rows, then asks the list view to redraw so
     * getCount and getView see the new positions.
     */
    private void createListAndUpdateListView() {
        createList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return commonList.size();
    }

    @Override
    public Object getItem(int position) {
        return commonList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different row after a group opens
        // or closes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Only a fresh inflation builds a holder and attaches the arrow listener; recycled views
        // keep both. That is why the listener reads the header key from the arrow's current tag
        // instead of capturing a row.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.listitem_filter, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.frontLayout);
            viewHolder.name = (TextView) view.findViewById(R.id.title);
            viewHolder.dividerTwo = view.findViewById(R.id.divider_two);
            viewHolder.padding = view.findViewById(R.id.padding);
            viewHolder.arrow = (ImageView) view.findViewById(R.id.rightButton);
            viewHolder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is null on every non-header row (it is reset below), so such clicks
                    // do nothing.
                    Object object = view.getTag();
                    if (object != null) {
                        String valTag = (String) object;
                        // Tapping the open header closes it; tapping another header replaces the
                        // selection and collapses the previous group.
                        if(selectedTag != null && selectedTag.equals(valTag)) {
                            selectedTag = null;
                        } else {
                            selectedTag = valTag;
                        }
                        createListAndUpdateListView();
                    }
                }
            });
            view.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final FilterObject filterObject = (FilterObject) commonList.get(position);
        // Every view attribute is reset before the row-specific styling, because a recycled view
        // may still carry the look of the row it last showed.
        viewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
        viewHolder.arrow.setTag(null);
        viewHolder.arrow.setVisibility(View.GONE);
        viewHolder.padding.setVisibility(View.GONE);
        viewHolder.dividerTwo.setVisibility(View.GONE);
        viewHolder.name.setVisibility(View.VISIBLE);
        viewHolder.name.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.name.setText(filterObject.name);
        // Value 112 belongs only to the "Enquiry Tags" row and 111 only to the "obtaVia
        // Reference" row. These checks depend on those values staying unique in createList.
        if (filterObject.value == 112) {
            viewHolder.layout.setBackgroundColor(context.getResources().getColor(R.color.cement));
        }
        if (filterObject.value == 111) {
            viewHolder.dividerTwo.setVisibility(View.VISIBLE);
        }
        // Header rows show the arrow and carry their key on it, which the click listener reads
        // back.
        if (filterObject.type == 2) {
            viewHolder.arrow.setTag(filterObject.valueTag);
            viewHolder.arrow.setVisibility(View.VISIBLE);
        }
        // Child tag rows show the padding view.
        if (filterObject.type == 4) {
            viewHolder.padding.setVisibility(View.VISIBLE);
        }
        viewHolder.filterObject = filterObject;
        return view;
    }

    /**
     * Returns the choices of this school's question whose databaseFieldName is val, as Tags with
     * val set as the field name. The built-in lists are used only when no question is found. A
     * found question with no choices yields an empty list, and so does a SQLException.
     * The class key "enquiryfor" reads the question stored as "enquiryFor".
     */
    public List<Tags> getTagsList(String val) {
        List<Tags> tagsList = new ArrayList<>();
        EnquiryQuestions enquiryQuestions = null;
        try {
            enquiryQuestions = DBUtil.getEnquiryQuestionForGivenKeys("schoolId", schoolId, "databaseFieldName", "enquiryfor".equals(val) ? "enquiryFor" : val);
        } catch (SQLException e) {
            e.printStackTrace();
            return tagsList;
        }
        Tags tag;
        if (enquiryQuestions != null) {
            if (enquiryQuestions.getChoice().length > 0) {
                for (String s : enquiryQuestions.getChoice()) {
                    tag = new Tags();
                    tag.setTagListsTagName(s);
                    tag.setTagListsFieldName(val);
                    tagsList.add(tag);
                }
            }
        } else {
            // A key other than year, source or enquiryfor matches none of the three checks below,
            // so it returns the empty list.
            String yearsTags[] = {"2019-2020","2020-2021","2021-2022","2022-2023"};
            String sourceTags[] = {"Employee Referral", "Parent Referral", "Events", "Advertisement", "Cold Call", "Online Advertisement", "Email Campaign", "Facebook", "Pole Advertisement", "Reference", "Newspaper", "Banners", "Website", "Others"};
            String classTags[] = {"Playgroup", "Nursery", "Daycare", "Jr.KG", "Sr.KG", "Infant Care", "Enrichment Club", "Camp", "Other"};
            if ("year".equals(val)) {
                for (String s : yearsTags) {
                    tag = new Tags();
                    tag.setTagListsTagName(s);
                    tag.setTagListsFieldName(val);
                    tagsList.add(tag);
                }
            }
            if ("source".equals(val)) {
                for (String s : sourceTags) {
                    tag = new Tags();
                    tag.setTagListsTagName(s);
                    tag.setTagListsFieldName(val);
                    tagsList.add(tag);
                }
            }
            if ("enquiryfor".equals(val)) {
                for (String s : classTags) {
                    tag = new Tags();
                    tag.setTagListsTagName(s);
                    tag.setTagListsFieldName(val);
                    tagsList.add(tag);
                }
            }
        }
        return tagsList;

    }

    /**
     * Child views of one inflated row, stored as the row view's tag so recycled views skip the
     * lookups.
     */
    static class ViewHolder {
        protected FilterObject filterObject;
        protected RelativeLayout layout;
        protected TextView name;
        protected View padding;
        protected View dividerTwo;
        protected ImageView arrow;
    }

    /**
     * One row of the filter list. type picks the styling in getView (2 shows the arrow, 4 shows
     * the padding), value is compared with 111 and 112, and valueTag holds the header key or the
     * tag name.
     */
    public class FilterObject {
        public String name;
        public int type, value;
        public String valueTag;
        public Tags tag;

        public FilterObject(String name, int type, int value, String valueTag) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.valueTag = valueTag;
        }

        public FilterObject(String name, int type, int value, String valueTag, Tags tag) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.valueTag = valueTag;
            this.tag = tag;
        }
    }
}
