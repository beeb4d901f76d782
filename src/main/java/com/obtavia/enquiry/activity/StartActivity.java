/*
 * Shows the start screen and opens LoginActivity when its Login click handler runs.
 */
package com.obtavia.enquiry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.R;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    public void Login(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }
}
