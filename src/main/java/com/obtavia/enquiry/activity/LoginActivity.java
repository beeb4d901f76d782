/*
 * Lets a user start sign-in by typing a phone number or email. The input is cleaned up and
 * classified, then checked with a Parse cloud function. When the server reports that the user
 * exists, the value goes on to OtpActivity. onCreate wires the input field, builds the loading
 * dialog and signs out any current Parse user. The Done key and the login button both run login(),
 * which calls checkPhoneNumber(); its callback either opens the OTP screen or shows an alert
 * through wrongPhone(). registeredValue is the state carried from the input, through the server
 * call, into the OTP intent.
 */
package com.obtavia.enquiry.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.Validator;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    ImageButton backButton;
    EditText registrationEditText;
    /**
     * isPhone and registeredValue are rewritten on every login() attempt, so they only hold the
     * latest input.
     */
    boolean isPhone=false;
    String  registeredValue ;

    EnquiryPreferences enquiryPreferences;
    /**
     * Shown while the cloud check runs; wrongPhone() and navigateToOtpActivity() dismiss it.
     */
    PageLoader progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        registrationEditText =findViewById(R.id.login_id);
        registrationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        enquiryPreferences = new EnquiryPreferences(this);
        backButton=(ImageButton)findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        registrationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's Done action starts login.
                // Returning false leaves the event to the editor's default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                return false;
            }
        });
        try {
            progressDialog=new PageLoader(this,"Please wait...");
            // The transparent window background means only the loader's own content is drawn over
            // the screen.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }catch (Exception e){
            e.printStackTrace();
        }
        // call parse log out
        try {
            // Runs each time this screen is created, so sign-in here always starts without a Parse
            // user; a failure is only logged.
            ParseUser.logOut();
        }catch (Exception e)
        {e.printStackTrace();}

    }
    public void leftButtonClicked(View view){
        finish();
    }

    public void onLogin(View view) {
        login();
    }
    public void login(){

        // All whitespace is removed, not only at the ends: " 98 765 43210 " becomes "9876543210".
        registeredValue =registrationEditText.getText().toString().trim().replaceAll("\\s","");

         boolean isEmail= Validator.emailValidate(registeredValue);
        isPhone=false;
        // Any non-email value that begins with "+" counts as a phone number without going through
        // phoneNumberValidate; every other value must pass that check.
        if(!isEmail && registeredValue.startsWith("+")){
            isPhone=true;
        }else {
            isPhone=Validator.phoneNumberValidate(registeredValue);
        }

        boolean isValid=false;
            if(isEmail||isPhone)
            {
                isValid=true;
            }
        if(!isValid){
            Toast.makeText(getApplicationContext(),"Please enter valid Phone Number or email id",Toast.LENGTH_SHORT).show();
         }
         else {
            // Phone numbers are sent in "+" form, so "9876543210" becomes "+9876543210"; emails
            // are sent unchanged.
            if(isPhone && !registeredValue.startsWith("+")){
                registeredValue ="+"+ registeredValue;
            }
            checkPhoneNumber();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A session saved by the later sign-in steps closes this screen when the user comes back
        // to it.
        if (enquiryPreferences.isLoggedIn()) {
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    private void checkPhoneNumber(){
        // The dialog stays up until one of the callback paths dismisses it.
        progressDialog.show();
        Map<String, Object> parameterDictionary =new HashMap<>();
        parameterDictionary.put("PhoneNumber", registeredValue);
        parameterDictionary.put("appName","enquiry");
        ParseCloud.callFunctionInBackground("function_enquiryVerifyPhoneNumber", parameterDictionary, new FunctionCallback<Object>() {
            public void done(Object response, ParseException e) {
                try {
                    // Only a HashMap reply with no error is read. An error, a null reply or any
                    // other reply type falls through to the generic failure alert below.
                    if (e == null && response != null && response instanceof HashMap) {
                        HashMap responseMap = (HashMap) response;
                        // If the UserExists entry is missing, unboxing it in if(exists) throws.
                        // That lands in the catch and also ends with the generic alert.
                        Boolean exists = (Boolean) responseMap.get("UserExists");
                       // the server's user id is passed on to the OTP screen
                       registeredValue =(String)responseMap.get("UserId");
                       if(exists){
                           // change page to OTP
                           navigateToOtpActivity();
                       }
                       else {
                           // the phone number doesn't exist in obtaVia
                           wrongPhone("Your phone number or email does not registered with obtaVia. ");
                       }
                        // Returning here stops the generic failure alert from following the
                        // exists/not-exists handling.
                        return;
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                    progressDialog.dismiss();
                }
                // unable to log in, try after some time
                wrongPhone("Unable to login, Please try after Some time");
            }
        });
    }
    /**
     * Closes the loader before showing the alert, so the user can dismiss the alert and edit the
     * input.
     */
    private void wrongPhone(String message){
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Alert!!")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}).show();
    }
    private void wrongLogin(){
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Alert!!")
                .setMessage("You don't have access to this app please contact customer care ")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}).show();
    }
    public void navigateToOtpActivity(){
        try {
            // A failure while hiding the keyboard or closing the loader is logged and does not
            // stop the OTP screen from opening.
            hideKeyboard();
            // Stop progress dialog before opening Next Screen
            progressDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }

        Intent otpActivity = new Intent(this, OtpActivity.class);
        // The extra key is phoneNumber, but the value is whatever checkPhoneNumber last stored in
        // registeredValue.
        otpActivity.putExtra("phoneNumber",registeredValue);
        startActivity(otpActivity);
    }

    private void hideKeyboard() {
        // Clear focus and hide the soft keyboard
        registrationEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(registrationEditText.getWindowToken(), 0);
        }
    }
}
