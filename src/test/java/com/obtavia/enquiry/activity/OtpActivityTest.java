/*
 * Checks OtpActivity's code requests against Teacher rows saved on the server through
 * InformationActivityTest.save. The activity gets the teacher's object id in the "phoneNumber"
 * extra, and opening it requests a code. The test notices each request by polling the latest toast
 * and reads the stored code back with TestSupport.otp. After a resend, the second code is typed in
 * and must reach InformationActivity together with the same id. A teacher marked deleted makes the
 * request fail, and then no OTP phone number is kept in the preferences.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J3: the code is requested on opening and on resend; the typed one goes on to the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest {
    @Test
    public void requestsTheCodeOnOpenAndResendAndPassesTheTypedOneOn() throws Exception {
        ParseObject staff = InformationActivityTest.save(new ParseObject("Teacher"), "Name", "Otp Staff", "Role", 2,
                "PhoneNumber", "+9188" + (System.nanoTime() % 100000000L));
        String userId = staff.getObjectId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtpActivity.class).putExtra("phoneNumber", userId);
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "OTP is successfully sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject first = TestSupport.otp(userId);

        // The toast from the first request is still the latest one, so without a reset the next
        // wait would pass at once.
        ShadowToast.reset();
        activity.resend(null);
        TestSupport.waitFor(() -> "OTP is successfully sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject second = TestSupport.otp(userId);
        // Different object ids show that the resend stored a new code record and did not reuse the
        // first one.
        assertNotEquals(first.getString("objectId"), second.getString("objectId"));

        ((EditText) activity.findViewById(R.id.otp)).setText(second.getString("code"));
        activity.findViewById(R.id.loginButton).performClick();
        // Tapping login only starts InformationActivity; the captured intent shows what it
        // carries, and no sign-in runs in this test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(userId, next.getStringExtra("phoneNumber"));
        assertEquals(second.getString("code"), next.getStringExtra("otp"));
    }

    @Test
    public void aRefusedRequestIsNotShownAsSent() throws Exception {
        ParseObject staff = InformationActivityTest.save(new ParseObject("Teacher"), "Name", "Gone Staff", "Role", 2,
                "PhoneNumber", "+9189" + (System.nanoTime() % 100000000L), "deleted", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtpActivity.class).putExtra("phoneNumber", staff.getObjectId());
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "OTP could not be sent, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // A null number shows that a refused request is not recorded as sent.
        assertNull(new EnquiryPreferences(activity).getOTPPhoneNumber());
    }
}
