package com.obtavia.enquiry.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obtavia.enquiry.fragments.FirstGraphFragment;
import com.obtavia.enquiry.fragments.SecondGraphFragment;
import com.obtavia.enquiry.fragments.ThirdGraphFragment;

/**
 * Pager for the graph tabs. Titles are read by position from an array, and each position creates
 * a new instance of a fixed fragment class.
 */
public class GraphFragmentsAdapter extends FragmentPagerAdapter {
    String titles[] = {"BY SOURCE ", "BY MONTH", "BY CLASS", "BY MENTOR"};

    public GraphFragmentsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FirstGraphFragment();
            case 1:
                return new SecondGraphFragment();
            case 2:
                return new ThirdGraphFragment();


        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }

    public void setCount(int count) {

        return;
    }
}
