/*
 * Shows one switch, seeded from EnquiryPreferences, and writes every change straight back to that
 * preference before anything else happens. Switching it on then asks the grant library for the two
 * phone permissions. On Android 6.0 and later, when overlays are not yet allowed, it also shows a
 * dialog whose OK opens the system overlay screen for this package. Switching it off only stores
 * false; no permission is revoked.
 */
package com.obtavia.enquiry.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;

/**
 * Turns caller identification on or off. Turning it on asks for the phone-state and call-log
 * permissions the call receiver needs, and for drawing over other apps, which the caller window
 * needs.
 */
public class CallSettingsActivity extends AppCompatActivity {

    /**
     * Request code handed from needPermissionDialog to requestPermission and on to
     * startActivityForResult for the overlay settings screen.
     */
    private static final int OVERLAY_REQUEST_CODE = 1;

    ImageButton backButton;
    SwitchCompat callIdentificationSwitch;
    EnquiryPreferences enquiryPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_settings);

        enquiryPreferences = new EnquiryPreferences(this);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        ((TextView) findViewById(R.id.headername)).setText("Call Settings");

        callIdentificationSwitch = (SwitchCompat) findViewById(R.id.callIdentificationSwitch);
        // The stored value is set before the listener is attached, so seeding the switch does not
        // fire onCheckedChanged and re-request the permissions on every open.
        callIdentificationSwitch.setChecked(enquiryPreferences.getCallIdentification());
        callIdentificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored first, whatever the permission outcome, so the preference is on even if
                // the user later denies everything.
                enquiryPreferences.setCallIdentification(isChecked);
                if (isChecked) {
                    updatePermission();
                    // canDrawOverlays exists only from API 23; below that the overlay permission
                    // is granted at install time, so the check is skipped there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !Settings.canDrawOverlays(CallSettingsActivity.this)) {
                        needPermissionDialog(OVERLAY_REQUEST_CODE);
                    }
                }
            }
        });
    }

    /**
     * Has the View parameter an XML onClick handler needs; it just closes the screen.
     */
    public void leftButtonClicked(View view) {
        finish();
    }

    public void updatePermission() {
        // The library asks only for permissions not yet granted; both callbacks do nothing, so the
        // switch and the preference stay on even when a permission is denied.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(CallSettingsActivity.this,
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onDenied(String permission) {

                    }
                });
    }

    /**
     * Opens the system overlay-permission screen for this package. The result arrives in
     * onActivityResult with the given request code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the settings screen on this app instead of the list of all apps.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void needPermissionDialog(final int requestCode) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage("You need to allow permission");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        requestPermission(requestCode);
                    }
                });
        // Cancel only closes the dialog, so the switch and the stored preference stay on without
        // the overlay permission.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // Not cancelable, so tapping outside or pressing back cannot dismiss it; the user must
        // choose OK or Cancel.
        builder.setCancelable(false);
        builder.show();
    }
}
