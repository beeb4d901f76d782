/*
 * Drives LoginActivity's id field through the keyboard's Done action in three cases. Text that is
 * neither a phone number nor an e-mail gets a toast and no dialog. An unregistered e-mail gets an
 * alert and starts nothing. The seeded staff member's phone and e-mail each start OtpActivity
 * carrying that member's object id. The lookups finish off the test thread, so the test polls with
 * TestSupport.waitFor before it asserts.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: a phone number or e-mail typed on the login screen, sent with the keyboard's Done key. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void badInputToastsAnUnknownUserAlertsTheSeedStaffReachesTheOtpScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.login_id);

        field.setText("not an address");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter valid Phone Number or email id", ShadowToast.getTextOfLatestToast());
        // No dialog at all shows that malformed input is rejected before any server lookup is
        // made.
        assertNull(ShadowDialog.getLatestDialog());

        field.setText("nobody@nowhere.example");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wait also requires the message view to exist, so the assertion never reads a dialog
        // that is not yet built.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Your phone number or email does not registered with obtaVia. ",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // getNextStartedActivity removes the intent it returns, so null here means the unknown
        // user started no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // the seed's staff member (seed.json), by phone without "+" and spaces, then by e-mail
        String seedId = ParseQuery.getQuery("Teacher").whereEqualTo("PhoneNumber", "+919876543210").orderByAscending("createdAt").getFirst().getObjectId();
        // The phone is typed with outer and inner spaces and no "+", yet it must resolve to the
        // same Teacher as "+919876543210".
        for (String typed : new String[]{" 91 98765 43210 ", "asha.menon@greenvalley.example"}) {
            field.setText(typed);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // peek leaves the intent queued for the get below, which removes it so the next pass
            // cannot see this pass's intent.
            TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent otp = shadowOf(login).getNextStartedActivity();
            assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
            // The "phoneNumber" extra holds the Teacher's object id, not the typed text, for both
            // the phone and the e-mail.
            assertEquals(seedId, otp.getStringExtra("phoneNumber"));
        }
    }
}
