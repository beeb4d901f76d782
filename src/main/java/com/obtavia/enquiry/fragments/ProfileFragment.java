/*
 * Fills the profile layout once per view creation from values read out of EnquiryPreferences.
 * getDesignation supplies a label when none is stored, and showValue decides each row's
 * visibility. Changes to the preferences show only when the view is created again.
 */
package com.obtavia.enquiry.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.util.ParseUtil;

/**
 * Shows the logged-in user's profile as stored in EnquiryPreferences: picture, name, designation,
 * school, phone and e-mail. Rows with no stored value are hidden.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        EnquiryPreferences enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());
        ImageView profilePicture = (ImageView) view.findViewById(R.id.profilePicture);
        // With no URL, loadImage is not called and the ImageView keeps whatever image the layout
        // gives it.
        if (enquiryPreferences.getProfileURL() != null) {
            ParseUtil.loadImage(getActivity(), enquiryPreferences.getProfileURL(), profilePicture, R.drawable.profile_pic, R.drawable.profile_pic);
        }
        showValue((TextView) view.findViewById(R.id.profileName), enquiryPreferences.getProfileName());
        showValue((TextView) view.findViewById(R.id.profileDesignation), getDesignation(enquiryPreferences));
        // Directors see their institute, everyone else the selected school.
        String place = enquiryPreferences.getUserRole() == Constants.DIRECTOR && enquiryPreferences.getInstituteName() != null
                ? enquiryPreferences.getInstituteName() : enquiryPreferences.getSchoolName();
        // A director whose institute name is null falls back to the school name, and the row hides
        // if that is missing too.
        showValue((TextView) view.findViewById(R.id.profileSchool), place);
        showValue((TextView) view.findViewById(R.id.profilePhone), enquiryPreferences.getProfilePhoneNumber());
        showValue((TextView) view.findViewById(R.id.profileEmail), enquiryPreferences.getProfileEmail());
        return view;
    }

    /**
     * The stored designation, or the role's name when none is stored (3 Director, 2 Center Head,
     * anything else Teacher), as on the home screen's drawer.
     */
    private String getDesignation(EnquiryPreferences enquiryPreferences) {
        String designation = enquiryPreferences.getUserDesignation();
        // An empty string counts as missing, so a stored "" with role 2 shows "Center Head".
        if (designation != null && designation.length() > 0) {
            return designation;
        }
        // Any role outside the two constants, including 0 or an unknown value, is shown as
        // "Teacher".
        switch (enquiryPreferences.getUserRole()) {
            case Constants.DIRECTOR:
                return "Director";
            case Constants.CENTERHEAD:
                return "Center Head";
            default:
                return "Teacher";
        }
    }

    /**
     * Null and empty values both hide the row. GONE rather than INVISIBLE lets the rows below move
     * up into the freed space.
     */
    private void showValue(TextView textView, String value) {
        if (value != null && value.length() > 0) {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
