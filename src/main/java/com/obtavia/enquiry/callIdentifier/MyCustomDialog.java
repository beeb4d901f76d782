/*
 * Shows a small floating window after a call, naming the caller from stored enquiries and offering
 * to open the matched enquiry or start a new one. onCreate reads the "phone_no" extra and runs the
 * same father-then-mother lookup as the call receiver to fill the name, relation and school views.
 * It keeps the matched enquiry in a field that the button handler later reads to choose where to
 * go. The user can drag the window, and its last position is saved in preferences and restored the
 * next time it opens.
 */
package com.obtavia.enquiry.callIdentifier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.activity.EnquiryFormActivity;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.util.DBUtil;

import java.sql.SQLException;

public class MyCustomDialog extends Activity {
    ImageButton closeButton;
    TextView nameTv, infoTv, schoolNameTv;
    String name, info, phoneNo;
    RelativeLayout callLayout;
    /**
     * Offset from the finger to the window's position, captured on touch down and added on each
     * move.
     */
    float dX, dY;
    ImageView schoolLogoImage;
    EnquiryEntry selectedEnquiry;
    EnquiryPreferences enquiryPreferences;
    Button gotoEnquiryButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The title feature must be requested before any content view is set. Disabling
            // finish-on-touch-outside means taps outside the window do not close it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setFinishOnTouchOutside(false);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.call_dialog);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DBUtil.updateDatabaseHelper(getApplicationContext());
            enquiryPreferences = new EnquiryPreferences(this);
            initializeContent();
            // -1 marks a coordinate as never saved. If either one is unset, the system's default
            // placement is kept.
            if (enquiryPreferences.getCallDialogX() != -1 && enquiryPreferences.getCallDialogY() != -1) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.x = enquiryPreferences.getCallDialogX();
                params.y = enquiryPreferences.getCallDialogY();
                getWindow().setAttributes(params);
            }
            Bundle bundle = getIntent().getExtras();
            // With no extras, the bundle is null. The exception lands in the outer catch, and the
            // rest of setup, including the listeners, is skipped.
            phoneNo = bundle.getString("phone_no");
            getCallDetails(phoneNo);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });

            gotoEnquiryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The dialog closes first. selectedEnquiry then picks the target: the matched
                    // lead's profile, or a new enquiry form for this number.
                    finish();
                    if (selectedEnquiry != null)
                        gotoEnquiry();
                    else
                        createEnquiry();
                }
            });

            callLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    onCallLayoutTouch(view, motionEvent);
                    // Every touch is consumed, so the layout keeps getting the move events that
                    // drive the drag.
                    return true;
                }
            });
        } catch (Exception e) {
            Log.d("Exception", e.toString());
            e.printStackTrace();
        }
    }

    private void initializeContent() {
        nameTv = (TextView) findViewById(R.id.enquiryName);
        infoTv = (TextView) findViewById(R.id.enquiryInfo);
        schoolNameTv = (TextView) findViewById(R.id.schoolName);
        closeButton = (ImageButton) findViewById(R.id.dialog_ok);
        callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        schoolLogoImage = (ImageView) findViewById(R.id.imageView);
        gotoEnquiryButton = (Button) findViewById(R.id.gotoEnquiryButton);

    }

    /**
     * The number is matched exactly as given; CallReceiver has already removed spaces before
     * putting it in the extra. The text shown uses the phoneNo field, which onCreate fills with
     * the same value.
     */
    public void getCallDetails(String phoneNumber) {
        try {
            EnquiryEntry enquiryEntry = DBUtil.getEnquiryEntryFromDB("fatherMobile", phoneNumber);
            if (enquiryEntry != null) {
                setSchoolLogo(enquiryEntry.getEnquiryEntrySchoolId());
                nameTv.setText(enquiryEntry.getEnquiryEntryFatherName());
                infoTv.setText("Father");
                infoTv.append("\n");
                infoTv.append(phoneNo);
                selectedEnquiry = enquiryEntry;
            } else {
                enquiryEntry = DBUtil.getEnquiryEntryFromDB("motherMobile", phoneNumber);
                if (enquiryEntry != null) {
                    setSchoolLogo(enquiryEntry.getEnquiryEntrySchoolId());
                    nameTv.setText(enquiryEntry.getEnquiryEntryMotherName());
                    infoTv.setText("Mother");
                    infoTv.append("\n");
                    infoTv.append(phoneNo);
                    selectedEnquiry = enquiryEntry;
                } else {
                    // With no match, selectedEnquiry stays null, so the relabelled "Create New"
                    // button goes to the enquiry form.
                    setSchoolLogo(enquiryPreferences.getSchoolID());
                    infoTv.setText(phoneNo);
                    nameTv.setText("Oops!");
                    nameTv.append("\n");
                    nameTv.append("No Enquiry found with this number");
                    gotoEnquiryButton.setText("Create New");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the logo's space in the layout. Any error leaves the logo
     * and school name as they were.
     */
    public void setSchoolLogo(String schoolId) {
        try {

            School school = DBUtil.getSchoolFromDB(schoolId);
            if (school != null) {
                schoolLogoImage.setVisibility(View.VISIBLE);
                schoolNameTv.setText(school.getName());
                byte[] byteArray = school.getLogoImage();
                if (byteArray != null) {
                    Glide.with(MyCustomDialog.this).load(byteArray).into(schoolLogoImage);
                } else {
                    schoolLogoImage.setVisibility(View.INVISIBLE);
                }
            } else {
                schoolLogoImage.setVisibility(View.INVISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.fillInStackTrace();
        }
    }

    /**
     * On down, dX/dY store the offset from the finger to the window. On move the window goes to the
     * finger plus that offset. Example: window x 40 and finger 100 give dX -60; a finger at 150
     * then puts the window at 90. Every move is saved, so the next dialog opens there.
     */
    public boolean onCallLayoutTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams params = null;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, so the offset stays valid while the
                // window itself moves under the finger.
                dX = getWindow().getAttributes().x - event.getRawX();
                dY = getWindow().getAttributes().y - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                params = getWindow().getAttributes();
                params.x = (int) ((int) event.getRawX() + dX);
                params.y = (int) ((int) event.getRawY() + dY);

                getWindow().setAttributes(params);
                // The position is saved on every move event, so wherever the drag stops becomes
                // the next opening position.
                enquiryPreferences.setCallDialogX((int) ((int) event.getRawX() + dX));
                enquiryPreferences.setCallDialogY((int) ((int) event.getRawY() + dY));
                break;
            // Other actions return false here, although the touch listener still reports every
            // touch as handled.
            default:
                return false;
        }
        return true;
    }

    public void gotoEnquiry() {
        if (selectedEnquiry != null) {
            Intent intent = new Intent(this, LeadProfileActivity.class);
            // The whole entry is passed under "Enquiry", whereas the receiver's notification
            // passes only the entry's id.
            intent.putExtra("Enquiry", selectedEnquiry);
            startActivity(intent);
        }
    }

    private void createEnquiry() {
        Intent intent = new Intent(this, EnquiryFormActivity.class);
        // The same "newPhone" key the receiver's notification uses, so the form fills in the
        // number the same way from either path.
        intent.putExtra("newPhone", phoneNo);
        startActivity(intent);
    }

}
