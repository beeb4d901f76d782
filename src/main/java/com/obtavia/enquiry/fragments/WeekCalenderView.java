/*
 * Builds a horizontal strip of seven day cells from a layout and keeps exactly one of them in the
 * selected state. onCreateView inflates one cell per day, labels it, and wires its click to select
 * first and notify second. select is the only place the selection changes, so the old cell is
 * cleared before the new one is set. The listener may be set before or after the view is made,
 * because each click reads the field at the moment it happens.
 */
package com.obtavia.enquiry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.interfaces.DateChangeListener;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;

import java.util.Locale;

/**
 * The tasks screen's week strip: seven days starting on today, today selected. A tapped day is
 * selected and handed to the listener.
 */
public class WeekCalenderView extends Fragment {
    /**
     * May be null; a click then only moves the selection.
     */
    private DateChangeListener listener;
    /**
     * The cell now drawn as selected; null until onCreateView selects the first cell.
     */
    private View selectedDay;

    public void setDateChangeListener(DateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout week = (LinearLayout) inflater.inflate(R.layout.week_calender_view, container, false);
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            // Offset i from today, so i = 0 is today and i = 6 is six days on; final so each click
            // handler keeps its own date.
            final LocalDate date = today.plusDays(i);
            TextView day = (TextView) inflater.inflate(R.layout.week_calender_day, week, false);
            // Short weekday name in the device locale, a line break, then the day of the month,
            // e.g. "Mon\n14" in an English locale.
            day.setText(date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + "\n" + date.getDayOfMonth());
            day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(view);
                    if (listener != null) {
                        listener.onClickDate(date);
                    }
                }
            });
            week.addView(day);
        }
        // Child 0 is today's cell, so today starts selected without the listener being told.
        select(week.getChildAt(0));
        return week;
    }

    private void select(View day) {
        if (selectedDay != null) {
            selectedDay.setSelected(false);
        }
        day.setSelected(true);
        selectedDay = day;
    }
}
