/*
 * Supplies School names to a spinner-style list, one spinner_item row per school showing
 * getName().
 */
package com.obtavia.enquiry.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.School;

import java.util.List;

public class SchoolAdapter extends BaseAdapter {

    Activity context;
    List<School> schools;


    public SchoolAdapter(Activity context, List<School> schools) {

        this.context = context;
        this.schools = schools;
    }

    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public Object getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are just positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a fresh row on every call and ignores convertView, so no row is recycled.
        School school = schools.get(position);

        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.spinner_item, parent, false);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.item_value);
        txtTitle.setText(school.getName());
        return rowView;
    }
}
