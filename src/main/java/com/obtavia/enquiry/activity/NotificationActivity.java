package com.obtavia.enquiry.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.R;

/**
 * Notification setting: the app keeps no preference of its own for notifications, so this screen
 * opens the system's notification settings for the app.
 */
public class NotificationActivity extends AppCompatActivity {

    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        ((TextView) findViewById(R.id.headername)).setText("Notification Settings");
    }

    public void leftButtonClicked(View view) {
        finish();
    }

    /**
     * Before Android 8 there is no per-app notification screen; the app's details screen holds
     * the notification switch there.
     */
    public void openNotificationSettings(View view) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }
}
