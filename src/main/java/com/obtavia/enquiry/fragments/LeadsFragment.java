/*
 * Shows the saved school's enquiry entries from the local database in a list, and lets the user
 * open one or pick several to message. Tapping a row opens its profile. The message button first
 * switches the list into selection mode and, when pressed again with at least one pick, sends the
 * picked entry IDs to the template screen. Picks arrive through setLeadObjectId, which the adapter
 * calls, and through the select-all row, and are all kept in selectedKids. Every mode change
 * replaces the adapter and re-registers this fragment as its listener. Pull-to-refresh reloads the
 * entries from Parse into the local database on a background task, then redraws the list out of
 * selection mode.
 */
package com.obtavia.enquiry.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.activity.TemplateListActivity;
import com.obtavia.enquiry.adapter.LeadsAdapter;
import com.obtavia.enquiry.adapter.LeadsObject;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LeadsFragment extends Fragment implements LeadsObject {

    ListView leadsListView;
    LeadsAdapter leadsAdapter;
    EnquiryPreferences enquiryPreferences;
    ImageButton messageButton;
    ImageView selectImage, unselectedImage;
    TextView infoTv;
    LinearLayout selectAllLayout;
    List<EnquiryEntry> enquiryEntryList;
    EnquiryEntry enquiryEntry;
    /**
     * Object IDs of the picked entries. Null until the first pick or select-all, and replaced with
     * a fresh list whenever selection is reset.
     */
    List<String> selectedKids;
    /**
     * selection decides what the message button does; isNext marks that the template screen was
     * opened, so that onResume resets the list on return.
     */
    boolean selection = false, isNext = false;
    /**
     * Static, so it holds the layout of the most recently created view of this fragment and is
     * shared by every instance.
     */
    private static SwipeRefreshLayout RefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leads_fragment_layout, container, false);
        leadsListView = view.findViewById(R.id.list_item);
        infoTv = view.findViewById(R.id.infoTv);
        infoTv.setVisibility(View.GONE);
        messageButton = view.findViewById(R.id.messageButton);
        selectImage = view.findViewById(R.id.selectImage);
        selectImage.setVisibility(View.GONE);
        unselectedImage = view.findViewById(R.id.unselectImage);
        selectAllLayout = view.findViewById(R.id.selectAllLayout);
        selectAllLayout.setVisibility(View.GONE);

        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());

        try {
            // With a null result no adapter is set, so the list stays empty and the message button
            // cannot enter selection mode.
            enquiryEntryList = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            if (enquiryEntryList != null) {
                leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, false);
                leadsAdapter.setOnItemClickListener(this);
                leadsListView.setAdapter(leadsAdapter);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press enters selection mode by rebuilding the adapter with its
                // selection flag set. Later presses try to open the template screen, which needs
                // at least one pick.
                if (selection) {
                    goToTemplateListActivity();
                } else {
                    if (enquiryEntryList != null) {
                        selection = true;
                        infoTv.setVisibility(View.VISIBLE);
                        selectAllLayout.setVisibility(View.VISIBLE);
                        leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, true);
                        leadsAdapter.setOnItemClickListener(LeadsFragment.this);
                        leadsListView.setAdapter(leadsAdapter);
                    }
                }

            }
        });

        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick images double as the select-all state: a visible selectImage means
                // every entry is currently picked.
                if (selectImage.getVisibility() == View.VISIBLE) {
                    selectImage.setVisibility(View.GONE);
                    unselectedImage.setVisibility(View.VISIBLE);
                    deselectAll();
                } else {
                    selectImage.setVisibility(View.VISIBLE);
                    unselectedImage.setVisibility(View.GONE);
                    selectAll();
                }
            }
        });


        leadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped position indexes enquiryEntryList directly, the same list the
                    // adapter was built from; an out-of-range position is caught and printed.
                    enquiryEntry = enquiryEntryList.get(position);
                    goToProfileActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        RefreshLayout = view.findViewById(R.id.RefreshLayout);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshLayout.setRefreshing(true);
                // Each refresh starts a new task, and the spinner stays until that task's
                // onPostExecute runs.
                new getLeadsList().execute();
            }
        });


        return view;
    }

    /**
     * Replaces any earlier picks with every entry's ID, then redraws the rows as picked through
     * the adapter's extra flag. On an empty or missing list it does nothing, though the caller has
     * already flipped the tick images.
     */
    public void selectAll() {
        if (enquiryEntryList != null && enquiryEntryList.size() > 0) {
            selectedKids = new ArrayList<>();
            for (EnquiryEntry enquiryEntry : enquiryEntryList) {
                selectedKids.add(enquiryEntry.getEnquiryEntryObjectId());
            }

            leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, true, true);
            leadsAdapter.setOnItemClickListener(LeadsFragment.this);
            leadsListView.setAdapter(leadsAdapter);
        }
    }

    /**
     * Empties the picks and redraws the rows unpicked; selection mode stays on, because selection
     * is not cleared here.
     */
    public void deselectAll() {
        if (enquiryEntryList != null && enquiryEntryList.size() > 0) {
            selectedKids = new ArrayList<>();

            leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, false, true);
            leadsAdapter.setOnItemClickListener(LeadsFragment.this);
            leadsListView.setAdapter(leadsAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the template screen leaves selection mode, empties selectedKids and
        // redraws the list unselected.
        if (isNext && enquiryEntryList != null) {
            // Returning from the profile screen does not set isNext, so the list and any picks
            // stay as they were.
            isNext = false;
            selection = false;
            selectedKids = new ArrayList<>();
            leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, false);
            leadsAdapter.setOnItemClickListener(this);
            leadsListView.setAdapter(leadsAdapter);
        }
    }

    /**
     * Opens the template screen only when at least one entry is picked; with none, the press does
     * nothing. The selection controls are hidden now, while selection itself is reset in onResume
     * on return.
     */
    private void goToTemplateListActivity() {


        if (selectedKids != null && selectedKids.size() > 0) {
            isNext = true;
            infoTv.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.GONE);
            Intent i = new Intent(getActivity(), TemplateListActivity.class);
            Bundle bundle = new Bundle();
            // The ID list goes as a Serializable extra under "selectedKids"; the cast holds
            // because selectedKids is only ever assigned an ArrayList.
            bundle.putSerializable("selectedKids", (Serializable) selectedKids);
            i.putExtras(bundle);
            startActivity(i);
        }
    }

    /**
     * Opens the profile screen for the last tapped entry, passing the whole entry under "Enquiry".
     */
    private void goToProfileActivity() {
        if (enquiryEntry != null) {
            Intent intent = new Intent(getActivity(), LeadProfileActivity.class);
            intent.putExtra("Enquiry", enquiryEntry);
            startActivity(intent);
        }
    }

    @Override
    public void setLeadObjectId(String leadObjectId) {
        addOrRemoveKid(leadObjectId);
    }

    /**
     * Toggles one ID: a repeat tap removes it and a new one is added. Removing the last pick
     * leaves selection mode and redraws the plain list. Example: picks {A}, tap A, the list
     * becomes empty, selection turns off and the controls are hidden.
     */
    private void addOrRemoveKid(String leadObjectId) {
        if (selectedKids != null) {
            if (selectedKids.contains(leadObjectId)) {
                selectedKids.remove(leadObjectId);
                if (selectedKids.size() == 0) {
                    selection = false;
                    infoTv.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, false);
                    leadsAdapter.setOnItemClickListener(this);
                    leadsListView.setAdapter(leadsAdapter);
                }
            } else {
                selectedKids.add(leadObjectId);
            }
        } else {
            selectedKids = new ArrayList<>();
            selectedKids.add(leadObjectId);
        }
        // Any pick count that differs from the number of entries clears the select-all tick, for
        // example 4 picks out of 5 entries; reaching the full count here does not set the tick.
        if (selectedKids.size() != enquiryEntryList.size()) {
            selectImage.setVisibility(View.GONE);
            unselectedImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background refresh: fetches the school's entries from Parse into the local database, then
     * rereads them. It returns false on any exception, so the list is left as it was.
     */
    private class getLeadsList extends AsyncTask<Void, ParseObject, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                DBUtil.getEnquiryEntryFromParseAndAddInSQl(enquiryPreferences.getSchoolID());
                // enquiryEntryList is reassigned on the background thread, and the visible list is
                // rebuilt from it in onPostExecute.
                enquiryEntryList = DBUtil.getEnquiryEntryForGivenSchoolId(enquiryPreferences.getSchoolID());
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            super.onPostExecute(flag);
            // The spinner is stopped whether or not the refresh succeeded.
            if (RefreshLayout != null) {
                RefreshLayout.setRefreshing(false);
            }
            // A fragment that has left its activity by now has no list to redraw.
            if (flag && getActivity() != null) {
                if (enquiryEntryList != null) {
                    // Rebuilds the list in non-selection mode, so selection mode is left and
                    // selectedKids emptied.
                    selection = false;
                    selectedKids = new ArrayList<>();
                    infoTv.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    leadsAdapter = new LeadsAdapter(getActivity().getApplicationContext(), getActivity().getLayoutInflater(), enquiryEntryList, false);
                    leadsAdapter.setOnItemClickListener(LeadsFragment.this);
                    leadsListView.setAdapter(leadsAdapter);
                }
            }
        }
    }

}
