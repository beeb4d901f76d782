/*
 * Shows analytics graphs for the selected school in tabs, with a header that names the school and
 * lets the user switch branch. initGraphs attaches a new GraphFragmentsAdapter to the pager and
 * links the tabs to it; it runs at start and again after a branch is picked. Tapping the header
 * reads the local school list, removes duplicate branch entries from the database, and offers a
 * picker only when more than one distinct branch remains. Picking a branch writes its name and
 * branch id to EnquiryPreferences before the header and graphs are rebuilt.
 */
package com.obtavia.enquiry.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.GraphFragmentsAdapter;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsActivity extends AppCompatActivity {
    TextView headerName;
    ImageButton backButton;
    ViewPager viewPager;
    TabLayout tabLayout;
    GraphFragmentsAdapter adapterViewPager;
    EnquiryPreferences enquiryPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs_container);

        enquiryPreferences = new EnquiryPreferences(AnalyticsActivity.this);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);

        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText(enquiryPreferences.getSchoolName());
        initGraphs();

        headerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSchoolListForDirector();
            }
        });

    }

    /**
     * Stores the chosen name and branch id, then redraws the header and graphs from the stored
     * values.
     */
    private void updateSchool(School school) {
        enquiryPreferences.setSchoolName(school.getName());
        enquiryPreferences.setSchoolID(school.getBranchId());
        headerName.setText(enquiryPreferences.getSchoolName());
        initGraphs();
    }

    public void initGraphs() {
        // A fresh adapter each time replaces all pages rather than updating them in place.
        adapterViewPager = new GraphFragmentsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void leftButtonClicked(View v) {
        finish();
    }

    public void showSchoolListForDirector() {
        final List<String> schoolNames = new ArrayList<>();
        final List<School> schools = new ArrayList<>();
        final List<String> branchIdsList = new ArrayList<>();
        try {
            List<School> allSchools = DBUtil.getSchools();
            // Keeps the first school seen for each branch id and deletes later rows with the same
            // id from the database. Example: rows A(b1), B(b2), C(b1) keep A and B and delete C.
            for (School school : allSchools) {
                if (branchIdsList.contains(school.getBranchId())) {
                    DBUtil.deleteSchool(school);
                } else {
                    branchIdsList.add(school.getBranchId());
                    schools.add(school);
                }
            }
        } catch (SQLException e) {
            // On a database error the lists keep whatever was gathered before it, and the picker
            // is built from that.
            e.printStackTrace();
        }
        for (int i = 0; i < schools.size(); i++)

        {
            schoolNames.add(schools.get(i).getName());
        }

        // With one branch or none, no dialog is shown, so the header tap does nothing.
        if (schoolNames.size() > 1) {
            final Dialog alertDialog = new Dialog(this);

            View convertView = getLayoutInflater().inflate(R.layout.selection_item_list, null);
            alertDialog.setContentView(convertView);
            alertDialog.setTitle("Select Branch..");
            ListView lv = (ListView) convertView.findViewById(R.id.layout_list_school_list_LST_school);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, schoolNames.toArray(new String[schoolNames.size()]));

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes schools, which is in the same order as schoolNames.
                    updateSchool(schools.get(position));
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

}
