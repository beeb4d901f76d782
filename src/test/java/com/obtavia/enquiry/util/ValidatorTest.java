/*
 * Pins the two login input checks: phoneNumberValidate accepts only an unbroken run of digits and
 * rejects a leading plus, a space, an e-mail and the empty string, while emailValidate needs text
 * on both sides of the @.
 */
package com.obtavia.enquiry.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2's input rules: the login takes a phone number of digits (country code, no "+") or an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {
    @Test
    public void phoneNumbersAreDigitsOnly() {
        assertTrue(Validator.phoneNumberValidate("919876543210"));
        assertFalse(Validator.phoneNumberValidate("+919876543210"));
        assertFalse(Validator.phoneNumberValidate("98765 43210"));
        assertFalse(Validator.phoneNumberValidate("asha.menon@greenvalley.example"));
        // Empty input is rejected, so a blank field never passes as a phone number.
        assertFalse(Validator.phoneNumberValidate(""));
    }

    @Test
    public void emailsNeedANameAndADomain() {
        assertTrue(Validator.emailValidate("asha.menon@greenvalley.example"));
        assertFalse(Validator.emailValidate("asha.menon@"));
        assertFalse(Validator.emailValidate("919876543210"));
    }
}
