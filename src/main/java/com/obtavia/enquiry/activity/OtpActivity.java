/*
 * Requests a one-time code for the value received from the sign-in screen and passes the typed
 * code on to InformationActivity. onCreate reads the phoneNumber extra and, when it is present,
 * calls the requestOTPNew cloud function; resend calls the function again. login() is reached from
 * the Done key or the login button. It only forwards the number and code as intent extras and does
 * not check the code here. onResume clears the code field and closes the screen once a session is
 * saved.
 */
package com.obtavia.enquiry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.Map;

public class OtpActivity extends AppCompatActivity {
    private EditText otpText;
    EnquiryPreferences enquiryPreferences;
    private String phoneNumberEntered;
    private Button next;
    private static int FIVE_MINUTES=300000;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        phoneNumberEntered = getIntent().getStringExtra("phoneNumber");
        enquiryPreferences=new EnquiryPreferences(this);
        otpText = (EditText) findViewById(R.id.otp);
        next=(Button)findViewById(R.id.loginButton);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        otpText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)){
                    login();
                }
                return false;
            }
        });
        // Without a number, no code is requested and the user only sees a toast; the screen stays
        // open.
        if(phoneNumberEntered!=null){
            // request the OTP for the entered number
            callOTPFunction();
        }else {
            Toast.makeText(getApplicationContext(),"Please enter valid Phone Number or email id",Toast.LENGTH_SHORT).show();
        }
    }
    public void leftButtonClicked(View view) {
       finish();
    }
    /**
     * An empty code field does nothing; any non-empty code is forwarded.
     */
    public void login() {
        if(otpText.getText().length()>0){
            otpText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(otpText.getWindowToken(), 0);
            Intent intent = new Intent(this,InformationActivity.class);
            intent.putExtra("phoneNumber",phoneNumberEntered);
            intent.putExtra("otp",otpText.getText().toString());
            startActivity(intent);
        }
    }

    private void callOTPFunction(){

        Map<String, Object> params = new HashMap<>();
        String installationId= ParseInstallation.getCurrentInstallation().getInstallationId();
        params.put("userPhoneNumber",phoneNumberEntered);
        params.put("installationID", installationId);
        params.put("appIdentifier","com.obtavia.enquiry");
        // Each call, including every resend, sends a new request; the outcome is reported only by
        // a toast.
        ParseCloud.callFunctionInBackground("requestOTPNew", params, new FunctionCallback<Object>() {
            public void done(Object res, ParseException e) {
                if (e != null) {
                    Toast.makeText(getApplicationContext(),"OTP could not be sent, please try again",Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getApplicationContext(),"OTP is successfully sent",Toast.LENGTH_SHORT).show();
                // The number is stored only after the server accepts the request, so a failed
                // request leaves the saved OTP number unchanged.
                enquiryPreferences.setOTPPhoneNumber(phoneNumberEntered);
            }
        });
    }
    public void resend(View view){
        callOTPFunction();
    }


    public void onLogin(View view){
        login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field is cleared each time the screen returns, so a code must be typed again after
        // coming back from InformationActivity.
        otpText.setText("");
        next.setVisibility(View.VISIBLE);
        // A session saved further along in sign-in closes this screen on return.
        if (enquiryPreferences.isLoggedIn()) {
           finish();
        }
    }
}
